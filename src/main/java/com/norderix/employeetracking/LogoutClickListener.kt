/*
 * Asks the user to confirm logging out. Yes dismisses the dialog, clears the stored session
 * through TokenPreference, opens the login screen and finishes this activity. Cancel only closes
 * the dialog.
 */
package com.norderix.employeetracking

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.norderix.employeetracking.utils.TokenPreference

internal class LogoutClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        AlertDialog.Builder(activity)
            .setTitle("Message")
            .setMessage("Are you sure want to logout ?")
            .setPositiveButton(
                "Yes"
            ) { dialog, _ ->
                dialog.dismiss()
                TokenPreference.logout(activity)
                val intent = Intent(activity, LoginActivity::class.java)
                activity.startActivity(intent)
                // Finishing the main activity keeps Back on the login screen from returning to it.
                activity.finish()
            }
            .setNeutralButton(
                "Cancel"
            ) { dialog, _ ->
                dialog.dismiss()
            }
            .create().show()
    }
}
