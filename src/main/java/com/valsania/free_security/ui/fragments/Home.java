/*
 * Swaps the content through the host MainActivity: each button hands it a new scan fragment
 * together with a tag naming that fragment.
 */
package com.valsania.free_security.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valsania.free_security.R;
import com.valsania.free_security.ui.activities.MainActivity;

/**
 * The starting section: opens the app scan or the file scan.
 */
public class Home extends Fragment implements View.OnClickListener {
    Button btnScanApps, btnScanFiles;
    View v;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_home, container, false);
        btnScanApps = v.findViewById(R.id.btnScanApps);
        btnScanApps.setOnClickListener(this);
        btnScanFiles = v.findViewById(R.id.btnScanFiles);
        btnScanFiles.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View view) {
        // The cast assumes MainActivity hosts this fragment; under any other host a click throws
        // ClassCastException. Each click creates a new fragment instance.
        if (view == btnScanApps) {
            ((MainActivity) getActivity()).setF(new ScanningApps(), "ScanningApps");
        } else if (view == btnScanFiles) {
            ((MainActivity) getActivity()).setF(new ScanningFiles(), "ScanningFiles");
        }
    }
}
