/*
 * Permissions are granted, the fields are filled from system properties (empty when unset) and
 * continue is clicked. The looper then runs until the login screen finishes, a snackbar appears or
 * an alert shows. If an activity was started, its intent is set up as MainActivity and the run
 * waits for progress dialogs to close. Then the screen's class, any alert message and its visible
 * texts are printed.
 */
package com.norderix.employeetracking

import android.Manifest
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app (README): LoginActivity under Robolectric against the backend at -Dbackend.url,
 * signs in with -Dmobile and -Dpassword and prints the texts of the screen it reaches.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Robolectric treats permissions as denied until they are granted, so these are granted
        // before the screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.input_mobile).setText(System.getProperty("mobile", ""))
        login.findViewById<EditText>(R.id.input_password).setText(System.getProperty("password", ""))
        login.findViewById<View>(R.id.bt_continue).performClick()
        TestSupport.waitFor { login.isFinishing || TestSupport.snackbar(login) != null || TestSupport.alert() != null }
        val next = shadowOf(login).nextStartedActivity
        var screen: Activity = login
        if (next != null) {
            // The started intent is given to MainActivity, whatever component it names.
            screen = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            // Without this pause, the wait below would pass at once if no progress dialog had been
            // shown yet.
            Thread.sleep(1000)
            TestSupport.waitFor { !TestSupport.progressShowing() }
        }
        println("Screen: " + screen.javaClass.simpleName)
        TestSupport.alertMessage()?.let { println("Dialog: $it") }
        printTexts(screen.window.decorView)
    }

    private fun printTexts(view: View) {
        // A view that is not visible is skipped along with all its children. Children are visited
        // in order, so texts print in layout order, depth first.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
