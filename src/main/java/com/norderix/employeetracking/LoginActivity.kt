/*
 * Signs an employee in. On launch it either forwards straight to MainActivity using the stored
 * role, or waits for the continue button. That button first needs READ_PHONE_STATE, which it
 * requests with code 109, and login resumes in onRequestPermissionsResult once the permission is
 * granted. checkUser validates the mobile and password fields and sends them, plus a device value,
 * through Retrofit's asynchronous enqueue. On a "200" message it stores the token, user id and
 * role via TokenPreference before opening MainActivity; the shared progress dialog is shown before
 * the request and dismissed in both callbacks.
 */
package com.norderix.employeetracking

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.norderix.employeetracking.service.DialogFile
import com.norderix.employeetracking.utils.NetworkFunction
import com.norderix.employeetracking.utils.NetworkInstance
import com.norderix.employeetracking.utils.ResponseModel
import com.norderix.employeetracking.utils.TokenPreference
import java.util.HashMap
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any click handler exists, so checkUser and its callbacks always
     * find it initialised.
     */
    private lateinit var dialog: Dialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        supportActionBar?.hide()
        dialog = DialogFile.getDialog(this)
        // The login form is wired only when the stored API value is the string "none"; any other
        // value skips the form entirely.
        if (TokenPreference.getApi(this) == "none") {
            findViewById<Button>(R.id.bt_continue).setOnClickListener {
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.READ_PHONE_STATE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    checkUser()
                } else {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.READ_PHONE_STATE), 109
                    )
                }
            }
        } else {
            val intent = Intent(this, MainActivity::class.java)
            // The extra is true only when the stored role is exactly "1".
            intent.putExtra("role", TokenPreference.getRole(this) == "1")
            startActivity(intent)
            // Finishing removes the login screen from the back stack, so Back from MainActivity
            // does not return here.
            finish()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 109) {
            // The results array can be empty when the permission request is interrupted, so its
            // size is checked before index 0 is read.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkUser()
            } else {
                Toast.makeText(
                    this,
                    "Permission required to use this application",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Returns 1 only when every check passes, otherwise 0. For example, mobile "98765" has length
     * 5 < 10 and gives 0, and password "ab" has length 2 < 3 and gives 0. Spaces are not trimmed,
     * so they count toward both lengths.
     */
    private fun checkForValidation(): Int {
        if (findViewById<EditText>(R.id.input_mobile).text.isNullOrEmpty()) {
            return 0
        } else if ("${findViewById<EditText>(R.id.input_mobile).text}".length < 10) {
            return 0
        } else if (findViewById<EditText>(R.id.input_password).text.isNullOrEmpty()) {
            return 0
        } else if ("${findViewById<EditText>(R.id.input_password).text}".length < 3) {
            return 0
        }
        return 1
    }

    private fun checkUser() {
        if (checkForValidation() == 0) {
            AlertDialog.Builder(this)
                .setTitle("Message")
                .setMessage("Please enter valid mobile and password to continue")
                .setPositiveButton("Cancel") { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
                .show()
        } else {
            dialog.show()
            val networkFunction = NetworkInstance.instance.create(NetworkFunction::class.java)
            val hashMap: HashMap<String, String> = HashMap()
            hashMap["mobileNumber"] = "${findViewById<EditText>(R.id.input_mobile).text}"
            hashMap["password"] = "${findViewById<EditText>(R.id.input_password).text}"
            // The "force" key carries whatever generateDeviceId returns for this context.
            hashMap["force"] = generateDeviceId(this)
            networkFunction.checkAuthentication(hashMap).enqueue(object : Callback<ResponseModel> {
                override fun onResponse(
                    call: Call<ResponseModel>,
                    response: Response<ResponseModel>
                ) {
                    // The dialog is dismissed before the body is inspected, so it closes whatever
                    // the outcome.
                    if (dialog.isShowing)
                        dialog.dismiss()
                    if (response.isSuccessful && response.code() == 200 && response.body() != null) {
                        val model = response.body()!!
                        // Success is signalled by the body's message being the text "200", not
                        // only by the HTTP code; any other message is shown to the user as is.
                        if (model.message == "200") {
                            TokenPreference.addData(
                                model.token,
                                model.idUser,
                                model.role,
                                "",
                                this@LoginActivity
                            )
                            val intent = Intent(this@LoginActivity, MainActivity::class.java)
                            intent.putExtra("role", model.role.equals("1"))
                            startActivity(intent)
                            finish()
                        } else {
                            Snackbar.make(
                                findViewById(android.R.id.content),
                                model.message,
                                Snackbar.LENGTH_SHORT
                            ).show()
                        }
                    }
                }

                // Any transport failure, such as no connection or an unparseable body, lands here
                // and shows the generic no_internet string.
                override fun onFailure(call: Call<ResponseModel>, t: Throwable) {
                    if (dialog.isShowing)
                        dialog.dismiss()
                    Snackbar.make(
                        findViewById(android.R.id.content), getString(
                            R.string.no_internet
                        ), Snackbar.LENGTH_SHORT
                    ).show()
                }
            })
        }
    }
}
