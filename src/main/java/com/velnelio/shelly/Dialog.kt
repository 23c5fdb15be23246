/*
 * Shows modal HUDs. showLoading opens a spinning, non-cancellable HUD and records it in a shared
 * list. dismissLoading closes every recorded HUD at once and empties the list. showError opens a
 * separate HUD that is never recorded and closes it on a timer.
 */
package com.velnelio.shelly

import android.content.Context
import android.os.Handler
import android.view.ViewGroup
import android.widget.ImageView
import com.kaopiz.kprogresshud.KProgressHUD

/**
 * Shared by every Context, each HUD stays referenced here until dismissLoading runs.
 */
private val dialogs = mutableListOf<KProgressHUD>()

fun Context.showLoading(label: String? = null) {
    val hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
        .setAnimationSpeed(2)
        .setLabel(label)
        .setDimAmount(0.5f)
        .setCancellable(false)
        .show()
    dialogs.add(hud)
}

fun dismissLoading() {
    if (dialogs.isEmpty())
        return
    dialogs.forEach {
        it.dismiss()
    }
    dialogs.clear()
}

fun Context.showError(label: String? = null) {
    // Empty custom view so only the details label is shown
    val view = ImageView(this)
    // Sizing the view to 0 by 0 hides the spinner slot, so only the text shows.
    view.layoutParams = ViewGroup.LayoutParams(0, 0)
    val hud = KProgressHUD.create(this)
        .setCustomView(view)
        .setDetailsLabel(label)
        .setAutoDismiss(true)
        .show()
    scheduleDismiss(hud)
}

private fun scheduleDismiss(dialog: KProgressHUD) {
    // Handler() binds to the calling thread's Looper, so the dismiss runs on that thread 2000 ms
    // later.
    Handler().postDelayed({ dialog.dismiss() }, 2000L)
}
