/*
 * Keeps a task list and daily completion records as JSON strings under "tasks" and "done" in the
 * "daka" preferences. Dates are yyyy-MM-dd strings and are compared as strings. tasksFor picks the
 * tasks whose creation date is on or before a day. isDone, streak, rangeStats and doneCount all
 * combine tasksFor with the done map. Each instance reads "done" once and then works from that
 * cached object; saveDone replaces both the cache and the stored string.
 */
package com.elvaria.daka;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** 打卡数据：项目清单(tasks) + 每日打卡状态(done)。 */
public class Store {
    /**
     * This is the same "daka" file that holds StatNotify's enable flag.
     */
    private final SharedPreferences sp;

    public Store(Context c) {
        sp = c.getSharedPreferences("daka", Context.MODE_PRIVATE);
    }

    // ---- 任务清单（project list） ----
    private java.util.List<Task> allTasks() {
        java.util.List<Task> list = new java.util.ArrayList<>();
        // A missing key reads as an empty array. Malformed JSON or a non-object element ends
        // parsing and returns the tasks read so far.
        String raw = sp.getString("tasks", "[]");
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // 兼容老数据：没有 created 字段的，退回用 date 字段；再没有就视为最早存在的项目
                String created = o.optString("created", o.optString("date", ""));
                list.add(new Task(o.optString("id"), o.optString("title"), created));
            }
        } catch (Exception ignore) {}
        return list;
    }

    private void saveTasks(java.util.List<Task> list) {
        JSONArray arr = new JSONArray();
        for (Task t : list) {
            JSONObject o = new JSONObject();
            try { o.put("id", t.id); o.put("title", t.title); o.put("created", t.created); } catch (Exception ignore) {}
            arr.put(o);
        }
        // The whole list is rewritten each time, and apply() writes it asynchronously.
        sp.edit().putString("tasks", arr.toString()).apply();
    }

    /** 某天实际存在的项目：项目创建日(created)<=该天。老项目 created 为空视为存在。 */
    public java.util.List<Task> tasksFor(String date) {
        java.util.List<Task> out = new java.util.ArrayList<>();
        for (Task t : allTasks()) {
            // An empty or null creation date becomes "0000-00-00", which sorts before any real
            // date, so that task counts on every day. A task created on day D counts on D and
            // later.
            String c = (t.created == null || t.created.isEmpty()) ? "0000-00-00" : t.created;
            if (c.compareTo(date) <= 0) out.add(t);
        }
        return out;
    }

    public void add(String title, String date) {
        java.util.List<Task> list = allTasks();
        // The given date becomes the task's creation date, so the task counts from that day on.
        list.add(new Task(UUID.randomUUID().toString(), title, date));
        saveTasks(list);
    }

    /** 删除某项任务，以及历史打卡里该任务的记录。 */
    public void remove(String id) {
        java.util.List<Task> list = allTasks();
        java.util.List<Task> keep = new java.util.ArrayList<>();
        // Drops every task with this id. An unknown id still rewrites the list unchanged.
        for (Task t : list) if (!t.id.equals(id)) keep.add(t);
        saveTasks(keep);
        // 清理历史完成记录里该任务 id
        JSONObject map = doneMap();
        java.util.Iterator<String> keys = map.keys();
        while (keys.hasNext()) {
            String d = keys.next();
            JSONArray arr = map.optJSONArray(d);
            JSONArray next = new JSONArray();
            // A missing array is treated as empty. Every day keeps its key, possibly with an empty
            // array, rather than being deleted.
            for (int i = 0; arr != null && i < arr.length(); i++) {
                String tid = arr.optString(i);
                if (!id.equals(tid)) next.put(tid);
            }
            try { map.put(d, next); } catch (Exception ignore) {}
        }
        saveDone(map);
    }

    // ---- 每日完成记录 {date:[taskId,...]} ----
    private JSONObject cachedDone;

    private JSONObject doneMap() {
        // Once loaded, the stored string is not read again by this instance.
        if (cachedDone != null) return cachedDone;
        try { cachedDone = new JSONObject(sp.getString("done", "{}")); }
        catch (Exception e) { cachedDone = new JSONObject(); }
        return cachedDone;
    }

    private void saveDone(JSONObject o) {
        // toggle and remove pass in the same object they changed, so the cache and the stored
        // string stay the same.
        cachedDone = o;
        sp.edit().putString("done", o.toString()).apply();
    }

    public boolean isDone(String date, String taskId) {
        JSONArray arr = doneMap().optJSONArray(date);
        for (int i = 0; arr != null && i < arr.length(); i++) {
            if (taskId.equals(arr.optString(i))) return true;
        }
        return false;
    }

    public void toggle(String date, String taskId) {
        JSONObject map = doneMap();
        JSONArray old = map.optJSONArray(date);
        JSONArray next = new JSONArray();
        boolean found = false;
        // Rebuilds the day's array without taskId, so any copies are removed. If the id was absent
        // it is appended. For ["a","b"], toggling "a" gives ["b"] and toggling "c" gives
        // ["a","b","c"].
        for (int i = 0; old != null && i < old.length(); i++) {
            String tid = old.optString(i);
            if (taskId.equals(tid)) found = true;
            else next.put(tid);
        }
        if (!found) next.put(taskId);
        try { map.put(date, next); } catch (Exception ignore) {}
        saveDone(map);
    }

    /** 连续打卡天数：每天「当天任务全部完成」则streak+1，从 todayKey 往前数。 */
    public int streak(String todayKey) {
        int n = 0;
        try {
            // If todayKey cannot be parsed, the exception exits before the loop and 0 is returned.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            Calendar c = Calendar.getInstance();
            c.setTime(fmt.parse(todayKey));
            for (int i = 0; i < 400; i++) {
                String d = fmt.format(c.getTime());
                java.util.List<Task> ts = tasksFor(d);
                // A day with no existing tasks counts as not all done, so it breaks the streak.
                boolean allDone = !ts.isEmpty();
                for (Task t : ts) {
                    if (!isDone(d, t.id)) { allDone = false; break; }
                }
                // An unfinished today neither counts nor breaks. If yesterday and the day before
                // are complete, the result is 2, or 3 once today is also complete. The loop stops
                // after 400 days.
                if (allDone) n++;
                else if (i > 0) break; // 今天未完成不算断链，之前的某天未完成则断链
                c.add(Calendar.DATE, -1);
            }
        } catch (Exception ignore) {}
        return n;
    }

    /** 区间统计：返回 int[]{已打卡项数, 未打卡项数}。from/to 为 yyyy-MM-dd，闭区间。 */
    public int[] rangeStats(String from, String to) {
        int done = 0, not = 0;
        String d = from;
        int guard = 0;
        // If from is later than to, the result is {0,0}. guard caps the walk at 400 days.
        while (d.compareTo(to) <= 0 && guard++ < 400) {
            java.util.List<Task> ts = tasksFor(d);
            for (Task t : ts) { if (isDone(d, t.id)) done++; else not++; }
            // nextDate returns "9999-99-99" for an unparseable date. That sorts after any real to,
            // which ends the loop.
            d = nextDate(d);
        }
        return new int[]{done, not};
    }

    public static String nextDate(String d) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Calendar c = Calendar.getInstance();
            c.setTime(f.parse(d));
            c.add(Calendar.DATE, 1);
            return f.format(c.getTime());
        } catch (Exception e) { return "9999-99-99"; }
    }

    public int doneCount(String date) {
        int n = 0;
        // Only counts tasks that exist on that date. Leftover ids of removed tasks, or of tasks
        // created later, are ignored.
        for (Task t : tasksFor(date)) if (isDone(date, t.id)) n++;
        return n;
    }
}
