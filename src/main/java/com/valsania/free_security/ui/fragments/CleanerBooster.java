/*
 * A fragment with two buttons, each starting its own activity from the host activity's context; it
 * holds no state beyond the button references.
 */
package com.valsania.free_security.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valsania.free_security.R;
import com.valsania.free_security.ui.activities.JunkFiles;
import com.valsania.free_security.ui.activities.RunningApps;

/**
 * The cleaner and booster section: one button opens JunkFiles, the other RunningApps.
 */
public class CleanerBooster extends Fragment implements View.OnClickListener {
    Button btnCleaner, btnBooster;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_cleaner_booster, container, false);
        btnCleaner = (Button) v.findViewById(R.id.btnCleaner);
        btnBooster = (Button) v.findViewById(R.id.btnBooster);
        btnCleaner.setOnClickListener(this);
        btnBooster.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        // Compares view identity with the stored buttons, so only this fragment's own buttons
        // match; any other click does nothing.
        if (v == btnCleaner) {
            startActivity(new Intent(getActivity(), JunkFiles.class));
        } else if (v == btnBooster) {
            startActivity(new Intent(getActivity(), RunningApps.class));
        }
    }
}
