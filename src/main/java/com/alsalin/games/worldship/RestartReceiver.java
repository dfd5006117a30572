/*
 * Starts Worldship from the receiver's context on every broadcast and ignores the intent's
 * contents.
 */
package com.alsalin.games.worldship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm that Worldship.restart() sets before the process exits, and launches
 * Worldship again.
 */
public class RestartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent in = new Intent(context, Worldship.class);
        // Needed because a receiver's context is not an activity, so there is no task to start the
        // activity in.
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(in);
    }
}
