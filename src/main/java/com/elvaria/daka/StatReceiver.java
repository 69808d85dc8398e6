/*
 * Handles the stat alarm by running StatNotify.tick and then re-arming. Each step is guarded
 * separately, so a failing tick still schedules the next day.
 */
package com.elvaria.daka;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 接收每周/每月统计闹钟。 */
public class StatReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!StatNotify.ACTION.equals(intent.getAction())) return;
        try { StatNotify.tick(context); } catch (Exception ignore) {}
        try { StatNotify.schedule(context); } catch (Exception ignore) {}
    }
}
