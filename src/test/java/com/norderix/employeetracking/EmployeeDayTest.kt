/*
 * Drives an employee's working day through MainActivity under Robolectric against the test
 * backend. Before each test a new account is added, signed in with this device's id and saved as
 * the session, and both location providers are turned on. The tests tap menu rows (0 starts or
 * resumes, 1 takes a break, 2 ends the day), answer the alert dialogs and poll TokenPreference
 * until the asynchronous requests have landed. One test runs MyService by itself and reads the
 * recorded points back from the playback endpoint. After each test any snackbar is waited out so
 * it can't show up in the next one.
 */
package com.norderix.employeetracking

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.tasks.Task
import com.norderix.employeetracking.TestSupport.alertMessage
import com.norderix.employeetracking.TestSupport.answer
import com.norderix.employeetracking.TestSupport.waitFor
import com.norderix.employeetracking.service.MyService
import com.norderix.employeetracking.utils.TokenPreference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EmployeeDayTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var mobile: String
    private lateinit var token: String

    @Before
    fun employee() {
        // The value is unused; it is read only for the effect of reading it, before any account
        // call below.
        TestSupport.backend
        mobile = TestSupport.newMobile()
        val id = TestSupport.addAccount(mobile, "Ravi")
        // Signing in with the id the app itself sends makes this device the signed-in one, which
        // the second-device check in refusalsAndASecondDevice depends on.
        token = TestSupport.signIn(mobile, "secret", generateDeviceId(app))
        TestSupport.saveSession(app, token, id, "1")
        // Both providers start on; refusalsAndASecondDevice turns the network one off to show a
        // day can't start.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    @After
    fun snackbarGone() = TestSupport.outlastSnackbar()

    private val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    private fun grantLocation() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    private fun open(): MainActivity {
        // A role of true opens the employee's screen; LoginTest shows that the owner is sent here
        // with false.
        val intent = Intent(app, MainActivity::class.java).putExtra("role", true)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun tapMenu(activity: MainActivity, position: Int) =
        TestSupport.tapRow(activity.findViewById(R.id.menu_list), position)

    /**
     * The bearing of 90 is what serviceSendsEachFixUntilStopped expects back as the heading.
     */
    private fun fix(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        bearing = 90f
        time = System.currentTimeMillis()
    }

    /**
     * Fetches the recorded points of one day by its punch id; !! fails the test if the call
     * returns nothing.
     */
    private fun points(punch: String) = TestSupport.call("api/playback/tracker/$punch", token)!!.asJsonArray

    @Test
    fun startBreakResumeAndEndTheDay() {
        grantLocation()
        val activity = open()
        tapMenu(activity, 0)
        assertEquals("Are you sure to start your day", alertMessage())
        answer(DialogInterface.BUTTON_POSITIVE)
        // "none" is what TokenPreference holds when no day is running, so this waits for the start
        // request to save a punch id.
        waitFor { TokenPreference.getPunchID(activity) != "none" }
        assertEquals(MyService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertNotEquals(activity.getString(R.string.time_default), activity.findViewById<TextView>(R.id.tx_tracker).text)
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Starting the day posts exactly one notification.
        assertEquals(1, shadowOf(notifications).allNotifications.size)

        tapMenu(activity, 1)
        assertEquals("Are you sure want to take a break", alertMessage())
        answer(DialogInterface.BUTTON_POSITIVE)
        waitFor { TokenPreference.getBreakID(activity) != "none" }
        // A break stops the tracking service.
        assertEquals(MyService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        // During a break, row 0 resumes the day with no confirmation to answer, clears the break
        // id and starts the service again.
        tapMenu(activity, 0)
        waitFor { TokenPreference.getBreakID(activity) == "none" }
        assertEquals(MyService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        tapMenu(activity, 2)
        answer(DialogInterface.BUTTON_POSITIVE)
        waitFor { alertMessage()?.startsWith("Work Summary") == true }
        // The whole test runs within seconds, so the summary must show 00:00:00 to 00:00:09.
        assertTrue(alertMessage()!!.matches(Regex("Work Summary : 00:00:0\\d")))
        assertEquals("none", TokenPreference.getPunchID(activity))
        assertEquals(activity.getString(R.string.time_default), activity.findViewById<TextView>(R.id.tx_tracker).text)
    }

    @Test
    fun serviceSendsEachFixUntilStopped() {
        grantLocation()
        // A call to api/listener with no body starts a day on the server; its message is the day's
        // punch id.
        val punch = TestSupport.call("api/listener", token)!!.asJsonObject["message"].asString
        // The battery level of 57 must come back from the server as the string "57".
        shadowOf(app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57)
        // startCommand runs onStartCommand directly, without starting the service through the app.
        Robolectric.buildService(MyService::class.java).create().startCommand(0, 1)
        locations.simulateLocation(fix(12.5, 77.25))
        waitFor { points(punch).size() == 1 }
        val point = points(punch)[0].asJsonObject
        assertEquals(12.5, point["lat"].asDouble, 0.0)
        assertEquals(77.25, point["lon"].asDouble, 0.0)
        assertEquals(90.0, point["heading"].asDouble, 0.0)
        assertEquals("57", point["battery"].asString)

        // After stopping, the clock moves one full 10 s interval and a new fix is simulated; the
        // real 300 ms sleep gives any request that went out time to reach the backend before the
        // count is checked.
        MyService.stopLocation()
        TestSupport.advance(10000)
        locations.simulateLocation(fix(12.6, 77.3))
        Thread.sleep(300)
        TestSupport.advance(100)
        assertEquals(1, points(punch).size())
    }

    @Test
    fun ownMapShowsTheLastLocationAndDrawsLaterFixes() {
        // With only approximate location granted, both are asked for, and a grant carries on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // With only coarse location held, opening the screen asks for permissions under request
        // code 101.
        val activity = open()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(101, request.requestCode)
        grantLocation()
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(12.5, 77.25))
        // Both results are 0, PERMISSION_GRANTED, so the screen goes on to read the last location.
        activity.onRequestPermissionsResult(101, request.requestedPermissions, intArrayOf(0, 0))
        // Advancing by Task.ANSWER_DELAY_MS lets the pending location task deliver its result
        // before the markers are checked.
        TestSupport.advance(Task.ANSWER_DELAY_MS)
        val map = activity.googleMap as GoogleMap
        assertEquals(1, map.markers.size)
        assertEquals(12.5, map.markers[0].position.latitude, 0.0)
        assertTrue(map.markers[0].icon.bitmap != null)

        // A later last location, picked up after two more delays, must become the end of the drawn
        // line.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(12.6, 77.35))
        TestSupport.advance(2 * Task.ANSWER_DELAY_MS)
        val line = map.polylines[0].points
        assertEquals(12.6, line.last().latitude, 0.0)
        assertEquals(77.35, line.last().longitude, 0.0)
        assertTrue(line.size >= 2)
    }

    @Test
    fun refusalsAndASecondDevice() {
        grantLocation()
        val activity = open()
        // A start answered Cancel leaves the day unstarted, so a break or the end is refused.
        tapMenu(activity, 0)
        answer(DialogInterface.BUTTON_NEGATIVE)
        tapMenu(activity, 1)
        assertEquals("Please start day to take a break", ShadowToast.getTextOfLatestToast())
        tapMenu(activity, 2)
        // Ending a day that never started shows no dialog at all.
        assertNull(TestSupport.alert())

        // Location off: the day can't start.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        tapMenu(activity, 0)
        assertEquals("Location is turned off please turn on to continue", alertMessage())
        answer(DialogInterface.BUTTON_NEGATIVE)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)

        // Signed in on another device since: the server refuses and the day can be started again.
        TestSupport.signIn(mobile, "secret", "another-device")
        tapMenu(activity, 0)
        answer(DialogInterface.BUTTON_POSITIVE)
        TestSupport.awaitSnackbar(activity, activity.getString(R.string.other_user))
        assertEquals("none", TokenPreference.getPunchID(activity))
        tapMenu(activity, 0)
        assertEquals("Are you sure to start your day", alertMessage())
    }

    @Test
    fun logoutClearsTheSession() {
        val activity = open()
        activity.findViewById<View>(R.id.tx_logout).performClick()
        assertEquals("Are you sure want to logout ?", alertMessage())
        answer(DialogInterface.BUTTON_POSITIVE)
        // Logging out resets the saved token to "none".
        assertEquals("none", TokenPreference.getApi(activity))
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backAsksThenGoesHome() {
        val activity = open()
        activity.onBackPressed()
        assertEquals("Are you sure want to exit ?", alertMessage())
        answer(DialogInterface.BUTTON_POSITIVE)
        // Confirming exit sends the user to the home screen instead of only finishing.
        assertTrue(shadowOf(activity).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    }
}
