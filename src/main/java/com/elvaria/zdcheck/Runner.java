/*
 * Runs one check-in for a stored account on a background thread: logs in when no cookie is held,
 * checks in, logs in again once after a session-expired reply, and saves any cookie back to the
 * account. The outcome text is then added to the log, recorded as the last success time when it
 * worked, and optionally posted as a notification, masked when the feature is locked. The result
 * reaches the callback on the main thread, except when the account is missing, where the callback
 * runs at once on the calling thread.
 */
package com.elvaria.zdcheck;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elvaria.universe.SafeLock;

/**
 * 打卡的统一入口。
 *
 * 登录、打卡、回写 cookie、记日志、发通知，全在这一处做。
 */
public class Runner {

    /**
     * Receives the final message text and whether the check-in succeeded.
     */
    public interface Callback {
        void done(String msg, boolean ok);
    }

    /**
     * 给一个账号打卡。开新线程跑，做完调 cb（切回主线程给你）。
     * cb 可以传 null，日志和通知一样落地。
     */
    public static void run(final Context ctx, final int accountId, final Callback cb) {
        final Account acc = AccountStore.get(ctx, accountId);
        if (acc == null) {
            // Runs synchronously on the caller's thread, and this case writes no log and sends no
            // notification.
            if (cb != null) cb.done("账号不见了", false);
            return;
        }

        new Thread(() -> {
            boolean ok = false;
            String text;
            // With empty credentials no network call is made and ok stays false, but the log and
            // notification below still run.
            if (acc.user.isEmpty() || acc.pass.isEmpty()) {
                text = "账号或者密码空着";
            } else {
                ZdClient zd = new ZdClient();
                zd.cookie = acc.cookie;
                // cookie 要是空了（刚加的或者被清掉），先去登录拿一个
                String loginMsg = zd.cookie.isEmpty()
                    ? zd.login(acc.user, acc.pass) : "";
                // login returns an empty string on success; anything else is its error text and
                // becomes the result.
                if (!loginMsg.isEmpty()) {
                    text = loginMsg;
                } else {
                    ZdClient.Result r = zd.checkIn();
                    // 会话过期那种，清了 cookie 重登一次再打卡
                    if (!r.ok && r.message.contains("会话过期")) {
                        zd.cookie = "";
                        loginMsg = zd.login(acc.user, acc.pass);
                        if (loginMsg.isEmpty()) r = zd.checkIn();
                        else { r.message = loginMsg; }
                    }
                    ok = r.ok;
                    text = r.message;
                }
                // 有新 cookie 就回写
                if (!zd.cookie.isEmpty()) {
                    acc.cookie = zd.cookie;
                    AccountStore.save(ctx, acc);
                }
            }

            // 通知开关开着但系统通知发不出来的时候，在结果里提示一句
            if (AccountStore.notifyOn(ctx) && !Notifier.canNotify(ctx)) {
                // The hint is appended to text, so it also reaches the log and the callback, not
                // just the notification.
                text += "\n（系统通知没开，结果没能弹出来，去设置里把通知打开）";
            }

            // 记下来：成功就把上次成功时间更新，失败也在日志里有痕迹
            if (ok) AccountStore.setLastOk(ctx, acc.id, System.currentTimeMillis());
            AccountStore.addLog(ctx, acc.user, ok, text);

            // 通知：app 里的通知开关打开才发
            if (AccountStore.notifyOn(ctx)) {
                String title = ok ? "争渡打卡成功" : "争渡打卡没成";
                // The ｜ separators become line breaks only in the notification body; the log keeps
                // the original text.
                String body = acc.user + "：" + text.replace("｜", "\n");
                // 功能加了锁的时候，结果别明文漏到通知栏
                if (SafeLock.isLocked(ctx, "zd")) {
                    title = SafeLock.featureName("zd");
                    body = "已锁，要密码";
                }
                // The id is the account id plus 100, so account 3 uses 103, and each account
                // replaces only its own previous result.
                Notifier.notify(ctx, acc.id + 100, title, body);
            }

            if (cb != null) {
                final String m = text; final boolean o = ok;
                // 切回主线程给 cb，免得 toast/更新 UI 出岔子
                new Handler(Looper.getMainLooper()).post(() -> cb.done(m, o));
            }
        }).start();
    }
}
