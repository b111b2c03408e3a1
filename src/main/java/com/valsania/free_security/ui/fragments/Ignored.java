/*
 * Lists the scan results the user has marked as ignored and lets them be moved back to the threats
 * list. onViewCreated loads the rows whose ignored column is "true". It keeps one row per package
 * name or file path and drops rows whose file or installed package is gone. The rest go to a
 * RecAdapter with every row selected. Clicking btnDeleteThreats saves each selected row with
 * ignored set to "false" and removes it from the adapter, while both button labels stay empty
 * until onAnimationEnded fills them in.
 */
package com.valsania.free_security.ui.fragments;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.valsania.free_security.R;
import com.valsania.free_security.adapters.RecAdapter;
import com.valsania.free_security.animations.Animations;
import com.valsania.free_security.animations.iAnimationListener;
import com.valsania.free_security.database_tables.InfectionsTable;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Ignored extends Fragment implements View.OnClickListener, iAnimationListener {

    Button btnDeleteThreats, btnSendToIgnore;
    View v;
    RelativeLayout relOk;
    RecyclerView rec;
    /**
     * Rows shown in the list; onViewCreated filters this same list object in place and then hands
     * it to the adapter.
     */
    List<InfectionsTable> infectionsTables;
    RecAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = getActivity().getLayoutInflater().inflate(R.layout.fragment_threats, container, false);

        btnSendToIgnore = (Button) v.findViewById(R.id.btnSendToIgnore);
        // The label stays empty until onAnimationEnded sets it, once the entrance animation is
        // over.
        btnSendToIgnore.setText("");
        btnSendToIgnore.setVisibility(View.INVISIBLE);
        btnSendToIgnore.setOnClickListener(this);

        btnDeleteThreats = (Button) v.findViewById(R.id.btnDeleteThreats);
        btnDeleteThreats.setText("");
        btnDeleteThreats.setOnClickListener(this);

        relOk = (RelativeLayout) v.findViewById(R.id.relOk);

        rec = (RecyclerView) v.findViewById(R.id.rec);




        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This fragment is passed as the animation listener, so its onAnimationEnded callback is
        // what writes the button labels.
        Animations.animateProperty(getActivity(), btnSendToIgnore, this, 200);
        // Two card_flip animator sets are loaded and both are aimed at relOk, then started
        // together below.
        AnimatorSet animatorSetForBtnSendIgnore = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.card_flip);
        animatorSetForBtnSendIgnore.setTarget(relOk);

        Animations.animateProperty(getActivity(), btnDeleteThreats, this, 200);
        AnimatorSet animatorSetForBtnDelete = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.card_flip);
        animatorSetForBtnDelete.setTarget(relOk);
        animatorSetForBtnSendIgnore.start();
        animatorSetForBtnDelete.start();


         // Matches the ignored column against the text "true", so only rows stored with that exact
         // string are listed.
         infectionsTables = InfectionsTable.find(InfectionsTable.class, "ignored = ?", "true");

        // keep one entry per package name or file path
        Map<String, InfectionsTable> infectionsMap = new LinkedHashMap<>();

        for (InfectionsTable it : infectionsTables) {
            // put replaces an earlier row with the same packa but keeps that key's first position,
            // so the last row for each key wins; e.g. rows A1, B, A2 become A2, B.
            infectionsMap.put(it.packa, it);
        }
        // The query result is emptied here and refilled below with only the rows that survive the
        // existence checks.
        infectionsTables.clear();
        for (InfectionsTable inf : infectionsMap.values()) {

            // Type 1 rows hold file paths and are kept only if the file is still on disk. Anything
            // else is treated as a package name.
            if (inf.type == 1) {
                if (new File(inf.packa).exists()) {
                    infectionsTables.add(inf);
                }
            }
            else {
                // Only the text before the first semicolon is checked as a package name: "com.a;x"
                // checks "com.a", and a value without a semicolon is checked whole.
                if (isPackageExisted(inf.packa.split(";")[0])) {
                    infectionsTables.add(inf);
                }
            }
        }

        // One true flag per row, in the same order as infectionsTables; onClick reads them back
        // through getState, so every row starts out selected.
        List<Boolean> states = new ArrayList<>();

        for (int i = 0; i < infectionsTables.size(); i++) {
            states.add(true);
        }

        adapter = new RecAdapter(infectionsTables, getActivity(), states);
        rec.setAdapter(adapter);
        // LinearLayoutManager lays the rows out as a vertical list by default.
        RecyclerView.LayoutManager llm = new LinearLayoutManager(getActivity());
        rec.setLayoutManager(llm);

    }


    @Override
    public void onAnimationStarted() {

    }

    @Override
    public void onAnimationEnded() {
        // Runs when the button animation finishes; btnDeleteThreats gets the label for its action
        // of returning rows to the threats list.
        btnSendToIgnore.setText("Send to Ignored");
        btnDeleteThreats.setText("Send to Threats");
    }

    @Override
    public void onClick(View view) {

        if (view == btnSendToIgnore) {

        }
        else if (view == btnDeleteThreats) {

            // Each selected row is saved with ignored = "false", so it no longer matches the
            // "ignored = ?" query used to fill this list, and it leaves the shown list.
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (adapter.getState(i)) {
                    InfectionsTable it = adapter.getItem(i);
                    it.ignored = "false";
                    it.save();
                    // After removeAt, i is stepped back so the row that moves into position i is
                    // also checked; the loop bound is re-read from getItemCount on each pass.
                    adapter.removeAt(i);
                    i--;
                }
            }

        }
    }

    /**
     * Asks the PackageManager for the package's info and treats NameNotFoundException as not
     * installed; any other return counts as installed.
     */
    public boolean isPackageExisted(String targetPackage){
        PackageManager pm=getActivity().getPackageManager();
        try {
            pm.getPackageInfo(targetPackage,PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

}
