/*
 * Guards individual tools behind a shared numeric PIN. The PIN is kept in one private
 * SharedPreferences file as a salted PBKDF2 hash, alongside the set of locked tool ids, a
 * self-written recovery question with a salted answer hash, and per-tool grant timestamps. enter
 * is the gate: an unlocked tool, or one with a grant under a minute old, passes; otherwise ask
 * shows a PIN dialog whose success records a grant and recreates the activity. Dialogs chain
 * through callbacks rather than return values: newPin, confirmPin, then optionally askQuestionText
 * and askAnswer, while a forgotten PIN runs recover, byAnswer, resetPin and newPin. Retries reopen
 * dialogs through later, and wrong-attempt counts live in one-element arrays shared by the
 * reopened dialogs.
 */
package com.elvaria.universe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class SafeLock {
    private static final String SP = "safe_lock";
    // 旧的固定密保题，没存题目时按 qidx 取其中一道
    static final String[] QUESTIONS = {
        "我的小名是什么",
        "第一个手机号后四位",
        "老家那条街叫什么",
        "最好的朋友叫什么",
    };
    /**
     * How long a grant stays usable, in milliseconds: a grant written at t still passes
     * consumeGrant at t + 59999 but not at t + 60000.
     */
    private static final long GRANT_MS = 60_000L;

    // 不存密码本身，存它加盐后慢慢算一遍的结果。
    private static final int ITERATIONS = 30000;

    // 每个小工具的代号和中文名
    private static final String[][] FEATURE_NAMES = {
        {"timer", "时光计时"}, {"daka", "每日打卡"}, {"notes", "时光笔记"},
        {"type", "打字小练"}, {"zd", "争渡打卡"}, {"countdown", "日期倒数"},
        {"med", "到点提醒"}, {"birthday", "生日提醒"}, {"links", "网址收藏"},
        {"units", "单位换算"}, {"vault", "密码箱"}, {"qr", "二维码生成"},
        {"expire", "到期备忘"}, {"sleep", "睡眠记录"}, {"zip", "压缩解压"},
        {"capsule", "时光胶囊"}, {"compass", "指南针"},
    };

    private SafeLock() {
    }

    private static SharedPreferences sp(Context context) {
        // Every key read or written here lives in this one file, so clear can wipe the whole lock
        // without touching other app data.
        return context.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    public static boolean isSet(Context context) {
        // Only the hash key decides whether a lock exists; locked ids and question data are
        // ignored while it is absent.
        return sp(context).getString("hash", null) != null;
    }

    public static Set<String> lockedIds(Context context) {
        try {
            Set<String> set = sp(context).getStringSet("ids", Collections.emptySet());
            // Returns a fresh copy because the set handed out by getStringSet must not be
            // modified; lock and unlock edit this copy and write it back whole.
            return set == null ? new HashSet<>() : new HashSet<>(set);
        } catch (Exception ignored) {
            // Any read failure, such as the key holding another type, is treated as nothing
            // locked.
            return new HashSet<>();
        }
    }

    public static boolean isLocked(Context context, String id) {
        // Both conditions are needed, so ids left over without a PIN do not block anything.
        return isSet(context) && lockedIds(context).contains(id);
    }

    public static void setLockedIds(Context context, Collection<String> ids) {
        // Replaces the stored set entirely; callers pass the complete desired set, not a change.
        sp(context).edit().putStringSet("ids", new HashSet<>(ids)).apply();
    }

    public static void set(Context context, String pin) {
        byte[] salt = new byte[16];
        // A new 16-byte salt on every call means setting the same PIN twice still stores different
        // hashes.
        new SecureRandom().nextBytes(salt);
        String hash = derive(pin, salt);
        // If derive fails it returns null, and putString with null drops the key, so isSet then
        // reports no lock.
        sp(context).edit()
            .putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString("hash", hash).apply();
    }

    public static boolean verify(Context context, String pin) {
        try {
            String saltStr = sp(context).getString("salt", null);
            String hash = sp(context).getString("hash", null);
            // Missing salt or hash means no PIN was set, and a null PIN cannot match, so all three
            // return false before any hashing.
            if (saltStr == null || hash == null || pin == null) return false;
            byte[] salt = Base64.decode(saltStr, Base64.NO_WRAP);
            // If derive returned null the equals call throws, which the catch below turns into
            // false; a corrupt salt string fails the same way.
            return derive(pin, salt).equals(hash);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String derive(String pin, byte[] salt) {
        try {
            // 256 bits gives a 32-byte key, which Base64 without line breaks turns into a
            // 44-character string.
            PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec).getEncoded();
            // Wipes the spec's copy of the PIN characters once the key has been computed.
            spec.clearPassword();
            return Base64.encodeToString(key, Base64.NO_WRAP);
        } catch (Exception e) {
            // null, not "": set then stores no hash, and verify fails instead of matching "".
            return null;
        }
    }

    public static void grant(Context context, String id) {
        // Keyed per tool id, so a grant for one tool never opens another.
        sp(context).edit().putLong("grant_" + id, System.currentTimeMillis()).apply();
    }

    public static boolean consumeGrant(Context context, String id) {
        // 0 is the default for a missing key, so no grant and a non-positive stored time both mean
        // no pass.
        long t = sp(context).getLong("grant_" + id, 0L);
        if (t <= 0) return false;
        // The grant is removed whether or not it is still fresh, so each grant passes at most
        // once.
        sp(context).edit().remove("grant_" + id).apply();
        return System.currentTimeMillis() - t < GRANT_MS;
    }

    public static void lock(Context context, String id) {
        Set<String> ids = lockedIds(context);
        // Adding an id that is already present leaves the set unchanged.
        ids.add(id);
        setLockedIds(context, ids);
    }

    public static void unlock(Context context, String id) {
        Set<String> ids = lockedIds(context);
        ids.remove(id);
        setLockedIds(context, ids);
    }

    public static void settings(Activity activity) {
        settings(activity, null);
    }

    // done 在设完或改完之后调用
    public static void settings(Activity activity, Runnable done) {
        if (!isSet(activity)) {
            // With no PIN yet, the setup flow runs with the recovery question step and nothing to
            // return to on cancel.
            newPin(activity, done, true, null);
            return;
        }
        new AlertDialog.Builder(activity).setTitle("\u5b89\u5168\u9501")
            .setItems(new String[]{"\u4fee\u6539\u5bc6\u7801", "\u4fee\u6539\u5bc6\u4fdd", "\u5173\u95ed\u5b89\u5168\u9501", "\u53d6\u6d88"}, (dialog, which) -> {
                if (which == 0) {
                    // tooMany is null, so after three wrong PINs the flow simply stops without
                    // changing anything.
                    ask(activity, "\u4fee\u6539\u5bc6\u7801", null, () -> newPin(activity, done, false, null), null);
                } else if (which == 1) {
                    ask(activity, "\u4fee\u6539\u5bc6\u4fdd", null,
                        () -> askQuestionText(activity, done,
                            sp(activity).getString("qt", ""), "\u4fee\u6539\u5bc6\u4fdd"), null);
                } else if (which == 2) {
                    close(activity, done);
                }
            }).show();
    }

    private static void close(Activity activity, Runnable done) {
        // Turning the lock off requires the current PIN first; clear only runs from ok.
        ask(activity, "\u5173\u95ed\u5b89\u5168\u9501", null, () -> {
            clear(activity);
            Toast.makeText(activity, "\u5b89\u5168\u9501\u5df2\u5173\u95ed", Toast.LENGTH_SHORT).show();
            if (done != null) done.run();
        }, null);
    }

    // 把锁整个拆掉，包括密保和放行记录。
    public static void clear(Context context) {
        // Removes the PIN, the locked ids, the fixed-question index, and both forms of question
        // data.
        android.content.SharedPreferences.Editor e = sp(context).edit()
            .remove("salt").remove("hash").remove("ids").remove("qidx")
            .remove("qa").remove("qas").remove("qt");
        // Grant keys have per-tool names, so they are found by prefix among all stored keys.
        for (String k : new ArrayList<>(sp(context).getAll().keySet())) {
            if (k.startsWith("grant_")) e.remove(k);
        }
        e.apply();
    }

    private static boolean valid(String pin) {
        // Accepts only 4 to 8 digits: "0123" passes, while "123" and "12a4" fail.
        return pin != null && pin.matches("\\d{4,8}");
    }

    // 设新密码：输两遍，对上了才算
    private static void newPin(Activity activity, Runnable done, boolean withRecovery,
                               Runnable onBack) {
        // The hint is also used as the content description, so screen readers announce it.
        EditText in = pinInput(activity, "\u8f93\u5165\u65b0\u5bc6\u7801 4 \u5230 8 \u4f4d\u6570\u5b57");
        new AlertDialog.Builder(activity).setTitle("\u5b89\u5168\u9501").setView(in)
            .setPositiveButton("\u4e0b\u4e00\u6b65", (dialog, which) -> {
                String pin = text(in);
                if (!valid(pin)) {
                    Toast.makeText(activity, "\u5f97\u662f 4 \u5230 8 \u4f4d\u6570\u5b57", Toast.LENGTH_SHORT).show();
                    // AlertDialog buttons dismiss the dialog when tapped, so a fresh one is opened
                    // with the same arguments.
                    later(() -> newPin(activity, done, withRecovery, onBack));
                    return;
                }
                confirmPin(activity, pin, done, withRecovery, onBack);
            }).setNegativeButton("\u53d6\u6d88", (dialog, which) -> {
                if (onBack != null) onBack.run();
            }).show();
    }

    private static void confirmPin(Activity activity, String first, Runnable done,
                                   boolean withRecovery, Runnable onBack) {
        EditText in = pinInput(activity, "\u786e\u8ba4\u5bc6\u7801");
        new AlertDialog.Builder(activity).setTitle("\u518d\u8f93\u4e00\u904d").setView(in)
            .setPositiveButton("\u786e\u8ba4", (dialog, which) -> {
                // A mismatch restarts from the first entry rather than asking for the confirmation
                // again.
                if (!text(in).equals(first)) {
                    Toast.makeText(activity, "\u4e24\u904d\u4e0d\u4e00\u6837\uff0c\u91cd\u8bbe\u4e00\u904d\u5427", Toast.LENGTH_SHORT).show();
                    later(() -> newPin(activity, done, withRecovery, onBack));
                    return;
                }
                set(activity, first);
                Toast.makeText(activity, "\u5b89\u5168\u9501\u8bbe\u597d\u4e86", Toast.LENGTH_SHORT).show();
                // The PIN is already saved here, so cancelling the question step that follows
                // leaves a working lock with no recovery.
                if (withRecovery) {
                    askQuestionText(activity, done, "", "\u5bc6\u4fdd\u95ee\u9898");
                } else if (done != null) {
                    done.run();
                }
            }).setNegativeButton("\u53d6\u6d88", (dialog, which) -> {
                if (onBack != null) onBack.run();
            }).show();
    }

    // 密保答案只存加盐后的 SHA-256
    private static String hash(String s) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            // Hashes the UTF-8 bytes of whatever string the caller built, which for answers is
            // salt plus normalized answer.
            return Base64.encodeToString(md.digest(s.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    private static String saltNew() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    private static String normCode(String s) {
        // Keeps only ASCII digits: "12-34" becomes "1234" and null becomes "".
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private static String normAnswer(String s) {
        // Ignores all whitespace and letter case: " Tom Lee " and "tomlee" normalize to the same
        // "tomlee".
        return s == null ? "" : s.replaceAll("\\s+", "").toLowerCase(java.util.Locale.ROOT);
    }

    private static void saveQa(Context context, String question, String answer) {
        // Each save gets its own salt, stored under qas, so qaOk must read that exact salt back.
        String salt = saltNew();
        sp(context).edit()
            .putString("qt", question)
            .putString("qas", salt)
            .putString("qa", hash(salt + normAnswer(answer)))
            .apply();
    }

    private static boolean qaOk(Context context, String answer) {
        String salt = sp(context).getString("qas", null);
        String h = sp(context).getString("qa", null);
        // With no saved question data every answer fails.
        if (salt == null || h == null) return false;
        return hash(salt + normAnswer(answer)).equals(h);
    }

    // 设密保：先自己写一句问题，再写答案
    private static void askQuestionText(Activity activity, Runnable done,
                                        String cur, String title) {
        EditText in = new EditText(activity);
        in.setHint("问题，一句话，比如 我的小名是什么");
        in.setTextSize(18);
        in.setSingleLine(true);
        in.setTextColor(Ui.TEXT);
        in.setHintTextColor(Ui.SUB);
        in.setContentDescription("密保问题");
        // Only a non-empty current question is pre-filled; new setups pass "".
        if (cur != null && !cur.isEmpty()) in.setText(cur);
        new AlertDialog.Builder(activity).setTitle(title).setCancelable(false).setView(in)
            .setPositiveButton("下一步", (dialog, which) -> {
                String q = text(in);
                if (q.isEmpty()) {
                    Toast.makeText(activity, "问题写一句", Toast.LENGTH_SHORT).show();
                    // Reopens with the original prefill, not what was typed.
                    later(() -> askQuestionText(activity, done, cur, title));
                    return;
                }
                askAnswer(activity, q, done);
            }).setNegativeButton("取消", (dialog, which) -> {
                // Cancelling still runs done, so the caller's flow continues without a question
                // saved.
                if (done != null) done.run();
            }).show();
    }

    private static void askAnswer(Activity activity, String question, Runnable done) {
        EditText in = new EditText(activity);
        in.setHint("答案，几个字就行");
        in.setTextSize(18);
        in.setSingleLine(true);
        in.setTextColor(Ui.TEXT);
        in.setHintTextColor(Ui.SUB);
        in.setContentDescription("答案");
        // The question the user just wrote becomes the dialog title, and the answer is only saved
        // after a non-empty entry.
        new AlertDialog.Builder(activity).setTitle(question).setCancelable(false).setView(in)
            .setPositiveButton("设好了", (dialog, which) -> {
                String ans = text(in);
                if (ans.isEmpty()) {
                    Toast.makeText(activity, "答案别空着", Toast.LENGTH_SHORT).show();
                    later(() -> askAnswer(activity, question, done));
                    return;
                }
                // Question and answer are written together, so a cancel at either step leaves any
                // earlier pair intact.
                saveQa(activity, question, ans);
                Toast.makeText(activity, "密保问题留好了", Toast.LENGTH_SHORT).show();
                if (done != null) done.run();
            }).setNegativeButton("取消", (dialog, which) -> {
                if (done != null) done.run();
            }).show();
    }

    // 忘密码：留过密保就验一下答案，过了才许重设；没留过就没法验证。
    private static void recover(Activity activity, Ok ok, Runnable onBack) {
        // Presence of the answer hash decides whether recovery is possible at all.
        if (sp(activity).getString("qa", null) == null) {
            noWay(activity, onBack);
            return;
        }
        // A fresh counter per recovery attempt, separate from the PIN dialog's count.
        byAnswer(activity, ok, new int[]{0}, onBack);
    }

    private static void noWay(Activity activity, Runnable onBack) {
        new AlertDialog.Builder(activity).setTitle("没留密保问题")
            .setMessage("这锁当初没留密保问题，就没法验证了。")
            .setPositiveButton("知道了", (dialog, which) -> {
                if (onBack != null) onBack.run();
            }).show();
    }

    private static void byAnswer(Activity activity, Ok ok, int[] wrong, Runnable onBack) {
        // 问留下的那道题；没存题目就按 qidx 用旧的固定题。
        String q = sp(activity).getString("qt", "");
        if (q.isEmpty()) {
            int idx = 0;
            // An unparsable index falls back to 0; an out-of-range one, such as "7" with four
            // questions, is reset to 0 below.
            try { idx = Integer.parseInt(sp(activity).getString("qidx", "0")); }
            catch (Exception ignored) { }
            if (idx < 0 || idx >= QUESTIONS.length) idx = 0;
            q = QUESTIONS[idx];
        }
        EditText in = new EditText(activity);
        in.setHint("\u7b54\u6848");
        in.setTextSize(18);
        in.setSingleLine(true);
        in.setTextColor(Ui.TEXT);
        in.setHintTextColor(Ui.SUB);
        in.setContentDescription("答案");
        new AlertDialog.Builder(activity).setTitle(q).setCancelable(false).setView(in)
            .setPositiveButton("确定", (dialog, which) -> {
                // Answers are normalized before hashing, so spacing and case differences still
                // match.
                if (qaOk(activity, text(in))) {
                    Toast.makeText(activity, "\u7b54\u5bf9\u4e86\uff0c\u91cd\u8bbe\u4e00\u904d\u5bc6\u7801", Toast.LENGTH_SHORT).show();
                    resetPin(activity, ok, onBack);
                    return;
                }
                wrong[0]++;
                // The third wrong answer ends recovery by running onBack instead of reopening the
                // dialog.
                if (wrong[0] >= 3) {
                    Toast.makeText(activity, "\u9519\u4e09\u56de\u4e86", Toast.LENGTH_LONG).show();
                    if (onBack != null) onBack.run();
                    return;
                }
                Toast.makeText(activity, "\u4e0d\u5bf9\uff0c\u518d\u8bd5\u4e00\u56de", Toast.LENGTH_SHORT).show();
                later(() -> byAnswer(activity, ok, wrong, onBack));
            }).setNegativeButton("取消", (dialog, which) -> {
                if (onBack != null) onBack.run();
            }).show();
    }

    // 密保验过了，设个新密码，设好就算放行
    private static void resetPin(Activity activity, Ok ok, Runnable onBack) {
        // Setting the new PIN counts as passing the gate, so ok runs exactly as after a correct
        // PIN; cancel goes to onBack.
        newPin(activity, () -> ok.run(), false, onBack);
    }

    public static void ask(Activity activity, String title, String message, Ok ok, Runnable tooMany) {
        ask(activity, title, message, ok, tooMany, null);
    }

    // onBack 是点了取消之后的去处
    public static void ask(Activity activity, String title, String message, Ok ok, Runnable tooMany, Runnable onBack) {
        // The one-element array lets every reopened dialog share and bump one wrong-attempt count.
        askOnce(activity, title, message, new int[]{0}, ok, tooMany, onBack);
    }

    private static void later(Runnable r) {
        // Posts to the main looper after a 300 ms delay, so the next dialog opens on the UI thread
        // after the current one closes.
        new Handler(Looper.getMainLooper()).postDelayed(r, 300);
    }

    // 错了重来，错满三回就走 tooMany
    private static void askOnce(Activity activity, String title, String message, int[] wrong,
                                Ok ok, Runnable tooMany, Runnable onBack) {
        // A closing activity shows no dialog, which also stops retry chains posted earlier.
        if (activity.isFinishing()) return;
        EditText in = pinInput(activity, "\u8bf7\u8f93\u5165\u5bc6\u7801");
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setView(in)
            .setCancelable(false)
            .setPositiveButton("\u786e\u5b9a", (dialog, which) -> {
                String pin = text(in);
                if (verify(activity, pin)) {
                    ok.run();
                    return;
                }
                wrong[0]++;
                // Counts run 1, 2, 3 across reopened dialogs, so the third wrong PIN calls tooMany
                // and no dialog follows.
                if (wrong[0] >= 3) {
                    Toast.makeText(activity, "\u9519\u4e09\u56de\u4e86", Toast.LENGTH_LONG).show();
                    if (tooMany != null) tooMany.run();
                    return;
                }
                Toast.makeText(activity, "\u4e0d\u5bf9\uff0c\u518d\u8bd5\u4e00\u56de", Toast.LENGTH_SHORT).show();
                later(() -> askOnce(activity, title, message, wrong, ok, tooMany, onBack));
            }).setNeutralButton("\u5fd8\u8bb0\u5bc6\u7801", (dialog, which) -> recover(activity, ok, onBack))
            .setNegativeButton("\u53d6\u6d88", (dialog, which) -> {
                if (onBack != null) onBack.run();
            }).show();
    }

    // 数字密码输入框
    private static EditText pinInput(Context context, String hint) {
        EditText e = new EditText(context);
        e.setHint(hint);
        e.setTextSize(20);
        e.setSingleLine(true);
        e.setTextColor(Ui.TEXT);
        e.setHintTextColor(Ui.SUB);
        // Numeric keyboard with masked digits for PIN entry.
        e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        e.setContentDescription(hint);
        return e;
    }

    private static String text(EditText e) {
        // Trimmed so stray spaces never break PIN or answer comparisons.
        return e.getText() == null ? "" : e.getText().toString().trim();
    }

    // 按代号查中文名，查不到用默认名
    public static String featureName(String id) {
        // Linear search over the id and name pairs; the first matching id wins.
        for (String[] row : FEATURE_NAMES) {
            if (row[0].equals(id)) return row[1];
        }
        // Any id not in the table gets this default name.
        return "量子魔方";
    }

    // 进工具最前头拦一道。没上锁或刚放行过返回 true，让进；否则弹输密码的门，返回 false。
    public static boolean enter(Activity activity, String id) {
        if (!isLocked(activity, id)) return true;
        // Checked after isLocked, so only locked tools spend a grant.
        if (consumeGrant(activity, id)) return true;
        String s = featureName(id);
        Ok ok = () -> {
            grant(activity, id);
            // 放行后重建本页，重建不了就关掉
            try { activity.recreate(); } catch (Exception e) { activity.finish(); }
        };
        // Three wrong PINs and Cancel both finish the activity, so a locked tool never stays open
        // behind the dialog.
        ask(activity, s, null, ok, activity::finish, activity::finish);
        return false;
    }

    /**
     * Success callback for the PIN gate, run after a correct PIN or a completed recovery.
     */
    public interface Ok {
        void run();
    }
}
