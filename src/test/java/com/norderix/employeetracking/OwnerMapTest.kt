/*
 * Tests the owner's MainActivity, opened with role false: its menu, the live map of running days,
 * clustering, and playback of finished days. Helpers build employees on the backend: startedDay
 * signs in, starts a day through api/listener and posts points, and finishedDay then ends that
 * day. pick goes through SearchActivity from menu row 3 and returns a function that hands its
 * result to the map, so a test can pick two playbacks before either begins. Markers, lines and the
 * camera are read from googleMap and mClusterManager after the looper clock has been advanced.
 */
package com.norderix.employeetracking

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.Marker
import com.norderix.employeetracking.utils.LogAdapter
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.norderix.employeetracking.TestSupport.answer
import com.norderix.employeetracking.TestSupport.call
import com.norderix.employeetracking.TestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class OwnerMapTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun owner() = TestSupport.ownerSession(app)

    private fun open(): MainActivity {
        val intent = Intent(app, MainActivity::class.java).putExtra("role", false)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The first loads show the progress dialog; once it is gone the map holds its data.
        waitFor { !TestSupport.progressShowing() }
        return activity
    }

    /** Signs the employee in, starts a day and sends the given points; returns the token and the day's id. */
    private fun startedDay(mobile: String, vararg points: Pair<Double, Double>): Pair<String, String> {
        val token = TestSupport.signIn(mobile, "secret")
        val punch = call("api/listener", token)!!.asJsonObject["message"].asString
        // Battery drops by one per point, 80, 79, 78, so with three points the last one carries
        // 78.
        points.forEachIndexed { i, (lat, lon) -> send(token, lat, lon, 80 - i) }
        return token to punch
    }

    /** A new employee signed in, with a day started and the given points sent. */
    private fun employeeAt(name: String, vararg points: Pair<Double, Double>): Pair<String, String> {
        val mobile = TestSupport.newMobile()
        TestSupport.addAccount(mobile, name)
        return startedDay(mobile, *points)
    }

    private fun send(token: String, lat: Double, lon: Double, battery: Int) {
        // Every value goes as a string, with heading always 0.
        call("api/listener", token, mapOf("lat" to "$lat", "lon" to "$lon", "heading" to "0", "battery" to "$battery"))
    }

    /**
     * Markers are matched by latitude within 1e-6 degrees, as the values pass through strings and
     * doubles.
     */
    private fun markerAt(activity: MainActivity, lat: Double): Marker? =
        activity.mClusterManager.markerCollection.markers.firstOrNull { Math.abs(it.position.latitude - lat) < 1e-6 }

    @Test
    fun ownerMenuOpensEachScreen() {
        val activity = open()
        val sheet = BottomSheetBehavior.from(activity.findViewById<ConstraintLayout>(R.id.sheet_employee))
        // The sheet's starting state is read, not assumed; one tap switches between hidden and
        // expanded and a second tap goes back.
        val before = sheet.state
        activity.findViewById<View>(R.id.img_nav).performClick()
        TestSupport.advance(1000)
        val hidden = BottomSheetBehavior.STATE_HIDDEN
        assertEquals(if (before == hidden) BottomSheetBehavior.STATE_EXPANDED else hidden, sheet.state)
        activity.findViewById<View>(R.id.img_nav).performClick()
        TestSupport.advance(1000)
        assertEquals(before, sheet.state)

        // Rows 0 to 5 each start an activity; row 6 asks to log out, and that dialog is answered
        // below.
        val opened = (0..6).map { row ->
            TestSupport.tapRow(activity.findViewById(R.id.menu_list), row)
            shadowOf(activity).nextStartedActivity
        }
        assertEquals(Information::class.java.name, opened[0].component!!.className)
        assertTrue(opened[0].hasExtra("add"))
        assertTrue(opened[1].hasExtra("edit"))
        assertEquals(SearchActivity::class.java.name, opened[2].component!!.className)
        assertTrue(opened[2].hasExtra("report"))
        assertEquals(SearchActivity::class.java.name, opened[3].component!!.className)
        assertEquals(Intent.ACTION_VIEW, opened[4].action)
        assertEquals(Intent.ACTION_VIEW, opened[5].action)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun liveMapShowsMovesAndDescribesEmployees() {
        val (token, _) = employeeAt("Meera", 30.1 to 70.1)
        employeeAt("Kiran", 30.2 to 70.2)
        val activity = open()
        TestSupport.advance(10)
        val meera = markerAt(activity, 30.1)!!
        assertNotNull(markerAt(activity, 30.2))
        // Employee markers are drawn from a bitmap 100 px wide.
        assertEquals(100, meera.icon.bitmap!!.width)
        val live = call("api/playback/live", TestSupport.ownerToken())!!.asJsonArray.map { it.asJsonObject["path"].asJsonObject }
        val lats = live.map { it["lat"].asDouble }
        // The camera centres halfway between the lowest and highest live latitude; with 30.1 and
        // 30.2 alone that is 30.15.
        assertEquals((lats.min() + lats.max()) / 2, activity.googleMap!!.cameraPosition.target.latitude, 1e-9)

        // The refresh 20 s after resume moves the marker.
        send(token, 30.15, 70.15, 42)
        // After the 20 s refresh, the marker starts to move; 1600 ms more lets it finish at the
        // new point.
        TestSupport.advance(20000)
        waitFor { TestSupport.advance(100); meera.position.latitude > 30.1 }
        TestSupport.advance(1600)
        assertEquals(30.15, meera.position.latitude, 1e-6)

        // Tapping the marker fills the live sheet; its playback link opens the search for her logs.
        activity.googleMap!!.clickMarker(meera)
        TestSupport.advance(1000)
        assertEquals("Meera", activity.findViewById<TextView>(R.id.tx_name_track).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.tx_contact_track).text.startsWith("Mobile: "))
        assertEquals("42%", activity.findViewById<TextView>(R.id.tx_battery_track).text.toString())
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, activity.liveBottomSheet.state)
        activity.findViewById<View>(R.id.tx_playback_track).performClick()
        val search = shadowOf(activity).nextStartedActivityForResult
        // The playback link opens SearchActivity for a result, under request code 422, with the
        // employee's id.
        assertEquals(422, search.requestCode)
        assertTrue(search.intent.hasExtra("empId"))
    }

    @Test
    fun threeEmployeesAtOneSpotShowAsOneCluster() {
        // Three employees at the same spot.
        repeat(3) { employeeAt("Group $it", 31.5 to 71.5) }
        val activity = open()
        TestSupport.advance(10)
        val here = activity.googleMap!!.markers.filter { Math.abs(it.position.latitude - 31.5) < 1e-6 }
        assertEquals(1, here.size)
        // They show as one marker whose title is the count.
        assertEquals("3", here[0].title)
    }

    /** Picks the employee, then the day, from the owner menu; calling the result hands it to the map. */
    private fun pick(activity: MainActivity, idUser: String, idLog: String): () -> Unit {
        TestSupport.tapRow(activity.findViewById(R.id.menu_list), 3)
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        val search = Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
        val list = search.findViewById<RecyclerView>(R.id.search_items)
        // With empId already in the intent the search shows that employee's days at once;
        // otherwise the employee row is tapped first.
        if (!intent.hasExtra("empId")) {
            waitFor { list.adapter != null }
            TestSupport.tapRow(list, SearchActivity.employeeList.indexOfFirst { it.idUser == idUser })
        }
        waitFor { list.adapter is LogAdapter }
        // The row position is the day's index in the server's playback list for this employee.
        val logs = call("api/playback/$idUser", TestSupport.ownerToken())!!.asJsonArray.map { it.asJsonObject["idLog"].asString }
        TestSupport.tapRow(list, logs.indexOf(idLog))
        assertTrue(search.isFinishing)
        // The result is delivered only when the returned function is called.
        return { shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(search).resultIntent) }
    }

    /** Playback from the owner menu, until the path has come. */
    private fun playback(activity: MainActivity, idUser: String, idLog: String) {
        pick(activity, idUser, idLog)()
        waitFor { !TestSupport.progressShowing() }
    }

    private fun finishedDay(mobile: String, vararg points: Pair<Double, Double>): String {
        val (token, punch) = startedDay(mobile, *points)
        // Ends the day on the server, so it can be played back.
        call("api/listener/end/$punch", token)
        return punch
    }

    @Test
    fun playbackDrawsTheRouteAndMovesAlongIt() {
        val mobile = TestSupport.newMobile()
        val id = TestSupport.addAccount(mobile, "Tara")
        val day = finishedDay(mobile, 40.0 to 60.0, 40.1 to 60.1, 40.2 to 60.2)
        val activity = open()
        playback(activity, id, day)
        val map = activity.googleMap!!
        // markers[0] is the one that moves; markers[2] stands on the last point.
        assertEquals(3, map.markers.size)
        val moving = map.markers[0]
        assertEquals(40.2, map.markers[2].position.latitude, 1e-9)
        // Two 1600 ms steps carry the marker over both segments to 40.2.
        TestSupport.advance(1600)
        TestSupport.advance(1600)
        assertEquals(40.2, moving.position.latitude, 1e-6)
        // The last of three points carries battery 78, as startedDay sends 80 minus its index.
        assertEquals("78%", activity.findViewById<TextView>(R.id.tx_battery_track).text.toString())
        assertEquals(listOf(40.0, 40.1, 40.2), map.polylines[0].points.map { it.latitude })
    }

    @Test
    fun playbackEdgeCases() {
        val mobile = TestSupport.newMobile()
        val id = TestSupport.addAccount(mobile, "Noor")
        val empty = finishedDay(mobile)
        val single = finishedDay(mobile, 41.0 to 61.0)
        val second = finishedDay(mobile, 42.0 to 62.0, 42.5 to 62.5)
        val third = finishedDay(mobile, 43.0 to 63.0, 43.1 to 63.1, 43.2 to 63.2, 43.3 to 63.3)
        val activity = open()

        playback(activity, id, empty)
        // A day with no points gives "No Data found" instead of a route.
        assertEquals("No Data found", TestSupport.alertMessage())
        answer(DialogInterface.BUTTON_POSITIVE)

        // One point: the marker, start and end stand on it, with no route.
        playback(activity, id, single)
        val map = activity.googleMap!!
        assertTrue(map.markers.all { it.position.latitude == 41.0 })
        // 3200 ms is two steps of 1600 ms, yet a single point draws no route.
        TestSupport.advance(3200)
        assertTrue(map.polylines[0].points.isEmpty())

        // A playback picked while another still moves stops it, and its marker stops at every point
        // in order. Frames wait for the clock here, and each step of it runs one.
        val first = pick(activity, id, second)
        val next = pick(activity, id, third)
        // With the Choreographer paused, animation frames run only when the clock is advanced.
        ShadowChoreographer.setPaused(true)
        first()
        waitFor { TestSupport.advance(1); !TestSupport.progressShowing() }
        // 800 ms into the first playback, half of one step, the second one is handed over.
        repeat(8) { TestSupport.advance(100) }
        next()
        waitFor { TestSupport.advance(1); !TestSupport.progressShowing() }
        val moving = map.markers[0]
        // Samples the latitude every 100 ms for 6 s and keeps the values sitting exactly on a
        // tenth, e.g. 43.1 gives 431. Any point from the first playback still moving would show
        // here, so the list must be just the four points in order.
        val stops = (1..60).map { TestSupport.advance(100); moving.position.latitude * 10 }
            .filter { Math.abs(it - Math.round(it)) < 1e-5 }.map { Math.round(it) / 10.0 }.distinct()
        assertEquals(listOf(43.0, 43.1, 43.2, 43.3), stops)
        assertEquals(listOf(43.0, 43.1, 43.2, 43.3), map.polylines[0].points.map { it.latitude })
    }
}
