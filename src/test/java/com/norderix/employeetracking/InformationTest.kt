/*
 * Tests the Information screen that adds, edits and deletes accounts, signed in as the owner. The
 * screen is opened with an extra whose key, "add" or "edit", picks the mode. Each test works the
 * form through its fields, radio buttons and button, then checks the result twice: on screen
 * (snackbar, list row, form contents) and on the server, by finding the account with the same
 * mobile number in the owner's api/employee list. Snackbars are waited out between checks and
 * after each test so an old message is never read as a new one.
 */
package com.norderix.employeetracking

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.norderix.employeetracking.TestSupport.call
import com.norderix.employeetracking.TestSupport.ownerToken
import com.norderix.employeetracking.TestSupport.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InformationTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun owner() = TestSupport.ownerSession(app)

    @After
    fun snackbarGone() = TestSupport.outlastSnackbar()

    /**
     * The key of the extra picks the mode; OwnerMapTest checks that the owner menu opens this
     * screen with these same two keys.
     */
    private fun open(mode: String): Information =
        Robolectric.buildActivity(Information::class.java, Intent(app, Information::class.java).putExtra(mode, "employee"))
            .setup().get()

    private fun fill(activity: Information, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }

    /**
     * Returns null when no account has this mobile number, which the delete and form tests rely
     * on.
     */
    private fun account(mobile: String): JsonObject? =
        call("api/employee", ownerToken())!!.asJsonArray.map { it.asJsonObject }.firstOrNull { it["mobileNumber"].asString == mobile }

    @Test
    fun addAnOwner() {
        val activity = open("add")
        val mobile = TestSupport.newMobile()
        fill(activity, R.id.input_name to "Q", R.id.input_phone to mobile, R.id.input_pass to "pw1", R.id.input_password to "pw1")
        // Choosing radio_own makes the account an owner, stored with idRole "2".
        activity.findViewById<RadioButton>(R.id.radio_own).isChecked = true
        activity.findViewById<Button>(R.id.bt_add_emp).performClick()
        TestSupport.awaitSnackbar(activity, "Employee added")
        val list = activity.findViewById<RecyclerView>(R.id.emp_list)
        // The list is filled by an asynchronous load after the add, so the test waits for its
        // adapter.
        waitFor { list.adapter != null }
        assertEquals("2", account(mobile)!!["idRole"].asString)
        // A one-letter name shows as its own initial.
        val position = call("api/employee", ownerToken())!!.asJsonArray.indexOfFirst { it.asJsonObject["mobileNumber"].asString == mobile }
        assertEquals("Q", TestSupport.rowView(list, position).findViewById<TextView>(R.id.tx_one).text.toString())
        // Signing in with the chosen password checks that it was saved.
        TestSupport.signIn(mobile, "pw1")
    }

    @Test
    fun editThenDeleteAnEmployee() {
        val mobile = TestSupport.newMobile()
        TestSupport.addAccount(mobile, "Old Name", password = "keep")
        val activity = open("edit")
        val list = activity.findViewById<RecyclerView>(R.id.emp_list)
        waitFor { list.adapter != null }
        val position = call("api/employee", ownerToken())!!.asJsonArray.indexOfFirst { it.asJsonObject["mobileNumber"].asString == mobile }
        TestSupport.tapRow(list, position)
        // Tapping a row loads that account into the form and turns the button into Update.
        assertEquals("Old Name", activity.findViewById<EditText>(R.id.input_name).text.toString())
        assertTrue(activity.findViewById<RadioButton>(R.id.radio_emp).isChecked)
        assertEquals("Update", activity.findViewById<Button>(R.id.bt_add_emp).text.toString())

        // Two different passwords are refused on an update too.
        fill(activity, R.id.input_pass to "new1", R.id.input_password to "new2")
        activity.findViewById<Button>(R.id.bt_add_emp).performClick()
        // The short advance lets the snackbar appear before its text is read.
        TestSupport.advance(10)
        assertEquals("Both password do not match", TestSupport.snackbar(activity))
        TestSupport.outlastSnackbar()
        // Leaving both passwords empty on an update keeps the old one, as the sign-in with "keep"
        // below proves.
        fill(activity, R.id.input_name to "New Name", R.id.input_pass to "", R.id.input_password to "")
        activity.findViewById<Button>(R.id.bt_add_emp).performClick()
        TestSupport.awaitSnackbar(activity, "Employee updated")
        assertEquals("New Name", account(mobile)!!["fullName"].asString)
        TestSupport.signIn(mobile, "keep")
        TestSupport.outlastSnackbar()

        activity.findViewById<View>(R.id.tx_delete_emp).performClick()
        assertEquals("Are you sure to delete ?", TestSupport.alertMessage())
        TestSupport.answer(DialogInterface.BUTTON_POSITIVE)
        TestSupport.awaitSnackbar(activity, "Employee deleted")
        assertNull(account(mobile))
    }

    @Test
    fun formChecksInTheirOrder() {
        val activity = open("add")
        // Each case fills the form only up to the check that should fail, so the messages, read
        // one after another, show the order in which the checks run.
        val expected = listOf(
            arrayOf("", "", "", "") to "Full Name field is required",
            arrayOf("Anu", "", "", "") to "Contact field is required",
            arrayOf("Anu", "9123456789", "", "") to "Password cannot be empty",
            arrayOf("Anu", "9123456789", "pw", "") to "Both password are required",
            arrayOf("Anu", "9123456789", "pw", "other") to "Both password do not match")
        for ((values, message) in expected) {
            fill(activity, R.id.input_name to values[0], R.id.input_phone to values[1],
                R.id.input_pass to values[2], R.id.input_password to values[3])
            activity.findViewById<Button>(R.id.bt_add_emp).performClick()
            TestSupport.advance(10)
            assertEquals(message, TestSupport.snackbar(activity))
            TestSupport.outlastSnackbar()
        }
        // None of the refused forms reached the server.
        assertNull(account("9123456789"))
    }

    @Test
    fun noEmployeesClosesTheScreen() {
        val owner = ownerToken()
        // Deletes every account the owner can list, so the edit screen has nothing to show.
        call("api/employee", owner)!!.asJsonArray.forEach {
            call("api/employee/" + it.asJsonObject["idUser"].asString, owner, method = "DELETE")
        }
        val activity = open("edit")
        waitFor { TestSupport.alertMessage() != null }
        assertEquals("No Employee found", TestSupport.alertMessage())
        TestSupport.answer(DialogInterface.BUTTON_POSITIVE)
        // Confirming "No Employee found" finishes the screen.
        assertTrue(activity.isFinishing)
    }
}
