/*
 * Robolectric tests of SearchActivity that work against the one backend TestSupport starts for the
 * whole run. Before each test an owner session is saved, and after each the clock runs past any
 * snackbar, so that a snackbar queued by one test does not hold back the next. The open helper
 * builds the screen, with or without the report extra, and idles the main looper until the list
 * has an adapter. The tests cover three things: filtering and marking employees, downloading a
 * report, and the checks made before a download.
 */
package com.norderix.employeetracking

import android.Manifest
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norderix.employeetracking.TestSupport.call
import com.norderix.employeetracking.TestSupport.rowView
import com.norderix.employeetracking.TestSupport.tapRow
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun owner() = TestSupport.ownerSession(app)

    @After
    fun snackbarGone() = TestSupport.outlastSnackbar()

    /**
     * The "report" extra puts the screen in the mode the report tests need, where a report card
     * appears for a selected row. Waiting for the adapter means later row lookups do not meet an
     * unset list.
     */
    private fun open(report: Boolean): SearchActivity {
        val intent = Intent(app, SearchActivity::class.java)
        if (report) intent.putExtra("report", "employee")
        val activity = Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
        waitFor { activity.findViewById<RecyclerView>(R.id.search_items).adapter != null }
        return activity
    }

    /**
     * The second of clock time lets the row's label update after a tap before the row is laid out
     * and its label is read.
     */
    private fun callText(list: RecyclerView, position: Int): String {
        TestSupport.advance(1000)
        return rowView(list, position).findViewById<TextView>(R.id.tx_call).text.toString()
    }

    @Test
    fun findAnEmployeeByNameMarkAndCall() {
        val mobile = TestSupport.newMobile()
        TestSupport.addAccount(mobile, "Findme $mobile")
        TestSupport.addAccount(TestSupport.newMobile(), "Findme too $mobile")
        val activity = open(report = true)
        val list = activity.findViewById<RecyclerView>(R.id.search_items)
        activity.findViewById<EditText>(R.id.search_text).setText("FINDME")
        // This is "at least" two because the backend lives for the whole run and keeps every
        // account added earlier. The upper-case query still matches both names, which start
        // "Findme".
        assertTrue(list.adapter!!.itemCount >= 2)
        // The whole second name, with its unique mobile and different case, narrows the list to
        // exactly that one row.
        activity.findViewById<EditText>(R.id.search_text).setText("findme TOO $mobile")
        assertEquals(1, list.adapter!!.itemCount)
        activity.findViewById<EditText>(R.id.search_text).setText("findme")

        // Tapping row 0 marks it. Tapping row 1 afterwards moves the mark, so row 0's label falls
        // back to the make-call text.
        tapRow(list, 0)
        assertEquals("Selected Employee", callText(list, 0))
        tapRow(list, 1)
        assertEquals(activity.getString(R.string.make_call), callText(list, 0))
        // On a row that is not marked, the label starts an ACTION_DIAL with a tel: URI.
        rowView(list, 0).findViewById<View>(R.id.tx_call).performClick()
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertTrue(dial.data.toString().startsWith("tel:"))

        // A tap in the shorter list of a later search marks that row alone.
        activity.findViewById<EditText>(R.id.search_text).setText("findme TOO $mobile")
        tapRow(list, 0)
        assertEquals("Selected Employee", callText(list, 0))
        assertEquals(1, SearchActivity.employeeList.count { it.isSelected })
        // Its label dials nothing.
        rowView(list, 0).findViewById<View>(R.id.tx_call).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * The date picker is taken as the newest dialog shown after the button click. The 10 ms
     * advance lets the work posted by its positive button run before the next step.
     */
    private fun pickDate(activity: SearchActivity, button: Int, day: Calendar) {
        activity.findViewById<View>(button).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DAY_OF_MONTH])
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.advance(10)
    }

    @Test
    fun reportIsSavedAndNotified() {
        // Granting the permission up front lets the download go past the permission request that
        // reportChecks expects.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val mobile = TestSupport.newMobile()
        val id = TestSupport.addAccount(mobile, "Reported")
        val token = TestSupport.signIn(mobile, "secret")
        // The employee's own token starts a day on the backend and then posts one point. The
        // report's rows are built from those points, laid out as time,lat,lon,heading,battery.
        call("api/listener", token)
        call("api/listener", token, mapOf("lat" to "11.5", "lon" to "76.5", "heading" to "0", "battery" to "64"))
        val activity = open(report = true)
        // The account is found by its id, because accounts added by other tests also fill the
        // list.
        tapRow(activity.findViewById(R.id.search_items), SearchActivity.employeeList.indexOfFirst { it.idUser == id })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.report_card).visibility)
        val today = Calendar.getInstance()
        // The backend keeps a day when its start date, as yyyy-MM-dd, lies between the start and
        // end dates inclusive. So choosing today for both dates keeps the day started above.
        pickDate(activity, R.id.bt_start, today)
        pickDate(activity, R.id.bt_end, today)
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()),
            activity.findViewById<TextView>(R.id.bt_end).text.toString())

        activity.findViewById<View>(R.id.bt_download).performClick()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification is taken as the sign that the file has been written before it is read.
        waitFor { shadowOf(manager).allNotifications.isNotEmpty() }
        val lines = File(Environment.getExternalStorageDirectory(), "report.csv").readLines()
        assertEquals("time,lat,lon,heading,battery", lines[0])
        // The first column is the time the point was saved, which changes from run to run, so only
        // the fixed tail is compared.
        assertTrue(lines[1].endsWith(",11.5,76.5,0,64"))
    }

    @Test
    fun reportChecks() {
        TestSupport.addAccount(TestSupport.newMobile(), "Checked")
        val activity = open(report = true)
        activity.findViewById<View>(R.id.bt_download).performClick()
        // With the permission not yet granted, a download asks for it with request code 1112
        // instead of checking the inputs.
        assertEquals(1112, shadowOf(activity).lastRequestedPermission.requestCode)

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val messages = mutableListOf<String?>()
        // Each step supplies one more input before a download: none, then an employee, then a
        // start day. The snackbar each time names the next missing input, in the order employee,
        // start day, end day.
        val steps = listOf<() -> Unit>(
            {}, { tapRow(activity.findViewById(R.id.search_items), 0) },
            { pickDate(activity, R.id.bt_start, Calendar.getInstance()) })
        for (step in steps) {
            step()
            activity.findViewById<View>(R.id.bt_download).performClick()
            TestSupport.advance(10)
            messages.add(TestSupport.snackbar(activity))
            // Running the clock past the snackbar keeps the next message from being queued behind
            // it and read too late.
            TestSupport.outlastSnackbar()
        }
        assertEquals(listOf("Select an employee from list to continue", "Please select a start day",
            "Please select a end day"), messages)
    }
}
