/*
 * Shows one row per package name with the same label, icon, app type and lock switch as the plain
 * list adapter, built on RecyclerView so each inflated row keeps its child views in a
 * MyViewHolder. onCreateViewHolder inflates a row, and onBindViewHolder fills it for the package
 * at that position and attaches a click listener. The listener checks usage-stats access, then
 * adds or removes a Locks row. lockedApps mirrors the packos column of the Locks table. It is
 * loaded in the constructor and reloaded after each handled tap, and the reload calls
 * notifyDataSetChanged so each bound row picks up the new state.
 */
package com.valsania.free_security.app_locker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.valsania.free_security.R;
import com.valsania.free_security.database_tables.Locks;

import java.util.ArrayList;
import java.util.List;

public class AppLockerRecyclerAdapter extends RecyclerView.Adapter<AppLockerRecyclerAdapter.MyViewHolder> {
    protected static final String String = null;
    private Activity activity;
    private List<String> appList;
    /**
     * In-memory copy of the packos values of the Locks rows. onBindViewHolder consults only this
     * copy when setting a switch, so the copy must be reloaded after each table write.
     */
    private List<String> lockedApps;

    /**
     * The list is held by reference. ApplockActivity passes the list it has already filled and
     * sorted, and the lock cache is loaded before any bind.
     */
    public AppLockerRecyclerAdapter(Activity activity, List<String> applist) {
        this.activity = activity;
        this.appList = applist;
        lockedApps = new ArrayList<>(10);
        generateLockedApps();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself. Passing the
        // parent still lets the layout's own layout params apply.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.app_locker_item, parent, false);
        return new MyViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final String myPackageName = getItem(position);
        PackageManager pm = this.activity.getPackageManager();
        //Get the ApplicationInfo object
        // If this package is not installed any more, the lookup throws. The catch below logs it,
        // and the holder keeps the views of whichever row it showed last.
        try {
            ApplicationInfo ai = pm.getApplicationInfo(myPackageName, PackageManager.GET_META_DATA);
            final String label = ai.loadLabel(pm).toString();

            holder.tvLabel.setText(ai.loadLabel(pm));
            holder.imgIcon.setImageDrawable(ai.loadIcon(pm));


            // A second lookup, used only so isSystemPackage can test the FLAG_SYSTEM bit on the
            // package's ApplicationInfo.
            PackageInfo packageInfo = pm.getPackageInfo(ai.packageName, PackageManager.GET_META_DATA);

            if (ApplockActivity.isSystemPackage(packageInfo)) {
                holder.tvAppType.setText("System application");
            } else {
                holder.tvAppType.setText("Third party application");
            }

            // Both branches set the switch because a reused holder may still show the previous
            // app's position.
            if (this.lockedApps.contains(myPackageName))
                holder.switch_on_off.setChecked(true);
            else
                holder.switch_on_off.setChecked(false);

            // The tag carries the package name into the click handler, which checks it against the
            // name captured for this bind.
            holder.switch_on_off.setTag(myPackageName);

            // The listener is replaced on every bind, so a reused holder acts only for the package
            // it currently shows. A click listener is used because setChecked during binding does
            // not fire it, so binding never writes to the table.
            holder.switch_on_off.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // On API 21 and later the table is changed only once usage access is granted.
                    // Older versions skip the check and never reach the API 21 op constant inside
                    // isUsageAccessEnabled.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isUsageAccessEnabled()) {

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                        dialogBuilder.setTitle("Request Permission");
                        dialogBuilder.setMessage("Due to your current Android version, you currently cannot lock apps." +
                                " Please allow access to restore functionality\n" +
                                " Please On the " + activity.getResources().getString(R.string.app_name) + " to start the AppLock");

                        dialogBuilder.setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                });

                        dialogBuilder.setPositiveButton("Allow",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        try {
                                            // Opens the usage-access settings screen. If the
                                            // launch throws, for example when no activity handles
                                            // the intent, the catch shows a dialog saying the
                                            // permission is unavailable.
                                            activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                                        } catch (Exception e) {
                                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                                            dialogBuilder.setTitle("Permission unavailable");
                                            dialogBuilder.setMessage("Due to your current Android version, you currently cannot lock apps.");

                                            dialogBuilder.setNegativeButton("Cancel",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog,
                                                                            int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });

                                            // This button has no action of its own. The dialog
                                            // still closes, as an AlertDialog does after any
                                            // button press.
                                            dialogBuilder.setPositiveButton("Understand",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog,
                                                                            int which) {
                                                        }
                                                    });
                                            AlertDialog myDialog = dialogBuilder.create();
                                            myDialog.show();
                                        }
                                        // Closes the request dialog whether or not the settings
                                        // screen could be opened.
                                        dialog.dismiss();
                                    }
                                });

                        AlertDialog myDialog = dialogBuilder.create();
                        myDialog.show();
                        // The switch already toggled on click. Resetting it to the cached lock
                        // state keeps it matching the table, which was not changed.
                        holder.switch_on_off.setChecked(lockedApps.contains(myPackageName));

                    } else {


                        // The tag holds the package name of the row
                        String switchTag = (String) holder.switch_on_off.getTag();

                        // This is how to obtain the state
                        boolean isLocked = holder.switch_on_off.isChecked();
                        Log.d("AppLockerAdapter", "Switch Tag is = " + switchTag);
                        // Acts only when the tag names the package this listener was bound for.
                        // The cache reload below runs in either case.
                        if (switchTag.equals(myPackageName)) {
                            // The switch has already toggled, so checked means the user has just
                            // turned locking on.
                            if (isLocked) {
                                String[] values = {switchTag};
                                // The lookup before saving keeps at most one row per package from
                                // this path. If a row already exists, nothing is saved and no
                                // toast is shown.
                                List<Locks> list = Locks.find(Locks.class, "packos = ?", values);
                                if (list.size() == 0) {
                                    Locks locked = new Locks();
                                    locked.packos = myPackageName;
                                    locked.save();
                                    Toast.makeText(activity, "Locked: " + label, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // Removes every row for this package, and the toast shows even if
                                // none existed.
                                Locks.deleteAll(Locks.class, "packos=?", switchTag);
                                Toast.makeText(activity, "Unlocked: " + label, Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Rebuilds lockedApps from the table and notifies the adapter, so each
                        // bound row is rebound with its current lock state.
                        generateLockedApps();
                    }

                }

            });


        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return this.appList.size();
    }

    /**
     * Returns the package name at the position. An out-of-range position throws from the backing
     * list.
     */
    public String getItem(int position) {
        return appList.get(position);
    }

    /**
     * Returns the live list, not a copy, so changes made to it by a caller must be followed by a
     * notify call.
     */
    public List<String> getList() {
        return this.appList;
    }

    /**
     * True only when the usage-stats app op for this app's own uid is MODE_ALLOWED. MODE_DEFAULT
     * and MODE_IGNORED give false, as does a failed lookup of this app's own package.
     */
    private Boolean isUsageAccessEnabled() {
        try {
            PackageManager packageManager = this.activity.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(this.activity.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);
            return (mode == AppOpsManager.MODE_ALLOWED);

        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Clears and refills the cache, then notifies. Example: rows for a and b leave lockedApps as
     * [a, b], with nothing carried over from the previous contents.
     */
    private void generateLockedApps() {
        this.lockedApps.clear();
        List<Locks> list = Locks.listAll(Locks.class);
        for (Locks temp : list)
            lockedApps.add(temp.packos);
        this.notifyDataSetChanged();
    }

    /**
     * Looks up the four child views once per inflated row, so rebinding a reused row does not
     * repeat the findViewById calls.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvLabel;
        TextView tvAppType;
        ImageView imgIcon;
        Switch switch_on_off;

        public MyViewHolder(View view) {
            super(view);
            tvLabel = (TextView) view.findViewById(R.id.tv_app_locker_label);
            tvAppType = (TextView) view.findViewById(R.id.tv_app_locker_app_type);
            imgIcon = (ImageView) view.findViewById(R.id.app_locker_icon);
            switch_on_off = (Switch) view.findViewById(R.id.switch_on_off);
        }
    }

}
