/*
 * Database update screen. It shows the time of the last stored update from UpdateTable and, on
 * button press, starts a DatabaseUpdate with this fragment as its listener. Each listener callback
 * posts its view changes to the UI thread. The progress bar is indeterminate while connecting,
 * becomes determinate once the size is known, follows onUpdate, and ends at 100. At the end,
 * onCompleted re-reads the latest UpdateTable row for the date.
 */
package com.valsania.free_security.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valsania.free_security.R;
import com.valsania.free_security.av.business.database_updating.DatabaseUpdate;
import com.valsania.free_security.av.business.database_updating.iUpdateListener;
import com.valsania.free_security.database_tables.UpdateTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Update extends Fragment implements View.OnClickListener, iUpdateListener {
    View v;
    Button btnUpdate;
    ProgressBar pb;
    TextView info, txtAboutUpdate;
    ImageView back5;
    DatabaseUpdate databaseUpdate;
    Context context;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = getActivity().getLayoutInflater().inflate(R.layout.fragment_update, container, false);
        txtAboutUpdate = v.findViewById(R.id.txtAboutUpdate);
        // With no rows, no date is shown. Otherwise the last row's date, the newest as in
        // onCompleted, taken as epoch millis, is formatted.
        if (UpdateTable.listAll(UpdateTable.class).size() == 0) {
            txtAboutUpdate.setText("No update performed");
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            List<UpdateTable> updates = UpdateTable.listAll(UpdateTable.class);
            String date = sdf.format(new Date(updates.get(updates.size() - 1).date));
            txtAboutUpdate.setText("Last update: \n" + date);
        }
        back5 = v.findViewById(R.id.back5);
        pb = v.findViewById(R.id.pb);
        btnUpdate = v.findViewById(R.id.btnUpdate);
        btnUpdate.setOnClickListener(this);
        info = v.findViewById(R.id.info);
        return v;
    }

    @Override
    public void onClick(View v) {
        if (v == btnUpdate) {
            // A new DatabaseUpdate is made on each click. The bar stays indeterminate until
            // onCalculationSizeCompleted.
            databaseUpdate = new DatabaseUpdate(getActivity());
            databaseUpdate.setListener(this);
            databaseUpdate.goFtp();
            pb.setIndeterminate(true);
            pb.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStarted() {
        // A Handler on the main looper runs the posted code on the UI thread, whatever thread
        // called this.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                info.setText("CONNECTING TO SERVER");
            }
        });
    }

    @Override
    public void onCalculationSizeCompleted() {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                // Switching to determinate lets the values from onUpdate show.
                pb.setIndeterminate(false);
            }
        });
    }

    @Override
    public void onNoAvailableUpdate() {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), "Your database is up to date", Toast.LENGTH_SHORT).show();
                info.setText("APP IS UPDATED");
            }
        });
    }

    @Override
    public void onUpdate(final int progress) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                // Values are applied as given; onCompleted sets 100 at the end.
                pb.setProgress(progress);
            }
        });
    }

    @Override
    public void onCompleted(boolean isSuccess) {
        // getActivity() is null once detached; the view updates are then skipped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pb.setProgress(100);
                    info.setText("UPDATE FINISHED");
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                    try {
                        // Takes the last row, as onCreateView does. With an empty table, get
                        // throws IndexOutOfBoundsException, which is swallowed and leaves the old
                        // text.
                        String date = sdf.format(new Date(UpdateTable.listAll(UpdateTable.class).get(UpdateTable.listAll(UpdateTable.class).size() - 1).date));
                        txtAboutUpdate.setText("Last update: \n" + date);
                    } catch (IndexOutOfBoundsException e) {

                    }
                }
            });
        }
        // This part runs on the calling thread, not posted. If building the toast throws
        // NullPointerException, it is swallowed and no toast appears.
        try {
            if (isSuccess) {
                Toast.makeText(getActivity(), "Database successfully updated", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "Some error happened. Please try again", Toast.LENGTH_SHORT).show();
            }
        } catch (NullPointerException e) {

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
