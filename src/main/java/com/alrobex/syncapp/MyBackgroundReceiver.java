/*
 * Restarts the auto-sync service when a broadcast arrives, but only if the "autosync" preference
 * is true. It first writes that preference back to false, then stops and starts
 * MyBackgroundServiceForAutoSync; nothing in this receiver sets it true again. A failure while
 * stopping is printed and the start still happens.
 */
package com.alrobex.syncapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class MyBackgroundReceiver extends BroadcastReceiver {

    Context context;
    Boolean isServiceStarted;

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        this.context = context;
        SharedPreferences settings = context.getSharedPreferences("com.alrobex.syncapp", Context.MODE_PRIVATE);
        // A missing preference reads as false.
        isServiceStarted = settings.getBoolean("autosync",false);
        if(isServiceStarted) {
            Log.d("SyncAppReceiver", "Attempt to restart Service");
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("autosync", false);
            editor.commit();
            try{
                context.stopService(new Intent(context,MyBackgroundServiceForAutoSync.class));
            }catch(Exception e){
                e.printStackTrace();
            }
            Intent service = new Intent(context, MyBackgroundServiceForAutoSync.class);
            context.startService(service);
            Log.d("SyncAppReceiver", "Service restarted: Sucessfully");
        }else{
            Log.d("SyncAppReceiver", "Prohibited: Attempt to restart Service"+isServiceStarted);
        }
    }
}
