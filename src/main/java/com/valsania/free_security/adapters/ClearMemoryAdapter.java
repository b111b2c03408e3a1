/*
 * Binds each AppProcessInfo of the caller's list to a recycled running_app_item row, with the
 * views kept in a ViewHolder stored as the row's tag. The adapter is also the Subject for its
 * rows: a check box click writes the new state into that AppProcessInfo's checked flag, then
 * passes the process memory and a 1 or 0 to each registered observer. The checked flag lives in
 * the shared AppProcessInfo objects, not in the views, so it survives recycling and can be read by
 * whoever holds the list.
 */
package com.valsania.free_security.adapters;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsania.free_security.MyObserver;
import com.valsania.free_security.R;
import com.valsania.free_security.Subject;
import com.valsania.free_security.utils.AppProcessInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per process: icon, app name, memory and a check box. Ticking a box marks the process
 * and tells every observer its memory, with 1 for checked and 0 for unchecked.
 */
public class ClearMemoryAdapter extends BaseAdapter implements Subject {

    private final Context mContext;
    private final List<AppProcessInfo> mList;
    /**
     * A plain list with no duplicate check, so an observer registered twice hears every click
     * twice.
     */
    private final List<MyObserver> observers = new ArrayList<>();

    public ClearMemoryAdapter(Context context, List<AppProcessInfo> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public AppProcessInfo getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow a process if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A new row is inflated only when there is no recycled view; otherwise the holder comes
        // back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.running_app_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.running_app_icon);
            holder.name = (TextView) convertView.findViewById(R.id.running_app_name);
            holder.memory = (TextView) convertView.findViewById(R.id.running_app_memory);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.running_app_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final AppProcessInfo info = mList.get(position);
        holder.icon.setImageDrawable(info.icon);
        holder.name.setText(info.appName);
        holder.memory.setText(Formatter.formatShortFileSize(mContext, info.memory));
        // A recycled box still shows the previous row's state, so it is reset from this row's flag
        // on every bind.
        holder.checkBox.setChecked(info.checked);
        // A click listener, not a checked-change one, so binding a recycled row reports nothing.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // By the time onClick runs the box has already toggled, so isChecked() is the new
                // state; info is captured per bind, so the listener always targets the row
                // currently shown.
                info.checked = holder.checkBox.isChecked();
                // For example, ticking a process using 52428800 bytes calls update(52428800, 1) on
                // each observer, and unticking it calls update(52428800, 0).
                notifyObserver(info.memory, info.checked ? 1 : 0);
            }
        });
        return convertView;
    }

    @Override
    public void notifyObserver(int value, int id) {
        notifyObserver((long) value, id);
    }

    // Memory in bytes can pass the int range, so the rows report through this long form.
    private void notifyObserver(long value, int id) {
        // This walks the live list, so an observer must not register or remove itself from inside
        // update.
        for (MyObserver observer : observers) {
            observer.update(value, id);
        }
    }

    @Override
    public void registerObserver(MyObserver observer) {
        observers.add(observer);
    }

    @Override
    public void removeObserver(MyObserver observer) {
        // Removes only the first equal entry.
        observers.remove(observer);
    }

    private static class ViewHolder {
        ImageView icon;
        TextView name;
        TextView memory;
        CheckBox checkBox;
    }
}
