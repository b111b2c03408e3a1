/*
 * Reacts to screen on/off broadcasts according to two easyprefs flags: with "turn off wifi" set,
 * Wi-Fi follows the screen state; with "turn off bluetooth" set, an enabled Bluetooth adapter is
 * switched off on every broadcast received, whether screen on or off.
 */
package com.valsania.free_security.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.pixplicity.easyprefs.library.Prefs;

public class ScreenOnOffReceiver extends BroadcastReceiver {

    WifiManager wifiManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Both flags default to false, so nothing changes until a setting stores true.
        if ( Prefs.getBoolean("turn off wifi",false)) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                wifiManager.setWifiEnabled(true);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                wifiManager.setWifiEnabled(false);
            }
        }
        if ( Prefs.getBoolean("turn off bluetooth",false)){
            BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
            // no adapter on devices without Bluetooth
            if (myDevice != null && myDevice.isEnabled()) {
                myDevice.disable();
            }
        }
    }
}
