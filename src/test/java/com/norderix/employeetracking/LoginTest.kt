/*
 * Tests LoginActivity: its form rules, sign-in against the test backend, the shortcut taken with a
 * saved session, and the phone-state permission. Before each test the phone-state permission is
 * granted. tryToSignIn builds a fresh activity, fills mobile and password and taps continue, then
 * returns the activity so the caller can wait for what follows. A successful sign-in saves token
 * and user id, finishes and opens MainActivity with a role extra that tells the employee's screen
 * from the owner's.
 */
package com.norderix.employeetracking

import android.Manifest
import android.content.DialogInterface
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import com.norderix.employeetracking.TestSupport.addAccount
import com.norderix.employeetracking.TestSupport.alertMessage
import com.norderix.employeetracking.TestSupport.newMobile
import com.norderix.employeetracking.TestSupport.waitFor
import com.norderix.employeetracking.utils.TokenPreference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before
    fun grant() {
        // Read only for the effect of reading it, before any account call.
        TestSupport.backend
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_PHONE_STATE)
    }

    @After
    fun snackbarGone() = TestSupport.outlastSnackbar()

    private fun tryToSignIn(mobile: String, password: String): LoginActivity {
        // setup() runs the activity through create, start and resume; with a session already saved
        // it is finishing by the time it returns.
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.input_mobile).setText(mobile)
        activity.findViewById<EditText>(R.id.input_password).setText(password)
        activity.findViewById<android.view.View>(R.id.bt_continue).performClick()
        return activity
    }

    @Test
    fun signInSavesTheSessionAndOpensTheEmployeeMap() {
        val mobile = newMobile()
        val id = addAccount(mobile, "Asha")
        val activity = tryToSignIn(mobile, "secret")
        // The request is asynchronous; finishing marks that the sign-in went through.
        waitFor { activity.isFinishing }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // An account from addAccount opens the employee's screen, role true.
        assertTrue(next.getBooleanExtra("role", false))
        assertEquals(id, TokenPreference.getID(activity))
        assertTrue(TokenPreference.getApi(activity) != "none")
    }

    @Test
    fun signInRules() {
        // Too short a mobile, then too short a password: the form is refused without a request.
        tryToSignIn("98765", "secret")
        // A five-digit mobile is refused before any request is made.
        assertEquals("Please enter valid mobile and password to continue", alertMessage())
        TestSupport.answer(DialogInterface.BUTTON_POSITIVE)
        tryToSignIn("9876543210", "ab")
        // A two-letter password is refused the same way.
        assertEquals("Please enter valid mobile and password to continue", alertMessage())
        TestSupport.answer(DialogInterface.BUTTON_POSITIVE)

        // A wrong password shows the server's message and stays.
        val activity = tryToSignIn(TestSupport.OWNER_MOBILE, "wrong")
        TestSupport.awaitSnackbar(activity, "Invalid mobile number or password")
        assertFalse(activity.isFinishing)
        // A failed sign-in saves no token, which stays "none".
        assertEquals("none", TokenPreference.getApi(activity))

        // The owner signs in to the owner's map (role extra false).
        val owner = tryToSignIn(TestSupport.OWNER_MOBILE, TestSupport.OWNER_PASSWORD)
        waitFor { owner.isFinishing }
        assertFalse(shadowOf(owner).nextStartedActivity.getBooleanExtra("role", true))

        // A saved session goes straight on, with the saved role.
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(again.isFinishing)
        assertFalse(shadowOf(again).nextStartedActivity.getBooleanExtra("role", true))
    }

    @Test
    fun deniedPhonePermissionIsAskedForAndExplained() {
        shadowOf(RuntimeEnvironment.getApplication())
            .denyPermissions(Manifest.permission.READ_PHONE_STATE)
        val activity = tryToSignIn(TestSupport.OWNER_MOBILE, TestSupport.OWNER_PASSWORD)
        val request = shadowOf(activity).lastRequestedPermission
        // With the permission denied, tapping continue asks for it under request code 109.
        assertEquals(109, request.requestCode)
        // -1 is PERMISSION_DENIED, which leads to the explaining toast.
        activity.onRequestPermissionsResult(109, request.requestedPermissions, intArrayOf(-1))
        assertEquals("Permission required to use this application", ShadowToast.getTextOfLatestToast())
    }
}
