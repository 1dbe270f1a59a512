package com.norderix.employeetracking.service

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

/**
 * The progress dialog shown while a request runs; it can't be dismissed by the user.
 */
object DialogFile {
    fun getDialog(context: Context): Dialog {
        val dialog = Dialog(context)
        dialog.setContentView(ProgressBar(context))
        dialog.setCancelable(false)
        return dialog
    }
}
