/*
 * Runs an app scan inside this fragment rather than a service. onViewCreated builds mHandler
 * first, then asks CollectPackages to write the package list. onCollectionDone, the listener
 * callback given to CollectPackages, reads the list back, fills the queue and loads Engine from
 * android.db in the app's files directory. On success it starts a Scanner with the engine, queue
 * and mHandler; on failure it sends the user to the Update fragment. mHandler turns Scanner
 * messages into UI: what 0 a count of packages scanned, what 1 completion with the threat count in
 * arg1, what 2 a running threat count.
 */
package com.valsania.free_security.ui.fragments;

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

import com.valsania.free_security.R;
import com.valsania.free_security.av.CollectPackages;
import com.valsania.free_security.av.business.antivirus_scanning.Scanner;
import com.valsania.free_security.av.engine.Engine;
import com.valsania.free_security.av.engine.iCollectingPackagesListener;
import com.valsania.free_security.ui.activities.MainActivity;
import com.valsania.free_security.ui.progress_bar.DotsProgressBar;

import java.io.File;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;

public class ScanningApps1 extends Fragment implements View.OnClickListener, iCollectingPackagesListener {

    /**
     * Receives the Scanner's messages; it is built in onViewCreated before package collection
     * starts, because onCollectionDone hands it to the Scanner.
     */
    Handler mHandler;
    Handler handler;
    Runnable runnable;

    Engine engine;
    File databaseFile;

    DotsProgressBar dpb;

    TextView txtProgress, txtScanned, txtThreats, txtThreatsNumber;
    Button btnStopScan;
    RelativeLayout relThreats;

    View v;

    List<String> appsList;

    /**
     * Number of packages queued at the start and the divisor for progress; it is zero when the
     * collected list is empty.
     */
    int numberOfPackagesToScan;

    int threatsNumber = 0;


    /**
     * Replaced in onCollectionDone by a queue of the collected packages; the concurrent deque is
     * what the Scanner thread consumes.
     */
    Queue<String> queue = new ConcurrentLinkedDeque<>();

    /**
     * Stays null until onCollectionDone loads the engine, which is why onClick checks it before
     * interrupting.
     */
    Scanner scanner;

    int animationStep = 0;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = getActivity().getLayoutInflater().inflate(R.layout.fragment_scanning, container, false);

        btnStopScan = (Button) v.findViewById(R.id.btnStopScan);
        btnStopScan.setOnClickListener(this);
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
                // Reposts itself every second until the what 1 message or onDestroyView removes
                // it.
                handler.postDelayed(this, 1000);

            }
        };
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

        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {

                    try {
                        // Progress is count * 100 / total in integer math; e.g. 25 of 200 packages
                        // gives 2500 / 200 = 12, shown as "12%". With zero packages the division
                        // throws ArithmeticException, which is caught, so the bar is left as it
                        // was.
                        dpb.setProgress(Math.round((Integer.parseInt(msg.obj.toString())*100)/numberOfPackagesToScan));
                        txtProgress.setText(Math.round((Integer.parseInt(msg.obj.toString())*100)/numberOfPackagesToScan)+"%");
                    } catch (ArithmeticException ex) {

                    }
                } else if (msg.what == 1) {

                    // Finishing stops the dots cycle so the "Scanned" label stays.
                    handler.removeCallbacks(runnable);
                    txtScanned.setText("Scanned");
                    txtScanned.setVisibility(View.VISIBLE);
                    txtThreats.setText("View threats list");

                    // arg1 holds the final threat count: above zero tags the button "threats" so
                    // onClick opens Threats, otherwise "done".
                    if (msg.arg1 > 0) {
                        btnStopScan.setText("Delete Threats");
                        btnStopScan.setTag("threats");
                    }
                    else {
                        btnStopScan.setText("Scan done");
                        btnStopScan.setTag("done");
                    }
                }
                else if (msg.what == 2) {
                    txtThreats.setText("View threats list");
                    txtThreats.setVisibility(View.VISIBLE);
                    txtThreatsNumber.setVisibility(View.VISIBLE);
                    // obj is shown as text as it is, without parsing.
                    txtThreatsNumber.setText("" + msg.obj);
                }
            }

        };

        // Runs only after mHandler exists, because the collection callback may start the Scanner
        // with it.
        CollectPackages cp = new CollectPackages(getActivity().getApplicationContext(), this);
        cp.writePackagesToFile();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dots stop with the view, whether the scan was stopped or sent to the update screen.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onClick(View view) {

        if (view == btnStopScan && btnStopScan.getTag().toString().equals("working")) {
            ( (MainActivity) getActivity()).setF(new Home(), "Home");

            Toast.makeText(getActivity(), "ScanningApps stopped!", Toast.LENGTH_SHORT).show();
            // scanner is still null if the button is pressed before collection finishes or after
            // the engine failed to load, so then there is nothing to interrupt.
            if (scanner != null) {
                scanner.interrupt();
            }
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

        // A new CollectPackages reads back the list that the writePackagesToFile call in
        // onViewCreated stored.
        appsList = new CollectPackages(getActivity(), this).getPackagesFromFile();
        // The queue is rebuilt as a copy of the list, and numberOfPackagesToScan keeps the
        // starting size for the percentage maths.
        queue = new ConcurrentLinkedDeque<>(appsList);
        numberOfPackagesToScan = appsList.size();


        // The engine's database is the file android.db in the app's private files directory.
        databaseFile = new File(getActivity().getFilesDir(), "android.db");
        engine = Engine.getInstance();
        engine.initialize(databaseFile, getActivity().getApplicationContext());

        // load picks the path: success starts the Scanner thread with the queue and mHandler,
        // failure sends the user to download the database.
        if (engine.load()) {
            scanner = new Scanner(engine, queue, mHandler);
            scanner.start();
        }
        else {
            // runOnUiThread keeps the toast and fragment switch on the main thread whichever
            // thread delivers onCollectionDone.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), "You have to download database first!", Toast.LENGTH_SHORT).show();
                    ((MainActivity) getActivity()).setF(new Update(), "UpdateTable");
                }
            });
        }


    }
}
