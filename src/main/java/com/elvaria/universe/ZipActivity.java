/*
 * Packs picked documents into one zip, or unpacks one picked zip, and writes the results to a
 * folder under the public Documents directory. Each button opens the system document picker.
 * onActivityResult collects the returned URIs and checks all-files access through needAllFiles,
 * then runs doPack or doUnpack on a new thread. The busy flag lets only one job run at a time.
 * Both workers return a status string rather than throwing, and say shows that string in the
 * scrollable log.
 */
package com.elvaria.universe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 压缩 / 解压。两件事，都做。压完的包、拆开的文件夹，都放在「文档/量子魔方」里。
 * （这要「所有文件访问」。）
 *
 * 压：选一堆文件 → 压成一个 zip 放进量子魔方。
 * 解压：选一个 zip → 拆到量子魔方/解开-时间 里。
 */
public class ZipActivity extends Activity {
  /**
   * These request codes only tell onActivityResult which picker returned: pickFiles uses the first
   * and pickZip the second.
   */
  private static final int REQ_MULTI = 4601;
  private static final int REQ_ZIP = 4602;

  private TextView log;
  /**
   * Filled on the UI thread before doPack starts, then read by the worker thread; the next
   * multi-pick result clears it, but only once no job is running.
   */
  private final List<Uri> picked = new ArrayList<>();
  /**
   * Both writes happen on the UI thread: it is set before a worker starts and cleared inside the
   * runOnUiThread callback. A pick that arrives while a job is running is therefore refused with a
   * message.
   */
  private volatile boolean busy = false;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // When SafeLock.enter returns false, onCreate stops here and no content view is set.
    if (!SafeLock.enter(this, "zip")) return;
    Skin.load(this);

    LinearLayout root = Ui.root(this, 18);
    root.addView(Ui.topBar(this, "压缩解压", this::finish));

    Button pack = new Button(this);
    pack.setText("把文件压成一个");
    pack.setTextSize(19); pack.setAllCaps(false); pack.setTextColor(Ui.TEXT);
    pack.setBackground(Ui.round(this, Ui.CARD, 12));
    pack.setContentDescription("把文件压成一个");
    pack.setOnClickListener(x -> pickFiles());
    LinearLayout.LayoutParams packLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 56));
    packLp.topMargin = Ui.dp(this, 10); root.addView(pack, packLp);

    Button unpack = new Button(this);
    unpack.setText("把压缩包拆开");
    unpack.setTextSize(19); unpack.setAllCaps(false); unpack.setTextColor(Ui.TEXT);
    unpack.setBackground(Ui.round(this, Ui.CARD, 12));
    unpack.setContentDescription("把压缩包拆开");
    unpack.setOnClickListener(x -> pickZip());
    LinearLayout.LayoutParams unpackLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 56));
    unpackLp.topMargin = Ui.dp(this, 10); root.addView(unpack, unpackLp);

    TextView hint = Ui.label(this,
        "弄好的东西放在 文档/量子魔方 里", 15, Ui.SUB, false);
    hint.setFocusable(true);
    LinearLayout.LayoutParams lph = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lph.topMargin = Ui.dp(this, 12); root.addView(hint, lph);

    ScrollView sv = new ScrollView(this);
    log = Ui.label(this, "", 15, Ui.TEXT, false);
    log.setFocusable(true); log.setTextIsSelectable(true);
    sv.addView(log);
    LinearLayout.LayoutParams logLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
    logLp.topMargin = Ui.dp(this, 10); root.addView(sv, logLp);

    setContentView(root);
    Ui.focus(pack);
  }

  private void say(String s) {
    // The content description is set as well, so accessibility services read the same status text
    // that is shown.
    log.setText(s);
    log.setContentDescription(s);
  }

  // ── 选文件 ─────────────────────────────────────────────

  private void pickFiles() {
    try {
      Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      // Any MIME type is accepted. A non-zip picked through pickZip is only rejected later, when
      // ZipFile fails and doUnpack returns its failure message.
      i.setType("*/*");
      i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
      i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivityForResult(i, REQ_MULTI);
    } catch (Exception e) { say("这台机子挑不了文件"); }
  }

  private void pickZip() {
    try {
      Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      i.setType("*/*");
      i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivityForResult(i, REQ_ZIP);
    } catch (Exception e) { say("这台机子挑不了文件"); }
  }

  @Override protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    // A cancelled pick leaves picked and the log unchanged.
    if (res != RESULT_OK) return;
    if (req == REQ_MULTI) {
      if (busy) { say("上一个还在弄，等它完事"); return; }
      picked.clear();
      if (data != null) {
        // A multi-select result arrives as ClipData, while a single pick may arrive only through
        // getData, so both are checked.
        if (data.getClipData() != null) {
          for (int i = 0; i < data.getClipData().getItemCount(); i++)
            picked.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) {
          picked.add(data.getData());
        }
      }
      if (picked.isEmpty()) { say("一个文件都没挑"); return; }
      say("挑好 " + picked.size() + " 个，正压着");
      // Without all-files access, only the dialog appears and no job starts; the user must pick
      // again after granting it.
      if (!needAllFiles()) return;
      busy = true;
      new Thread(() -> {
        String msg;
        try { msg = doPack(); }
        catch (Exception e) { msg = "压不成：" + e.getMessage(); }
        final String m = msg;
        runOnUiThread(() -> { busy = false; say(m); });
      }).start();
    } else if (req == REQ_ZIP && data != null && data.getData() != null) {
      // Captured in a final local so the worker thread unpacks exactly this URI.
      final Uri zip = data.getData();
      if (!needAllFiles()) return;
      say("正拆着");
      if (busy) { say("上一个还在弄，等它完事"); return; }
      busy = true;
      new Thread(() -> {
        String msg;
        try { msg = doUnpack(zip); }
        catch (Exception e) { msg = "拆不成：" + e.getMessage(); }
        final String m = msg;
        runOnUiThread(() -> { busy = false; say(m); });
      }).start();
    }
  }

  // ── 共用 ────────────────────────────────────────────────

  private File outDir() {
    File docs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    File d = new File(docs, "量子魔方");
    // Created on first use. The same folder holds packed zips and every unpack subfolder.
    if (!d.exists()) d.mkdirs();
    return d;
  }

  /** 没「所有文件访问」就弹窗指去设置打开，返回 false。 */
  private boolean needAllFiles() {
    if (BackupAll.hasAll(this)) return true;
    new AlertDialog.Builder(this)
        .setMessage("要往「文档/量子魔方」里写东西，得先给「所有文件访问」这个权限")
        .setPositiveButton("去打开", (d, w) -> {
          try {
            // If launching the settings screen throws, the exception is swallowed and the dialog
            // simply closes.
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + getPackageName())));
          } catch (Exception e) {}
        })
        .setNegativeButton("算了", null).show();
    return false;
  }

  // ── 压 ─────────────────────────────────────────────────

  /** 把选中的文件逐个写进一个 zip。逐文件流式，不整份读进内存。 */
  private String doPack() {
    try {
      // The stamp has minute resolution; the unpack folder name uses seconds instead.
      String stamp = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.CHINA).format(new Date());
      File out = new File(outDir(), "打包-" + stamp + ".zip");
      // A second pack in the same minute gets 打包-…(1).zip rather than replacing the first.
      for (int k = 1; out.exists(); k++) out = new File(outDir(), "打包-" + stamp + "(" + k + ").zip");
      try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out))) {
        HashSet<String> used = new HashSet<>();
        for (Uri u : picked) {
          String name = nameOf(u);
          if (name == null || name.isEmpty()) name = "文件";
          // 同名的排开，别互相覆盖。
          String base = name, ext = "";
          // dot > 0 keeps a name such as ".profile" whole as its base. For example, picking
          // "a.txt" three times yields the entries a.txt, a(1).txt and a(2).txt.
          int dot = name.lastIndexOf('.');
          if (dot > 0) { base = name.substring(0, dot); ext = name.substring(dot); }
          int k = 1;
          while (used.contains(name)) name = base + "(" + (k++) + ")" + ext;
          used.add(name);

          // A null stream skips this document, but its name stays in used.
          InputStream in = getContentResolver().openInputStream(u);
          if (in == null) continue;
          // Each document is streamed into its entry through an 8 KB buffer, so memory use does
          // not grow with file size.
          try {
            zos.putNextEntry(new ZipEntry(name));
            byte[] buf = new byte[8192]; int len;
            while ((len = in.read(buf)) > 0) zos.write(buf, 0, len);
            zos.closeEntry();
          } finally { in.close(); }
        }
      }
      // The reported count is picked.size(), the number of documents chosen.
      return "压好了，共 " + picked.size() + " 个，放在 " + out.getAbsolutePath();
    } catch (Exception e) {
      // Errors become a message here, so the catch around doPack in onActivityResult rarely sees
      // one.
      return "压缩失败：" + e.getMessage();
    }
  }

  // ── 拆 ─────────────────────────────────────────────────

  /** 把 zip 拆到「文档/量子魔方/解开-时间」。防 zip-slip（路径不能跑出目标目录）。 */
  private String doUnpack(Uri zipUri) {
    File src = null;
    try {
      // Access is checked again because the worker runs after the dialog check.
      if (!BackupAll.hasAll(this)) return "先给了「所有文件访问」再拆";

      // 先拷进缓存目录，再用 ZipFile 读。
      src = new File(getCacheDir(), "unpack-src.zip");
      InputStream in = getContentResolver().openInputStream(zipUri);
      if (in == null) { src.delete(); return "这个文件读不出来"; }
      try (OutputStream out = new FileOutputStream(src)) {
        byte[] b = new byte[8192]; int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
      } finally { try { in.close(); } catch (Exception e) {} }

      String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(new Date());
      File dir = new File(outDir(), "解开-" + stamp);
      if (!dir.exists() && !dir.mkdirs()) { src.delete(); return "建不了文件夹"; }
      // The charset is chosen from the cached copy before any entry is extracted.
      Charset cs = pickCharset(src);
      String base = dir.getCanonicalPath();
      int n = 0;
      long total = 0;
      // 按 pickCharset 猜出的编码读条目名。
      try (ZipFile zf = new ZipFile(src, cs)) {
        Enumeration<? extends ZipEntry> es = zf.entries();
        while (es.hasMoreElements()) {
          ZipEntry e = es.nextElement();
          String entry = e.getName() == null ? "" : e.getName();
          // Empty names, and any name containing "..", are skipped entirely; this includes
          // harmless names like "a..b.txt".
          if (entry.isEmpty() || entry.contains("..")) continue; // zip-slip
          File file = new File(dir, entry);
          // The canonical path of the target must lie strictly below the canonical output folder.
          // A name that resolves to the folder itself, or to anywhere outside it, is skipped.
          if (!file.getCanonicalPath().startsWith(base + File.separator)) continue;
          // For a directory entry only the parent is created. Folders for files are made on the
          // next line, just before writing.
          if (e.isDirectory()) { if (file.getParentFile() != null) file.getParentFile().mkdirs(); continue; }
          if (file.getParentFile() != null) file.getParentFile().mkdirs();
          // The output folder is new, so a clash here comes from duplicate entry names inside the
          // archive.
          if (file.exists()) file = unique(file);
          InputStream is = zf.getInputStream(e);
          try (OutputStream os = new FileOutputStream(file)) {
            byte[] buf = new byte[8192]; int len;
            while ((len = is.read(buf)) > 0) {
              // total counts uncompressed bytes across all entries. Past 3221225472 (3 × 1024 ×
              // 1024 × 1024) the thrown exception is caught below, and files already written stay
              // on disk.
              total += len;
              if (total > 3221225472L) throw new IllegalStateException("包太大了，解到 3G 停了");
              os.write(buf, 0, len);
            }
          } finally { try { is.close(); } catch (Exception e2) {} }
          // n counts only extracted files; skipped entries and directory entries are not included.
          n++;
        }
      }
      src.delete();
      return "拆出 " + n + " 个文件，放在 " + dir.getAbsolutePath();
    } catch (Exception e) {
      return "拆包失败：" + e.getMessage();
    } finally {
      // 成败都删掉缓存里的副本。
      if (src != null) try { src.delete(); } catch (Exception ignored) {}
    }
  }

  /** 看前 200 个条目名里有没有替换字：有就当 GBK，否则 UTF-8。 */
  private Charset pickCharset(File f) {
    // If opening or enumerating throws, the catch falls through to UTF-8.
    try (ZipFile zf = new ZipFile(f)) {
      Enumeration<? extends ZipEntry> es = zf.entries();
      int k = 0;
      // k++ < 200 stops the scan after 200 names, which keeps large archives quick to inspect.
      while (es.hasMoreElements() && k++ < 200) {
        String n = es.nextElement().getName();
        // U+FFFD is the Unicode replacement character. A single such name among the scanned ones
        // is enough to choose GBK.
        if (n != null && n.indexOf(0xFFFD) >= 0) return Charset.forName("GBK");
      }
    } catch (Exception ignored) {}
    return StandardCharsets.UTF_8;
  }

  /**
   * Uses the document's display name when DocumentFile gives one. Otherwise it takes the text
   * after the last '/' of the last path segment; for example, "primary:Download/a.txt" gives
   * "a.txt".
   */
  private String nameOf(Uri u) {
    try {
      DocumentFile d = DocumentFile.fromSingleUri(this, u);
      if (d != null && d.getName() != null) return d.getName();
    } catch (Exception ignored) {}
    String p = u.getLastPathSegment();
    return p == null ? "文件" : p.substring(p.lastIndexOf('/') + 1);
  }

  /**
   * Tries base(1)ext through base(499)ext and returns the first that does not exist, so an
   * existing "r.txt" becomes "r(1).txt". If all 499 are taken, the current time in milliseconds is
   * used as the suffix.
   */
  private static File unique(File f) {
    String n = f.getName(), base = n, ext = "";
    int dot = n.lastIndexOf('.');
    if (dot > 0) { base = n.substring(0, dot); ext = n.substring(dot); }
    File parent = f.getParentFile();
    if (parent == null) return f; // 顶级文件没爹，没处去重，原样返回
    for (int k = 1; k < 500; k++) {
      File c = new File(parent, base + "(" + k + ")" + ext);
      if (!c.exists()) return c;
    }
    return new File(parent, base + "(" + System.currentTimeMillis() + ")" + ext);
  }
}
