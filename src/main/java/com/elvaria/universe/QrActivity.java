/*
 * Screen that turns typed text into a 720×720 QR code bitmap and saves it as a PNG through
 * MediaStore. onCreate goes on only if SafeLock.enter lets it, then builds the input, a
 * generate/save button row and a scrolling image area. build() encodes the trimmed text and keeps
 * the bitmap in current, which saveToAlbum() later writes. Below API 29, saving first asks for
 * storage permission, and onRequestPermissionsResult resumes the save when pendingAlbum shows the
 * request came from there.
 */
package com.elvaria.universe;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 二维码生成：输文字或网址 → 点"生成"出码 → 一键存相册。
 *
 * 码用 ZXing 的 QRCodeWriter 编码，自己画成 Bitmap。
 */
public class QrActivity extends Activity {

    private EditText textIn;
    private ImageView image;
    /**
     * Stays null until the first successful build(); a failed encode leaves the previous bitmap in
     * place.
     */
    private Bitmap current;          // 当前那张码，给"存相册"用
    private boolean pendingAlbum = false;  // 权限弹窗回来后接着干

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // 没过锁就不往下走
        if (!SafeLock.enter(this, "qr")) return;
        // Reached only when SafeLock.enter allowed entry; the early return above leaves textIn and
        // image null and sets no content view.
        Skin.load(this);

        LinearLayout root = Ui.root(this, 18);
        root.addView(Ui.topBar(this, "二维码生成", () -> finish()));

        textIn = new EditText(this);
        textIn.setHint("网址或一段字");
        textIn.setTextSize(18);
        textIn.setMinLines(2);
        textIn.setTextColor(Ui.TEXT); textIn.setHintTextColor(Ui.SUB);
        textIn.setContentDescription("网址或一段字");
        textIn.setBackground(Ui.round(this, Ui.CARD, 12));
        textIn.setPadding(Ui.dp(this, 14), Ui.dp(this, 10),
                Ui.dp(this, 14), Ui.dp(this, 10));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height taken from the content.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, -2);
        tlp.topMargin = Ui.dp(this, 10);
        root.addView(textIn, tlp);

        // 主操作行：生成 + 存相册
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2);
        blp.topMargin = Ui.dp(this, 10);
        Button make = new Button(this);
        make.setText("生成"); make.setTextSize(18); make.setAllCaps(false);
        make.setTextColor(Ui.TEXT);
        make.setBackground(Ui.round(this, Ui.CARD, 12));
        make.setContentDescription("生成");
        make.setOnClickListener(v -> build());
        // Width 0 with weight 1 on both buttons splits the row evenly between them, each 52 dp
        // tall.
        bar.addView(make, new LinearLayout.LayoutParams(0, Ui.dp(this, 52), 1));
        Button save = new Button(this);
        save.setText("存到相册"); save.setTextSize(18); save.setAllCaps(false);
        save.setTextColor(Ui.TEXT);
        save.setBackground(Ui.round(this, Ui.CARD, 12));
        save.setContentDescription("存到相册");
        save.setOnClickListener(v -> saveToAlbum());
        LinearLayout.LayoutParams slp =
                new LinearLayout.LayoutParams(0, Ui.dp(this, 52), 1);
        slp.leftMargin = Ui.dp(this, 10);
        bar.addView(save, slp);
        root.addView(bar, blp);

        // 码展示区
        ScrollView sv = new ScrollView(this);
        image = new ImageView(this);
        image.setAdjustViewBounds(true);
        image.setContentDescription("二维码");
        // 让读屏能把焦点停在码上
        image.setFocusable(true);
        sv.addView(image, new FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 gives the scroll area all vertical space left after the top bar,
        // input and button row.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        setContentView(root);
        // Keeps the soft keyboard closed on entry even though focus is moved to the input on the
        // next line.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Ui.focus(textIn);
    }

    /** 生成 720px 的二维码。 */
    private void build() {
        // Trimming means input of only spaces counts as empty and stops here with a prompt.
        String text = textIn.getText() == null ? "" : textIn.getText().toString().trim();
        if (text.isEmpty()) { Toast.makeText(this, "先写点东西", Toast.LENGTH_SHORT).show(); return; }
        try {
            // The same value is used for width and height, so the matrix and the bitmap are both
            // 720×720.
            int size = 720;
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // UTF-8 明确指定
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 2);  // 白边留窄一些
            BitMatrix matrix = new QRCodeWriter()
                    .encode(text, BarcodeFormat.QR_CODE, size, size, hints);
            // 逐像素画成 Bitmap（黑白两色）
            int[] px = new int[size * size];
            for (int y = 0; y < size; y++) {
                int row = y * size;
                for (int x = 0; x < size; x++)
                    px[row + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
            // Replacing current here means a later save writes this newest code.
            current = Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888);
            image.setImageBitmap(current);
            Toast.makeText(this, "生成好了", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // 文字过长超出二维码容量会抛 WriterException
            Toast.makeText(this, "这段字太长或者有问题，生成不了", Toast.LENGTH_SHORT).show();
        }
    }

    // ---------- 存相册 ----------

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // 9001 matches the request code passed in saveToAlbum, and pendingAlbum ensures only a
        // request started there resumes a save.
        if (code == 9001 && pendingAlbum) {
            pendingAlbum = false;
            // The retry passes the permission check this time; an empty result array, as for a
            // cancelled request, counts as a refusal.
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) saveToAlbum();
            else Toast.makeText(this, "没给存相册的权限，存不了", Toast.LENGTH_SHORT).show();
        }
    }

    private void saveToAlbum() {
        // Android 9 及以下写共享相册要 WRITE_EXTERNAL_STORAGE 运行时授权；10 及以上走 MediaStore 不用
        if (Build.VERSION.SDK_INT < 29 && checkSelfPermission(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Marks that the permission dialog was opened for a save, so the result callback knows
            // to call saveToAlbum again.
            pendingAlbum = true;
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9001);
            return;
        }
        if (current == null) { Toast.makeText(this, "先生成一张", Toast.LENGTH_SHORT).show(); return; }
        // The display name carries the current local time down to the second.
        String name = "二维码-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(new Date()) + ".png";
        Uri uri = null;
        try {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // RELATIVE_PATH exists only from API 29, so older versions leave the location to
            // MediaStore's default for images.
            if (Build.VERSION.SDK_INT >= 29)
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/量子魔方");
            // Insert creates the gallery entry first; the PNG bytes are written into it
            // afterwards.
            uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) { Toast.makeText(this, "存不进去", Toast.LENGTH_SHORT).show(); return; }
            boolean ok;
            // try-with-resources closes the stream before ok is checked; a null stream or a false
            // compress result both leave ok false.
            try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                // PNG is lossless, so the quality argument 100 does not change the output.
                ok = os != null && current.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            if (!ok) throw new IllegalStateException("写不进去");
            String t = "存到相册了，在 Pictures/量子魔方 里";
            Toast.makeText(this, t, Toast.LENGTH_LONG).show();
            // Speaks the same text so screen reader users hear where the file went.
            getWindow().getDecorView().announceForAccessibility(t);
        } catch (Exception e) {
            // Removing the inserted entry after any failure keeps an empty or partial image out of
            // the gallery; a failed delete is ignored.
            if (uri != null) try { getContentResolver().delete(uri, null, null); } catch (Exception ig) {}
            Toast.makeText(this, "存不进去，可能没给相册权限", Toast.LENGTH_SHORT).show();
        }
    }
}
