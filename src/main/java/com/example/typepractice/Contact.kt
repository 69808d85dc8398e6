package com.example.typepractice

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

object Contact {

    // QQ contact number.
    private const val QQ = "123456789"

    /** Open the QQ contact. Tries the QQ app's profile card deep link first;
     *  if that fails it falls back to the wpa web link, and if even that
     *  fails it shows the number in a toast. */
    fun openQq(ctx: Context) {
        val deep = "mqqapi://card/show_pslcard?src_type=internal&version=1" +
            "&uin=$QQ&card_type=person&source=qrcode"
        val openedApp = runCatching {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(deep)).apply {
                // Pinning the package makes startActivity throw when QQ is not installed, instead
                // of offering other apps, and that throw triggers the web fallback.
                setPackage("com.tencent.mobileqq")
                // Needed because ctx may not be an Activity context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
            // Reached only when startActivity did not throw.
            true
        }.getOrDefault(false)
        if (openedApp) return

        // Fall back to the wpa web page.
        val web = "https://wpa.qq.com/msgrd?v=3&uin=$QQ&site=qq&menu=yes"
        val openedWeb = runCatching {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(web)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
            true
        }.getOrDefault(false)
        if (openedWeb) return

        // As a last resort, the number is shown so the user can add the contact by hand.
        Toast.makeText(
            ctx,
            "没装 QQ，号是 $QQ",
            Toast.LENGTH_LONG
        ).show()
    }

    /** Public landing page. */
    private const val SITE = "https://typepractice.example"

    /** Open the public landing page in the system browser. */
    fun openSite(ctx: Context) {
        val opened = runCatching {
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(SITE)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
            true
        }.getOrDefault(false)
        if (!opened) {
            Toast.makeText(ctx, "打不开浏览器，网址是 typepractice.example", Toast.LENGTH_SHORT).show()
        }
    }
}
