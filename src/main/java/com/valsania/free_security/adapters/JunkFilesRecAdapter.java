/*
 * Shows CacheListItems as recycled junk_item rows, each with its icon, name and cache size printed
 * to two decimals. The adapter is also the Subject for these rows. A check box change writes the
 * item's mIsSelected, the same flag CleanerService.cleanCache reads to pick what to clean. It then
 * recomputes allSelected over every item and tells each observer the item's cache size, with 1 for
 * checked and 0 for unchecked. The list is the caller's, not a copy.
 */
package com.valsania.free_security.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsania.free_security.MyObserver;
import com.valsania.free_security.R;
import com.valsania.free_security.Subject;
import com.valsania.free_security.models.CacheListItem;
import com.valsania.free_security.models.StorageSize;
import com.valsania.free_security.utils.StorageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of apps with cache to clean. Checking a row tells the observers update(cacheSize, 1),
 * clearing it update(cacheSize, 0).
 */
public class JunkFilesRecAdapter extends RecyclerView.Adapter<JunkFilesRecAdapter.ViewHolder> implements Subject {

    /**
     * True while every row is checked.
     */
    public boolean allSelected = true;

    private final Context context;
    private final List<CacheListItem> items;
    private final List<MyObserver> observers = new ArrayList<>();

    /**
     * allSelected starts true and any unselected item clears it; an empty list leaves it true.
     */
    public JunkFilesRecAdapter(Context context, List<CacheListItem> items) {
        this.context = context;
        this.items = items;
        for (CacheListItem item : items) {
            if (!item.mIsSelected)
                allSelected = false;
        }
    }

    /**
     * The views are looked up once, when the holder is created, rather than on every bind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        TextView size;
        CheckBox checkBox;

        ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.junkIcon);
            name = (TextView) itemView.findViewById(R.id.junkName);
            size = (TextView) itemView.findViewById(R.id.junkSize);
            checkBox = (CheckBox) itemView.findViewById(R.id.junkCheck);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated against the parent but not attached, because RecyclerView attaches
        // it itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.junk_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final CacheListItem item = items.get(position);
        holder.icon.setImageDrawable(item.getApplicationIcon());
        holder.name.setText(item.getApplicationName());
        StorageSize size = StorageUtil.convertStorageSize(item.getCacheSize());
        // Locale.US keeps the decimal point a dot on every device; a value of 1.5 prints as "1.50"
        // followed by the suffix.
        holder.size.setText(String.format(Locale.US, "%.2f %s", size.value, size.suffix));
        // Cleared first so rebinding a recycled row does not report a change.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(item.mIsSelected);
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A callback that matches the stored state changes nothing, so observers are never
                // told the same state twice in a row.
                if (item.mIsSelected == isChecked)
                    return;
                item.mIsSelected = isChecked;
                // Rebuilt by scanning all items on each change rather than tracked incrementally,
                // so it stays right whichever row changed.
                allSelected = true;
                for (CacheListItem other : items) {
                    if (!other.mIsSelected)
                        allSelected = false;
                }
                notifyObservers(item.getCacheSize(), isChecked ? 1 : 0);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void notifyObserver(int value, int id) {
        // The int form widens to long and shares the one loop.
        notifyObservers(value, id);
    }

    private void notifyObservers(long value, int id) {
        // The loop walks a copy, so an observer may register or remove itself during update
        // without breaking the iteration.
        for (MyObserver observer : new ArrayList<>(observers)) {
            observer.update(value, id);
        }
    }

    @Override
    public void registerObserver(MyObserver observer) {
        // The contains check keeps each observer in the list once, so each change reaches it once.
        if (!observers.contains(observer))
            observers.add(observer);
    }

    @Override
    public void removeObserver(MyObserver observer) {
        observers.remove(observer);
    }
}
