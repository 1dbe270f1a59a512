/*
 * Handles the reply to the live-location request and shows each employee's latest point on the
 * activity's map. On the first non-empty successful reply, or the first one after playback, it
 * clears the map and stores the list in locationEmployee. It then builds a new cluster manager
 * with one item per employee and fits the camera to all points. On later replies it animates the
 * existing markers to their new coordinates, matching them by mobile number, and updates
 * locationEmployee in place. Both callbacks first dismiss the activity's progress dialog, so the
 * dialog closes however the call ends.
 */
package com.norderix.employeetracking

import android.content.Intent
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import com.google.maps.android.clustering.ClusterManager
import com.norderix.employeetracking.MainActivity.MyItem
import com.norderix.employeetracking.service.LiveModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Keeps no state of its own. Everything it reads and writes is a field of MainActivity: dialog,
 * locationEmployee, mClusterManager, googleMap, isPlayback and the two bottom sheets.
 */
class LiveLocationCallback(private val activity: MainActivity) : Callback<List<LiveModel>> {

    override fun onFailure(call: Call<List<LiveModel>>, t: Throwable) {
        if (activity.dialog.isShowing) {
            activity.dialog.dismiss()
        }
        // Every transport or parsing failure shows the same no-internet message, and the map and
        // the stored list are left as they were.
        Snackbar.make(
            activity.findViewById(android.R.id.content),
            activity.getString(R.string.no_internet),
            Snackbar.LENGTH_SHORT
        ).show()
    }

    override fun onResponse(call: Call<List<LiveModel>>, response: Response<List<LiveModel>>) {
        if (activity.dialog.isShowing) {
            activity.dialog.dismiss()
        }
        // Non-2xx codes, a null body and an empty list all fall through with no change to the map
        // or the sheets.
        if (response.isSuccessful) {
            if (response.code() == 200) {
                if (response.body() != null) {
                    // The cast expects the converter to have produced an ArrayList, because this
                    // same list object becomes locationEmployee on a full rebuild.
                    val liveLists = response.body() as ArrayList<LiveModel>
                    if (liveLists.isNotEmpty()) {
                        // Clearing the list on the way out of playback forces the rebuild branch,
                        // so the playback map is replaced rather than its markers being animated.
                        if (activity.isPlayback) {
                            activity.locationEmployee.clear()
                        }
                        activity.isPlayback = false
                        // An empty stored list means a full rebuild. Otherwise the markers already
                        // on the map are reused and moved.
                        if (activity.locationEmployee.size == 0) {
                            activity.googleMap?.clear()
                            activity.locationEmployee = liveLists
                            activity.mClusterManager = ClusterManager<MyItem>(activity, activity.googleMap)
                            val builder: LatLngBounds.Builder = LatLngBounds.builder()
                            // i records each item's position in liveLists, which is also its index
                            // in locationEmployee; the click handler uses it to find the employee
                            // again. For example, the third entry gets index 2.
                            var i = 0
                            liveLists.forEach { liveModel ->
                                val location = LatLng(
                                    liveModel.path.lat.toDouble(),
                                    liveModel.path.lon.toDouble()
                                )
                                builder.include(location)
                                val offsetItem = MyItem(
                                    (location.latitude),
                                    (location.longitude),
                                    liveModel.mobile,
                                    liveModel.name,
                                    i++
                                )

                                activity.mClusterManager.addItem(offsetItem)
                            }
                            val renderer = MainActivity.MarkerClusterRenderer(
                                activity,
                                activity.googleMap as GoogleMap,
                                activity.mClusterManager
                            )
                            activity.mClusterManager.renderer = renderer
                            // build() needs at least one included point; the non-empty check above
                            // guarantees one.
                            val bounds = builder.build()
                            // The 15 is the padding in pixels around the bounds. With a single
                            // employee the bounds shrink to that one point.
                            activity.googleMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 15))
                            // The map must pass its camera-idle and marker-click events to the
                            // cluster manager, so it reclusters after zooming and can send item
                            // clicks to the listener below.
                            activity.googleMap?.setOnCameraIdleListener(activity.mClusterManager)
                            activity.googleMap?.setOnMarkerClickListener(activity.mClusterManager)
                            activity.mClusterManager.setOnClusterItemClickListener { item ->
                                if (item != null && !activity.isEmployee && !activity.isPlayback) {
                                    // The index stays valid after refreshes because the update
                                    // branch replaces entries in place and never reorders or
                                    // resizes locationEmployee.
                                    val position = item.getIndex()
                                    val path = activity.locationEmployee[position].path
                                    activity.findViewById<TextView>(R.id.tx_start_track).text =
                                        path.start
                                    activity.findViewById<TextView>(R.id.tx_end_track).text =
                                        path.end
                                    activity.findViewById<TextView>(R.id.tx_name_track).text =
                                        activity.locationEmployee[position].name
                                    activity.findViewById<TextView>(R.id.tx_contact_track).text =
                                        activity.getString(R.string.mobile_temp, activity.locationEmployee[position].mobile)
                                    activity.findViewById<TextView>(R.id.tx_battery_track).text =
                                        "${path.battery}%"
                                    activity.liveBottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
                                    // Each item click sets a fresh listener on the playback
                                    // button, bound to the employee that was tapped last.
                                    activity.findViewById<TextView>(R.id.tx_playback_track)
                                        .setOnClickListener {
                                            // This replaces the activity's own intent field.
                                            // Request code 422 is the code the search screen's
                                            // result comes back with.
                                            activity.intent = Intent(
                                                activity,
                                                SearchActivity::class.java
                                            )
                                            activity.intent.putExtra(
                                                "empId",
                                                activity.locationEmployee[position].idUser
                                            )
                                            activity.startActivityForResult(
                                                activity.intent,
                                                422
                                            )
                                        }
                                }
                                // Returning false leaves the click unconsumed, so the map also
                                // runs its default marker-click behaviour.
                                return@setOnClusterItemClickListener false
                            }
                        } else {
                            // Each marker is compared with the reply by snippet against mobile,
                            // and break stops at the first match. Markers with no match stay where
                            // they are, and reply entries with no marker get no new marker.
                            activity.mClusterManager.markerCollection.markers.forEach {
                                for (liveModel in liveLists) {
                                    if (it.snippet == liveModel.mobile) {
                                        val location = LatLng(
                                            liveModel.path.lat.toDouble(),
                                            liveModel.path.lon.toDouble()
                                        )
                                        activity.changeLiveSmoothly(it, location)
                                        break
                                    }
                                }
                            }
                            // The live sheet reads locationEmployee, so each entry takes the newest
                            // point of the same mobile and keeps its index.
                            for (i in activity.locationEmployee.indices) {
                                // Entries missing from the reply keep their old data, and mobiles
                                // that are new in the reply are not added.
                                liveLists.firstOrNull { it.mobile == activity.locationEmployee[i].mobile }
                                    ?.let { activity.locationEmployee[i] = it }
                            }
                        }
                        // Both sheets are hidden after every non-empty reply, refreshes included,
                        // so an open employee sheet closes when new points arrive.
                        activity.showLiveTracking()
                        activity.menuBottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
                        activity.liveBottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
                    }
                }
            }
        }
    }
}
