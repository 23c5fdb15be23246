/*
 * Dialog button handler that only closes the dialog it belongs to.
 */
package com.velnelio.shelly.touristmode

import android.content.DialogInterface

internal object EmptyResponseDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.dismiss()
}
