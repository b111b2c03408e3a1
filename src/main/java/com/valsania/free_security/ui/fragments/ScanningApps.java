/*
 * Drives the scan screen while the scan itself runs in ScannerService. onViewCreated starts the
 * service, creates a progress notification and sets the static mHandler. Progress then reaches the
 * screen as EventBus MessageEvents, delivered only between onStart and onStop. Event type 0
 * carries a percentage for the dots bar, label and notification, type 1 a running threat count,
 * and type 2 the final count, which stops the dots animation and switches btnStopScan's tag.
 * onClick reads that tag to decide whether the button stops the service or opens the Threats or
 * Home fragment.
 */
package com.valsania.free_security.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valsania.free_security.MessageEvent;
import com.valsania.free_security.R;
import com.valsania.free_security.av.business.antivirus_scanning.ScannerService;
import com.valsania.free_security.av.engine.iCollectingPackagesListener;
import com.valsania.free_security.ui.NotificationHelper;
import com.valsania.free_security.ui.activities.MainActivity;
import com.valsania.free_security.ui.progress_bar.DotsProgressBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScanningApps extends Fragment implements View.OnClickListener, iCollectingPackagesListener {

    Handler handler;
    Runnable runnable;

    DotsProgressBar dpb;

    TextView txtProgress, txtScanned, txtThreats, txtThreatsNumber;
    Button btnStopScan;
    RelativeLayout relThreats;

    View v;
    NotificationHelper nh;

    /**
     * Static, so it is reached through the class; each onViewCreated replaces it with a handler
     * bound to this instance's views. Only what 0, a percentage in obj, changes anything here.
     */
    public static Handler mHandler;

    /**
     * Counts ticks of the dots animation; only its remainder mod 3 picks the text.
     */
    int animationStep = 0;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = getActivity().getLayoutInflater().inflate(R.layout.fragment_scanning, container, false);

        btnStopScan = (Button) v.findViewById(R.id.btnStopScan);
        btnStopScan.setOnClickListener(this);
        // The tag is the button's mode: "working" while scanning, then "threats" or "done" after
        // event type 2; onClick branches on it.
        btnStopScan.setTag("working");

        txtThreats = (TextView) v.findViewById(R.id.txtThreats);
        txtThreatsNumber = (TextView) v.findViewById(R.id.txtThreatsNumber);

        txtScanned = (TextView) v.findViewById(R.id.txtScanned);
        txtScanned.setVisibility(View.VISIBLE);

        relThreats = (RelativeLayout) v.findViewById(R.id.relThreats);
        relThreats.setOnClickListener(this);

        // cycles the trailing dots of the "Scanning" label once per second
        runnable = new Runnable() {
            @Override
            public void run() {

                // Example: step 4 gives 4 % 3 = 1, so the label reads "Scanning..".
                if (animationStep % 3 == 0) {
                    txtScanned.setText("Scanning.");
                }
                else if (animationStep % 3 == 1) {
                    txtScanned.setText("Scanning..");
                }
                else if (animationStep % 3 == 2) {
                    txtScanned.setText("Scanning...");
                }
                animationStep++;
                // Reposts itself every second until event type 2 or onDestroyView removes it.
                handler.postDelayed(this, 1000);

            }
        };
        // Created on the main thread in onCreateView, so the runnable and each of its reposts run
        // there and may touch views.
        handler = new Handler();
        handler.post(runnable);
        dpb = (DotsProgressBar) v.findViewById(R.id.dpb);
        dpb.setProgress(0);
        txtProgress = (TextView) v.findViewById(R.id.progress);



        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The scan runs in ScannerService, not in this fragment; this class only ends it through
        // ScannerService.stopScanner in onClick.
        getActivity().startService(new Intent(getActivity(), ScannerService.class));

        nh = new NotificationHelper(getActivity());
        // The notification shows the same percentage as the screen, through nh.update in both
        // progress paths.
        nh.createNotif();

        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {

                    try {
                        // obj's text is parsed as a whole percentage; e.g. "42" sets the bar,
                        // shows "42%" and updates the notification.
                        dpb.setProgress(Math.round(Integer.parseInt(msg.obj.toString())));
                        txtProgress.setText(Math.round(Integer.parseInt(msg.obj.toString()))+"%");
                        nh.update(Math.round(Integer.parseInt(msg.obj.toString())));
                    } catch (ArithmeticException ex) {

                    }
                } else if (msg.what == 1) {


                }
                else if (msg.what == 2) {

                }
            }

        };
    }

    @Override
    public void onClick(View view) {

        // Each branch compares the tag, so the same button stops the scan, opens Threats or
        // returns Home depending on scan state; every switch passes "Home" as setF's second
        // argument.
        if (view == btnStopScan && btnStopScan.getTag().toString().equals("working")) {
            ( (MainActivity) getActivity()).setF(new Home(), "Home");

            // Stops the scan through ScannerService after the screen has been switched to Home.
            ScannerService.stopScanner();
            Toast.makeText(getActivity(), "ScanningApps stopped!", Toast.LENGTH_SHORT).show();
        }
        else if (view == btnStopScan && btnStopScan.getTag().toString().equals("threats")) {
            ( (MainActivity) getActivity()).setF(new Threats(), "Home");
        }
        else if (view == btnStopScan && btnStopScan.getTag().toString().equals("done")) {
            ( (MainActivity) getActivity()).setF(new Home(), "Home");
        }
        else if (view == relThreats) {
            ( (MainActivity) getActivity()).setF(new Threats(), "Home");
        }
    }



    @Override
    public void onCollectionDone() {

    }

    /**
     * Delivered on the main thread, so the view updates in this method happen there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event){
        if (event.type == 0) {
            dpb.setProgress(Math.round(Integer.parseInt(event.message)));
            txtProgress.setText(Math.round(Integer.parseInt(event.message)) + "%");
            nh.update(Math.round(Integer.parseInt(event.message)));
        }
        else if (event.type == 1) {
            txtThreats.setText("View threats list");
            txtThreats.setVisibility(View.VISIBLE);
            txtThreatsNumber.setVisibility(View.VISIBLE);
            // Parsing then printing normalises the count text; e.g. a message of "007" is shown as
            // "7".
            txtThreatsNumber.setText("" + Integer.parseInt(event.message));
        }
        else if (event.type == 2) {
            // Stops the dots cycle, so the "Scanned" label below is not overwritten a second
            // later.
            handler.removeCallbacks(runnable);
            txtScanned.setText("Scanned");
            txtScanned.setVisibility(View.VISIBLE);
            txtThreats.setText("View threats list");
            txtThreatsNumber.setText("" + event.message);
            // Example: message "3" labels the button "Delete Threats" and tags it "threats"; "0"
            // gives "Scan done" and tag "done".
            if (Integer.parseInt(event.message) > 0) {
                btnStopScan.setText("Delete Threats");
                btnStopScan.setTag("threats");
            }
            else {
                btnStopScan.setText("Scan done");
                btnStopScan.setTag("done");
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dots stop with the view, so a stopped scan leaves nothing reposting.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps a single registration, so events
        // arrive only while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
