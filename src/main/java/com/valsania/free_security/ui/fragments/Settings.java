/*
 * Settings screen that stores two boolean preferences through Prefs and links to the about screen
 * and the store listing. onViewCreated sets each switch from its stored value before attaching the
 * listener, so that initial setChecked doesn't reach onCheckedChanged. Toggling a switch saves at
 * once. The periodic-scan switch also schedules or cancels a weekly task through ScheduleManager
 * under SCAN_INTENT_ID.
 */
package com.valsania.free_security.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.valsania.free_security.R;
import com.valsania.free_security.core.ScheduleManager;
import com.valsania.free_security.ui.activities.About;
import com.pixplicity.easyprefs.library.Prefs;

public class Settings extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    RelativeLayout relAbout, relRate;
    ImageView back5;
    View v;
    public static final int MULTIPLE_PERMISSIONS = 10;
    Button btnApplySettings;
    Switch switch1, switch2;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v= getActivity().getLayoutInflater().inflate(R.layout.fragment_settings, container, false);
        back5 = v.findViewById(R.id.back5);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        btnApplySettings = v.findViewById(R.id.btnApplySettings);
        btnApplySettings.setOnClickListener(this);
        relAbout = v.findViewById(R.id.relAbout);
        relAbout.setOnClickListener(this);
        relRate = v.findViewById(R.id.relRate);
        relRate.setOnClickListener(this);
        switch1 = v.findViewById(R.id.switch1);
        switch2 = v.findViewById(R.id.switch2);
        // Both switches default to off when the key was never stored.
        switch1.setChecked(Prefs.getBoolean("notifications", false));
        switch2.setChecked(Prefs.getBoolean("periodic scan", false));
        switch1.setOnCheckedChangeListener(this);
        switch2.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == btnApplySettings) {
            // Only a toast is shown; the values were already stored when the switches changed.
            Toast.makeText(getActivity(), "Your settings are saved now!", Toast.LENGTH_SHORT).show();
        }
        else if(v==relAbout){
            startActivity(new Intent(getActivity(),About.class));
        }
        else if(v== relRate){
            // The market: scheme opens the store app. If no app handles it,
            // ActivityNotFoundException is caught and the same listing opens as a web URL.
            Uri uri = Uri.parse("market://details?id=com.totalsecurity.valsania");

            Intent goToMarket = new Intent(Intent.ACTION_VIEW,
                    uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.totalsecurity.valsania")));
            }
        }
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == switch1) {
            Prefs.putBoolean("notifications", isChecked);
        } else if (buttonView == switch2) {
            Prefs.putBoolean("periodic scan", isChecked);
            if (isChecked) {
                // The frequency comes from a string resource, and the same SCAN_INTENT_ID lets the
                // cancel branch remove this task.
                ScheduleManager.setScheduleTask(getActivity(), getString(R.string.frequency_week), ScheduleManager.SCAN_INTENT_ID);
            } else {
                ScheduleManager.cancelScheduledTask(getActivity(), ScheduleManager.SCAN_INTENT_ID);
            }
        }
    }
}
