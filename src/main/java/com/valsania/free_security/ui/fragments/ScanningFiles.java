/*
 * Runs a scan of every file on external storage and shows its progress. onCreateView wires the
 * views and starts a one-second "Scanning" dots animation on a Handler. onViewCreated then runs an
 * AsyncTask on the thread pool: getFiles fills a path queue, the engine is loaded, and each path
 * is scanned, with percent progress and threat counts published to the UI and a row saved for each
 * newly found infected path. The volatile running flag is shared by the stop button, the animation
 * and the scan loop. The button tag ("working", "threats", "done") records the scan state so
 * onClick knows where to go.
 */
package com.valsania.free_security.ui.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import com.valsania.free_security.av.engine.Engine;
import com.valsania.free_security.database_tables.InfectionsTable;
import com.valsania.free_security.ui.activities.MainActivity;
import com.valsania.free_security.ui.progress_bar.DotsProgressBar;
import com.valsania.free_security.utils.Utils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;

public class ScanningFiles extends Fragment implements View.OnClickListener {
    Button btnStopScan;
    Context context;
    TextView txtThreats, txtScanned, txtThreatsNumber, txtProgress;
    RelativeLayout relThreats;
    View v;
    //Below parameters for the animated "Scanning..." text
    int animationStep = 0;
    /**
     * Written on the UI thread by onClick and read by the worker thread in the scan loop, hence
     * volatile.
     */
    volatile boolean running = true;
    Handler handler;
    Runnable runnable;
    /**
     * getFiles fills it and the scan loop drains it on the worker thread, so it is a concurrent
     * deque.
     */
    Queue<String> queue = new ConcurrentLinkedDeque<>();
    /**
     * Number of paths polled so far; it is the numerator of the percent shown.
     */
    int counter;
    DotsProgressBar dpb;
    Engine engine;
    File databaseFile;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v= getLayoutInflater().inflate(R.layout.fragment_scanning,container,false);
        btnStopScan = v.findViewById(R.id.btnStopScan);
        btnStopScan.setOnClickListener(this);
        // While the tag is "working", a click stops the scan; onPostExecute later replaces it with
        // "threats" or "done".
        btnStopScan.setTag("working");
        relThreats = v.findViewById(R.id.relThreats);
        relThreats.setOnClickListener(this);

        txtThreats = v.findViewById(R.id.txtThreats);
        txtScanned = v.findViewById(R.id.txtScanned);
        txtScanned.setVisibility(View.VISIBLE);
        txtThreatsNumber = v.findViewById(R.id.txtThreatsNumber);
        runnable = new Runnable() {
            public void run() {
                // The step cycles modulo 3: steps 0, 1, 2 show one, two and three dots, and step 3
                // goes back to one dot.
                if (animationStep % 3 == 0) {
                    txtScanned.setText("Scanning.");
                } else if (animationStep % 3 == 1) {
                    txtScanned.setText("Scanning..");
                } else if (animationStep % 3 == 2) {
                    txtScanned.setText("Scanning...");
                }
                animationStep += 1;
                // Reposts only while running, which the stop button clears. onPostExecute removes
                // the pending callback to end the cycle.
                if (running)
                    handler.postDelayed(this, 1000);
            }
        };
        // A Handler made here is bound to the main looper, so the runnable can change txtScanned.
        handler = new Handler();
        handler.post(runnable);
        dpb = v.findViewById(R.id.dpb);
        dpb.setProgress(0);
        txtProgress = v.findViewById(R.id.progress);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each scan starts from an empty queue.
        queue = new ConcurrentLinkedDeque<>();
        final AsyncTask<Void, String, Void> at = new AsyncTask<Void, String, Void>() {
            // Counted on the worker thread and read in onPostExecute, which AsyncTask runs after
            // doInBackground returns.
            int numberOfThreats = 0;

            @Override
            protected void onProgressUpdate(final String... values) {
                super.onProgressUpdate(values);
                try {
                    // getActivity() is null once the fragment is detached; the
                    // NullPointerException is swallowed and that update is dropped.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Stripping '%' turns "37%" into 37; a threat-only update passes
                                // "", which fails to parse and leaves the bar as it is.
                                dpb.setProgress(Integer.parseInt(values[0].replace("%", "")));
                            } catch (NumberFormatException e) {

                            }
                            txtProgress.setText(values[0]);
                            // An empty second value marks a percent-only update, so the shown
                            // threat count is kept.
                            if (!values[1].equals("")) {
                                txtThreatsNumber.setText(values[1]);
                            }
                        }
                    });
                } catch (NullPointerException e) {

                }

            }

            @Override
            protected Void doInBackground(Void... params) {
                DateFormat df = new SimpleDateFormat("dd-MM-yyyy");
                // Every path is collected before scanning so that totalSize is known for the
                // percent.
                getFiles(Environment.getExternalStorageDirectory());
                int totalSize = queue.size();
                databaseFile = new File(context.getFilesDir(), "android.db");
                engine = Engine.getInstance();
                engine.initialize(databaseFile, context.getApplicationContext());
                String res = null;
                // When load returns false, no file is scanned and the user is sent to the update
                // screen instead.
                boolean loadStatus = engine.load();
                if (loadStatus) {
                    // The loop ends when the queue is empty or the stop button clears running; the
                    // file already passed to scanFile finishes first.
                    while (!queue.isEmpty() && running) {
                        String pathOfFile = queue.poll();
                        counter += 1;
                        try {
                            // Integer math, for example counter 3 of totalSize 8: 300 / 8 = 37, so
                            // "37%" is published.
                            publishProgress(Math.round(counter * 100 / totalSize) + "%", "");
                        } catch (ArithmeticException e) {
                            //catching this exception because we can't divide on 0
                        }
                        // A null result means clean; any other string is counted and stored as the
                        // infection name.
                        res = engine.scanFile(new File(pathOfFile));
                        if (res != null) {
                            numberOfThreats += 1;
                            publishProgress("", numberOfThreats + "");
                            // A row is inserted only when none exists for this path, so rescans
                            // don't duplicate rows, though each hit still raises the count.
                            List<InfectionsTable> threat = InfectionsTable.find(InfectionsTable.class, "packa = ?", pathOfFile);
                            if (threat.size() == 0) {
                                InfectionsTable infectionsTable = new InfectionsTable();
                                infectionsTable.date = df.format(new Date(System.currentTimeMillis()));
                                infectionsTable.infection = res;
                                infectionsTable.packa = pathOfFile;
                                // Type 1 marks a file-path row, which Threats checks as a file;
                                // ignored is the string "false", matching Threats' query.
                                infectionsTable.type = 1;
                                infectionsTable.ignored = "false";
                                infectionsTable.save();
                            }
                        }
                    }
                } else {
                    //show message to go update and do it

                    try {
                        // The toast and the fragment swap must run on the UI thread; a detached
                        // fragment gives a NullPointerException, which is swallowed.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "You have to download database first", Toast.LENGTH_SHORT).show();
                                ((MainActivity) context).setF(new Update(), "UpdateTable");
                            }
                        });

                    } catch (NullPointerException e) {

                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // This also runs after a stop or a failed load, showing whatever numberOfThreats
                // reached.
                super.onPostExecute(aVoid);
                // Stops the dot animation. running stays true after a full scan, but no callback
                // is left pending.
                handler.removeCallbacks(runnable);
                txtScanned.setText("Scanned");
                txtScanned.setVisibility(View.VISIBLE);
                txtThreats.setText("View threats list");
                txtThreatsNumber.setText(numberOfThreats + "");
                if (numberOfThreats > 0) {
                    btnStopScan.setText("Delete Threats");
                    //This tag we set to know what we must do after click it
                    btnStopScan.setTag("threats");
                } else {
                    btnStopScan.setTag("done");
                }
            }
        };
        at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View v) {
        // Button clicks are routed by the tag set during the scan; the threats panel opens the
        // list at any time.
        if (v == btnStopScan && btnStopScan.getTag().toString().equals("working")) {
            // Ends the dots and the scan after the file in progress.
            running = false;
            ((MainActivity) getActivity()).setF(new Home(), "Home");
            Toast.makeText(context, "ScanningApps stopped!", Toast.LENGTH_SHORT).show();
        } else if (v == btnStopScan && btnStopScan.getTag().toString().equals("threats")) {
            ((MainActivity) getActivity()).setF(new Threats(), "Home");
        } else if (v == btnStopScan && btnStopScan.getTag().toString().equals("done")) {
            ((MainActivity) getActivity()).setF(new Home(), "Home");
        } else if (v == relThreats) {
            ((MainActivity) getActivity()).setF(new Threats(), "Home");
        }
    }

    /**
     * Walks the tree depth-first. listFiles returns null for unreadable directories, and the
     * resulting NullPointerException skips that directory. Files whose MIME type contains "image",
     * "audio" or "video" (for example "image/png") are not queued.
     */
    public void getFiles(File directory) {
        File[] files = directory.listFiles();
        try {
            for (final File f : files) {
                if (f.isDirectory()) {
                    getFiles(f);
                } else {
                    String mimeType = Utils.getMimeType(context, Uri.fromFile(f));
                    // A null MIME type makes contains throw; the catch leaves that file out.
                    try {
                        if (!(mimeType.contains("image") || mimeType.contains("audio") || mimeType.contains("video"))) {
                            queue.add(f.getAbsolutePath());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (NullPointerException e) {
            //catching NPE because files can be null
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for doInBackground, which needs it for the files directory, the engine and toasts.
        this.context = context;
    }
}
