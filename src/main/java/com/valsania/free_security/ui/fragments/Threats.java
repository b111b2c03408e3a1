/*
 * Lists stored infections not marked ignored, and lets the user ignore or remove the checked ones.
 * fillingDataToRecyclerView reads rows with ignored "false", keeps one per packa, drops those
 * whose file or package is gone, and builds a RecAdapter with one unchecked state per row.
 * Ignoring sets ignored to "true" and saves. Deleting removes the file for type 1 rows or starts
 * the system uninstall for the others, then deletes the rows and rebuilds the list. The buttons
 * start blank and get their labels in onAnimationEnded.
 */
package com.valsania.free_security.ui.fragments;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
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

public class Threats extends Fragment implements View.OnClickListener, iAnimationListener {
    Button btnSendToIgnore, btnDeleteThreats;
    RelativeLayout relOk;
    RecyclerView rec;
    List<InfectionsTable> infectionsTables;
    View v;
    RecAdapter adapter;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v= getActivity().getLayoutInflater().inflate(R.layout.fragment_threats, container, false);
        btnSendToIgnore = v.findViewById(R.id.btnSendToIgnore);
        // Text stays blank until onAnimationEnded sets the label.
        btnSendToIgnore.setText("");
        btnSendToIgnore.setOnClickListener(this);
        btnDeleteThreats = v.findViewById(R.id.btnDeleteThreats);
        btnDeleteThreats.setText("");
        btnDeleteThreats.setOnClickListener(this);
        relOk = v.findViewById(R.id.relOk);
        rec = v.findViewById(R.id.rec);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Animations.animateProperty(getActivity(), btnSendToIgnore, this, 200);
        // Both flip animators target relOk and are started together.
        AnimatorSet animatorSetForBtnSendIgnore = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.card_flip);
        animatorSetForBtnSendIgnore.setTarget(relOk);
        Animations.animateProperty(getActivity(), btnDeleteThreats, this, 200);
        AnimatorSet animatorSetForBtnDelete = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.card_flip);
        animatorSetForBtnDelete.setTarget(relOk);
        animatorSetForBtnSendIgnore.start();
        animatorSetForBtnDelete.start();
        fillingDataToRecyclerView();
    }

    @Override
    public void onClick(View v) {
        if (v == btnSendToIgnore) {
            // Saves each checked row; the list isn't refilled here, so these rows drop out when
            // fillingDataToRecyclerView next runs.
            for(int i=0;i<adapter.getItemCount();i++){
                if(adapter.getState(i)){
                    InfectionsTable infectionsTable = adapter.getItem(i);
                    infectionsTable.ignored="true";
                    infectionsTable.save();
                }
            }
        }
        else if(v==btnDeleteThreats){
            for(int i=0;i<adapter.getItemCount();i++){
                if(adapter.getState(i)){
                    // Read before removeAt, since after removal index i holds the next row.
                    String packa = adapter.getItem(i).packa;
                    if (adapter.getItem(i).type == 1) {
                        File fdelete = new File(adapter.getItem(i).packa);
                        fdelete.delete();
                        // removeAt shifts later rows down by one, so i-- revisits this index. With
                        // rows 2 and 3 checked, removing 2 moves 3 into slot 2, which is checked
                        // next.
                        adapter.removeAt(i);
                        i--;
                    } else {
                        // The text before ';' is the package name, so "pkg;path" gives "pkg".
                        // startActivity returns at once and the system dialog handles the
                        // uninstall.
                        Uri packageUri = Uri.parse("package:" + adapter.getItem(i).packa.split(";")[0]);
                        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
                        startActivity(intent);
                    }
                    //delete from db
                    // Deletes every row stored with this packa, "pkg;path" or a file path.
                    InfectionsTable.deleteAll(InfectionsTable.class, "packa = ?", packa);

                }
            }
            // Refilled once, after every checked row: it re-reads the database and drops paths
            // whose file no longer exists.
            fillingDataToRecyclerView();
        }
    }

    @Override
    public void onAnimationStarted() {

    }

    @Override
    public void onAnimationEnded() {
        btnSendToIgnore.setText("Send to Ignored");
        btnDeleteThreats.setText("Delete threats");
    }

    private void fillingDataToRecyclerView() {
        rec.setAdapter(null);
        // ignored is stored as the string "false" or "true", not as a boolean.
        infectionsTables = InfectionsTable.find(InfectionsTable.class, "ignored = ?", "false");
        //removing entries with the same packa using linked hash map
        Map<String, InfectionsTable> infectionsMap = new LinkedHashMap<>();
        for (InfectionsTable inf : infectionsTables) {
            infectionsMap.put(inf.packa, inf);
        }
        // The same list is reused to hold the filtered rows.
        infectionsTables.clear();
        for (InfectionsTable inf : infectionsMap.values()) {
            // Type 1 rows hold file paths and are checked as files. Anything else is checked as an
            // installed package named by the part before ';'.
            if (inf.type == 1) {
                //if file not getting deleted then dont add it to infectionTables
                File f = new File(inf.packa);
                if (f.exists()) {
                    infectionsTables.add(inf);
                }
            } else {
                if (isPackageExisted(inf.packa.split(";")[0])) {
                    infectionsTables.add(inf);
                }
            }
        }

        // The check-state list runs parallel to the rows, one false each, so nothing starts
        // checked.
        List<Boolean> states = new ArrayList<>();
        for (int i = 0; i < infectionsTables.size(); i++) {
            states.add(false);
        }
        adapter = new RecAdapter(infectionsTables, getActivity(), states);
        rec.setAdapter(adapter);
        rec.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package isn't installed, which gives
     * false.
     */
    public boolean isPackageExisted(String packa) {
        PackageManager pm = getActivity().getPackageManager();
        try {
            pm.getPackageInfo(packa, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {

            return false;
        }
        return true;
    }
}
