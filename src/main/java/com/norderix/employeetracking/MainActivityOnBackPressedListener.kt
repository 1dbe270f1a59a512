/*
 * A stateless dialog button handler that only dismisses the dialog it serves.
 */
package com.norderix.employeetracking

import android.content.DialogInterface

internal object MainActivityOnBackPressedListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
