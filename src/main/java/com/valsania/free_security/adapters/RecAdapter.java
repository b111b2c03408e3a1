/*
 * Binds InfectionsTable rows to threat_item views: name, package or path, and date. states is a
 * parallel list of check flags, where index i belongs to infections entry i, and the two must stay
 * the same length. Check boxes write into states, and getState and getItem read both lists by
 * position. removeAt shrinks the two lists together and tells the RecyclerView which rows moved.
 */
package com.valsania.free_security.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valsania.free_security.R;
import com.valsania.free_security.database_tables.InfectionsTable;

import java.util.List;

/**
 * One row per infection: its name, its package or path and its date, with a check box that reads
 * and writes the row's entry in states.
 */
public class RecAdapter extends RecyclerView.Adapter<RecAdapter.ViewHolder> {

    private final List<InfectionsTable> infections;
    private final Context context;
    /**
     * Both lists are the caller's own objects, so the writes made here and by removeAt show up in
     * them.
     */
    private final List<Boolean> states;

    public RecAdapter(List<InfectionsTable> infections, Context context, List<Boolean> states) {
        this.infections = infections;
        this.context = context;
        this.states = states;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.threat_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        InfectionsTable infection = infections.get(position);
        holder.txtInfection.setText(infection.infection);
        holder.txtPacka.setText(infection.packa);
        holder.txtDate.setText(infection.date);
        // The old listener goes first, so setting the recycled box does not write another row.
        holder.checkBox.setOnCheckedChangeListener(null);
        // Each entry must be non-null, because a null Boolean would fail to unbox here.
        holder.checkBox.setChecked(states.get(position));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The position is read at click time rather than captured at bind time, because
                // removeAt shifts later rows without rebinding them first. NO_POSITION, which
                // occurs while the row is being removed or laid out, writes nothing.
                int row = holder.getAdapterPosition();
                if (row != RecyclerView.NO_POSITION) {
                    states.set(row, isChecked);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return infections.size();
    }

    public boolean getState(int position) {
        return states.get(position);
    }

    public InfectionsTable getItem(int position) {
        return infections.get(position);
    }

    /**
     * Both lists lose the same index, which keeps their entries paired.
     */
    public void removeAt(int position) {
        infections.remove(position);
        states.remove(position);
        notifyItemRemoved(position);
        // Rows after the removed one are rebound to their new positions. For example, removing
        // index 1 of 5 leaves 4 rows and marks 3 rows, from index 1 on, as changed.
        notifyItemRangeChanged(position, infections.size() - position);
    }

    /**
     * findViewById is generic here, so no casts are needed.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtInfection;
        final TextView txtPacka;
        final TextView txtDate;
        final CheckBox checkBox;

        ViewHolder(View itemView) {
            super(itemView);
            txtInfection = itemView.findViewById(R.id.txtInfection);
            txtPacka = itemView.findViewById(R.id.txtPacka);
            txtDate = itemView.findViewById(R.id.txtDate);
            checkBox = itemView.findViewById(R.id.checkBox);
        }
    }
}
