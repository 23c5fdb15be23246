/*
 * Dialog button handler that stores false under the first-access key, so the intro dialog stops
 * appearing, then closes the dialog.
 */
package com.velnelio.shelly.touristmode

import android.content.DialogInterface
import android.content.SharedPreferences
import com.velnelio.shelly.SHARED_TOURIST_FIRST_ACCESS

internal class FirstAccessDismissListener(private val prefs: SharedPreferences) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        prefs.edit().putBoolean(SHARED_TOURIST_FIRST_ACCESS, false).apply()
        dialog.dismiss()
    }
}
