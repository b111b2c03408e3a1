/*
 * Backs a list of launchable package names with rows that show each app's label, icon and system
 * or third-party type, plus a switch that locks or unlocks it. Lock state lives in the Locks
 * table. lockedApps is an in-memory copy of its packos values, rebuilt by generateLockedApps in
 * the constructor and after each handled switch tap. getView reads only that copy to set each
 * switch. A tap on API 21 and later first checks usage-stats access. Without access, a dialog
 * offers the settings screen and the switch is reset. With access, a Locks row is inserted or
 * deleted and the copy is reloaded, which also redraws the list.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.valsania.free_security.R;
import com.valsania.free_security.database_tables.Locks;

import java.util.ArrayList;
import java.util.List;

public class AppLockerAdapter extends BaseAdapter {
    protected static final String String = null;
    private Activity activity;
    private List<String> appList;
    /**
     * Cached packos values of the Locks rows. getView only tests membership here, so this list
     * must be reloaded after any table change or the switches show stale states.
     */
    private List<String> lockedApps;

    /**
     * The caller's list is kept by reference rather than copied, so later changes the caller makes
     * to it appear after the next notifyDataSetChanged. The lock cache is filled before any row is
     * bound.
     */
    public AppLockerAdapter(Activity activity, List<String> applist) {
        this.activity = activity;
        this.appList = applist;
        lockedApps = new ArrayList<>(10);
        generateLockedApps();
    }

    @Override
    public int getCount() {
        return appList.size();
    }

    @Override
    public Object getItem(int position) {
        return appList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list order or size changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        LayoutInflater layoutInflater = LayoutInflater.from(this.activity);

        // A recycled row is reused when the list passes one, so every view below must be fully
        // rebound, including the switch state, tag and listener.
        if (v == null)
            v = layoutInflater.inflate(R.layout.app_locker_item, parent, false);


        final String myPackageName = (String) getItem(position);

        TextView appLabel = v.findViewById(R.id.tv_app_locker_label);
        TextView appType = v.findViewById(R.id.tv_app_locker_app_type);
        ImageView appIcon = v.findViewById(R.id.app_locker_icon);
        Switch switchOnOffButton = v.findViewById(R.id.switch_on_off);


        PackageManager pm = this.activity.getPackageManager();
        //Get the ApplicationInfo object
        // A package that is no longer installed throws NameNotFoundException here. The catch below
        // logs it and returns the row unbound.
        try {
            ApplicationInfo ai = pm.getApplicationInfo(myPackageName, PackageManager.GET_META_DATA);
            final String label = ai.loadLabel(pm).toString();

            appLabel.setText(ai.loadLabel(pm));
            appIcon.setImageDrawable(ai.loadIcon(pm));


            // A second lookup by ai.packageName, needed only for isSystemPackage, which tests the
            // FLAG_SYSTEM bit of the package's ApplicationInfo.
            PackageInfo packageInfo = pm.getPackageInfo(ai.packageName, PackageManager.GET_META_DATA);

            if (ApplockActivity.isSystemPackage(packageInfo)) {
                appType.setText("System application");
            } else {
                appType.setText("Third party application");
            }


            // Both states are set explicitly because a recycled row may still show the switch
            // position of the app it held before.
            if (this.lockedApps.contains(myPackageName))
                switchOnOffButton.setChecked(true);
            else
                switchOnOffButton.setChecked(false);

            // The tag carries the package name into the click handler, which reads it back and
            // compares it with the name captured at bind time.
            switchOnOffButton.setTag(myPackageName);

            // This is a click listener, not a checked-change listener, so the setChecked calls
            // during binding never write to the table. By the time onClick runs, the switch has
            // already toggled.
            switchOnOffButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The usage-access check runs only on API 21 and later. The short-circuit
                    // keeps isUsageAccessEnabled, which uses an API 21 op constant, from running
                    // on older versions, where the tap goes straight to the table update.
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
                                            // Opens the system usage-access screen. If starting it
                                            // throws, for example when no activity handles the
                                            // intent, the catch shows a second dialog instead.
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
                                        // Runs whether the settings screen opened or the fallback
                                        // dialog was shown.
                                        dialog.dismiss();
                                    }
                                });

                        AlertDialog myDialog = dialogBuilder.create();
                        myDialog.show();
                        // The click has already flipped the switch. This puts it back to the
                        // stored lock state, so the row shows only what the table holds.
                        switchOnOffButton.setChecked(lockedApps.contains(myPackageName));

                    } else {


                        // The tag holds the package name of the row
                        String switchTag = (String) switchOnOffButton.getTag();

                        // This is how to obtain the state
                        boolean isLocked = switchOnOffButton.isChecked();
                        Log.d("AppLockerAdapter", "Switch Tag is = " + switchTag);
                        // The table is touched only when the tag still names the app this listener
                        // was bound for. The cache reload below runs either way.
                        if (switchTag.equals(myPackageName)) {
                            // isLocked is the post-toggle state, so checked means the user has
                            // just asked to lock this app.
                            if (isLocked) {
                                String[] values = {switchTag};
                                // The query comes first so that repeated lock taps never add a
                                // second row for the same package. If a row already exists,
                                // nothing is saved and no toast appears.
                                List<Locks> list = Locks.find(Locks.class, "packos = ?", values);
                                if (list.size() == 0) {
                                    Locks locked = new Locks();
                                    locked.packos = myPackageName;
                                    locked.save();
                                    Toast.makeText(activity, "Locked: " + label, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // Deletes every row with this package name. The toast appears even
                                // if no row matched.
                                Locks.deleteAll(Locks.class, "packos=?", switchTag);
                                Toast.makeText(activity, "Unlocked: " + label, Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Reloads the cache from the table, then notifyDataSetChanged rebinds the
                        // visible rows with the new switch states.
                        generateLockedApps();
                    }

                }

            });


        } catch (final Exception e) {
            e.printStackTrace();
        }
        return v;
    }


    /**
     * Reports whether this app's own uid holds the usage-stats app op. Only MODE_ALLOWED counts,
     * so MODE_IGNORED or MODE_DEFAULT give false. checkOpNoThrow returns a mode instead of
     * throwing. The catch covers only the lookup of this app's own ApplicationInfo and yields
     * false if that fails.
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
     * Clearing first drops packages whose rows were deleted since the last call. Example: with
     * rows whose packos are a and b, lockedApps becomes [a, b], whatever it held before.
     */
    private void generateLockedApps() {
        this.lockedApps.clear();
        List<Locks> list = Locks.listAll(Locks.class);
        for (Locks temp : list)
            lockedApps.add(temp.packos);
        this.notifyDataSetChanged();
    }

}
