/*
 * Handles the alarm broadcast for one account. It drops the alarm if the account is gone, and
 * cancels the alarm if the account has been switched off. Otherwise it passes the id and retry
 * count to ZdCheckService. If the service cannot be started, it runs the check right away with
 * Runner, keeping the broadcast alive with goAsync. When the run ends it either books a retry or
 * re-arms the daily alarm.
 */
package com.elvaria.zdcheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 闹钟响了的时候过来。我们不在这里直接填表（太久会被系统掐掉），只负责把干活的服务拉起来 */
public class CheckReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        final Context c = ctx.getApplicationContext();
        // Stored ids start at 1, so a missing extra gives 0, which matches no account, and get
        // returns null.
        int id = intent.getIntExtra("id", 0);
        Account acc = AccountStore.get(c, id);
        if (acc == null) return; // 这个账号已经删了，闹钟过期了就不用管
        if (!acc.enabled) {
            // 这个账号的自动打卡已经关了，闹钟也一并取消
            AlarmHelper.cancel(c, id);
            return;
        }
        int retry = intent.getIntExtra("retry", 0);
        Intent svc = new Intent(c, ZdCheckService.class)
                .putExtra("id", id)
                .putExtra("retry", retry);

        // 两条路，按系统能不能让 App 启动服务来走。
        try {
            // From here on, the service is responsible for the retries and for re-arming the
            // alarm.
            c.startForegroundService(svc);
        } catch (Throwable t) {
            // 系统拦了启动：改用异步方式在广播里当场跑完
            final PendingResult pr = goAsync();
            Runner.run(c, id, (text, ok) -> {
                Account a2 = AccountStore.get(c, id);
                // Tries at most twice more, waiting 2 minutes after the first failure and 4
                // minutes after the second. Once the run succeeds or the third attempt fails, the
                // daily alarm is set again.
                if (!ok && retry < 2 && a2 != null && a2.enabled) {
                    AlarmHelper.scheduleRetry(c, id, retry + 1, (retry + 1) * 120_000L);
                } else if (a2 != null) {
                    AlarmHelper.schedule(c, a2);
                }
                try { pr.finish(); } catch (Exception ignored) {}
            });
        }
    }
}
