/*
 * Runs the main map screen for both roles, chosen by the "role" extra in onCreate. For employees,
 * it draws the device's own trail from repeated last-fix lookups. The start, break, resume and end
 * buttons send punch requests and start or stop MyService, while the punch and break ids are kept
 * in TokenPreference. For owners, it shows a menu, refreshes employees' live positions 20 s after
 * each resume until onPause, and replays a chosen record by animating a marker from point to
 * point. Map work waits for onMapReady, and the sheets must be set up in onCreate before the menus
 * or playback use them.
 */
package com.norderix.employeetracking

import android.Manifest
import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.norderix.employeetracking.service.DialogFile
import com.norderix.employeetracking.service.LiveModel
import com.norderix.employeetracking.service.MyService
import com.norderix.employeetracking.service.PathModel
import com.norderix.employeetracking.utils.MenuAdapter
import com.norderix.employeetracking.utils.NetworkFunction
import com.norderix.employeetracking.utils.NetworkInstance
import com.norderix.employeetracking.utils.OnClickListener
import com.norderix.employeetracking.utils.OwnerMenuAdapter
import com.norderix.employeetracking.utils.ResponseModel
import com.norderix.employeetracking.utils.TokenPreference

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements the map-ready callback, the menu click callbacks (ownerClickListener for the owner
 * list, clickListener for the employee grid) and marker clicks, so both menus and the map report
 * back to this one activity.
 */
class MainActivity : AppCompatActivity(), OnMapReadyCallback, OnClickListener,GoogleMap.OnMarkerClickListener {
    /**
     * Loading dialog built in onCreate. Each network call shows it, and both of its callbacks
     * dismiss it only if it is still showing, so a late reply after another call already closed it
     * does nothing.
     */
    lateinit var dialog : Dialog
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Null until onMapReady runs. Every map call goes through ?., so calls made before then are
     * skipped, and the first-fix branch waits for it.
     */
    var googleMap : GoogleMap? = null
    /**
     * Read from the "role" extra. A missing extra gives false, which shows the owner screen.
     */
    var isEmployee = false
    /**
     * While false, a running playback animation drops its end listener on its next frame, which
     * stops the point-to-point chain after the current leg.
     */
    var isPlayback = false
    /**
     * True from the moment the start dialog opens until the day ends or punchIN fails. It decides
     * between start, resume and the "start day first" toast in clickListener.
     */
    private var isTrackingStarted = false
    lateinit var liveBottomSheet: BottomSheetBehavior<ConstraintLayout>
    lateinit var mClusterManager: ClusterManager<MyItem>
    /**
     * Own-position marker placed by the first fix. getPlayBackLocation starts a new playback only
     * while this is null.
     */
    private var marker : Marker? = null
    /**
     * Set only for the employee menu. The owner menu uses OwnerMenuAdapter, so on the owner side
     * every disableButton call is skipped by ?..
     */
    private var menuAdapter : MenuAdapter? = null
    lateinit var menuBottomSheet : BottomSheetBehavior<ConstraintLayout>
    /**
     * The employee's own trail, whose points are replaced from userLocation on every later fix.
     */
    private var userPolyline : Polyline? = null
    /**
     * Playback route. Points are appended one at a time as the marker reaches them.
     */
    private var routes : Polyline? = null
    /**
     * Employee id returned by the playback search and handed back to SearchActivity on the next
     * search. It stays empty until a search returns.
     */
    var selectedEmployee = ""
    /**
     * hh is a 12-hour clock with no AM/PM marker, so a start at 14:05:09 shows as 02:05:09.
     */
    private var simpleFormatter = SimpleDateFormat("hh:mm:ss", Locale.US)
    /**
     * Cleared by the first fix that arrives after the map exists, so the map is cleared and the
     * camera moved only once.
     */
    private var isFirstZoom = true
    private var userLocation = ArrayList<LatLng>()
    private val REQUEST_CHECK_SETTINGS = 90
    private val REQUEST_LOCATION_PERMISSION = 101
    private val CHANNEL_ID = "employee_notification_track"
    /**
     * Live employee entries. liveLocation shows the blocking dialog only while this is empty, so
     * later refreshes run without it.
     */
    var locationEmployee = ArrayList<LiveModel>()
    /**
     * Playback points in order. Index 0 is where the marker and start pin go, and the last index
     * gets the end pin.
     */
    private var path = ArrayList<PathModel>()
    /**
     * Index of the next path point to animate to. It starts at 2 because getPlayBackLocation
     * itself draws points 0 and 1 and animates to 1.
     */
    private var playPosition = 2
    /**
     * Newest playback animator, kept so a new playback can stop the old chain.
     */
    private var playAnimator: ValueAnimator? = null
    /**
     * Created on the main thread, so the posted runnable runs there and may touch views.
     */
    var handler = Handler()
    /**
     * Scheduled by showLiveTracking. It does nothing for employees, so only the owner's live view
     * is refreshed by it.
     */
    var  runnable = object : Runnable {
        override fun run() {
            if (!isEmployee) {
                liveLocation()
            }
        }
    }

    /**
     * Maps owner menu rows 0 to 6 by position: add employee, edit employee, report, playback
     * search, two web pages and logout. Only row 3 waits for a result (request code 422), which
     * onActivityResult turns into a playback.
     */
    override fun ownerClickListener(position: Int) {
        when(position) {
            0 -> {
                val intent = Intent(this,Information::class.java)
                intent.putExtra("add","employee")
                startActivity(intent)
            }
            1 -> {
                val intent = Intent(this,Information::class.java)
                intent.putExtra("edit","employee")
                startActivity(intent)
            }
            2 -> {
                val intent = Intent(this,SearchActivity::class.java)
                intent.putExtra("report","employee")
                startActivity(intent)
            }
            3 -> {
                val intent = Intent(this,SearchActivity::class.java)
                // The earlier choice is passed only when one exists, and an empty id is left out
                // of the intent.
                if (selectedEmployee != "") {
                    intent.putExtra("empId", selectedEmployee)
                }
                startActivityForResult(intent,422)
            }
            4 -> {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://tracking-company.example/privacy-policy/")))
            }
            5-> {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://tracking-company.example/contact-us/")))
            }
            // Logout clears the stored session through TokenPreference, opens the login screen and
            // finishes this activity, so back does not return here.
            6 -> {
                AlertDialog.Builder(this).setTitle("Message")
                    .setMessage("Are you sure want to logout ?")
                    .setPositiveButton("Yes",{ di, _ ->
                        di.dismiss()
                        TokenPreference.logout(this)
                        val intent = Intent(this,LoginActivity::class.java)
                        startActivity(intent)
                        finish()
                    }).setNeutralButton("Cancel",{ di, _ ->
                        di.dismiss()
                    })
                    .create().show()
            }
        }
    }

    /**
     * Handles employee buttons: 0 starts or resumes, 1 takes a break, 2 ends the day. With
     * tracking off, 0 fails the first test (0 is not above 0), skips the end branch and opens the
     * start dialog, while 1 or 2 only show the toast. With tracking on, 0 resumes, 1 asks for a
     * break and 2 asks to end the day.
     */
    override fun clickListener(position: Int) {
        if (!isTrackingStarted && position > 0) {
            Toast.makeText(this,"Please start day to take a break",Toast.LENGTH_SHORT).show()
        } else {
            if (position == 2) {
                // Confirming sends the end request and resets local state at once, without waiting
                // for the reply: the buttons reset with -1, the timer text returns to default, the
                // stored start becomes 0 and the tracking service stops.
                AlertDialog.Builder(this).setTitle("Message")
                    .setMessage("Are you sure to end your day")
                    .setPositiveButton("Yes",{ di, _ ->
                        punch(false)
                        menuAdapter?.disableButton(-1)
                        findViewById<TextView>(R.id.tx_tracker).setText(getString(R.string.time_default))
                        isTrackingStarted = false
                        TokenPreference.addStart(0,this)
                        this.stopService(Intent(this,MyService::class.java))
                    }).setNegativeButton("Cancel",{ di, _ ->
                        di.dismiss()
                        menuAdapter?.disableButton(0)
                    }).create().show()
            }
        }
        if (position == 0) {
            // Both GPS and network providers must be on, as checkLocationTurnedOn requires.
            // Otherwise only a message is shown and no state changes.
            if (checkLocationTurnedOn()) {
                if (!isTrackingStarted) {
                    // Set as soon as the dialog opens, before the user answers. A second tap on
                    // position 0 therefore goes to punchResume. Cancel, and punchIN's failure and
                    // 403 paths, set it back to false.
                    isTrackingStarted = true
                    AlertDialog.Builder(this).setTitle("Message").setMessage("Are you sure to start your day")
                        .setPositiveButton("Yes",{ di, _ ->
                            punchIN()
                            // The timer shows the local clock at confirmation, before the server
                            // answers. A failed punchIN resets the buttons but leaves this text.
                            val calendar = Calendar.getInstance()
                            findViewById<TextView>(R.id.tx_tracker).setText(simpleFormatter.format(calendar.time))
                            menuAdapter?.disableButton(position)
                        }).setNegativeButton("Cancel",{ di, _ ->
                            isTrackingStarted = false
                            di.dismiss()
                        })
                        .create().show()
                } else {
                    // isTrackingStarted stays true during a break, so a second tap on start
                    // resumes with the stored break id instead of opening the start dialog.
                    punchResume()
                }
            } else {
                AlertDialog.Builder(this).setTitle("Message")
                    .setMessage("Location is turned off please turn on to continue")
                    .setNegativeButton("Cancel",{ di, _ ->
                        di.dismiss()
                    })
                    .create().show()
            }
        }
        // A break stops MyService right after the request is queued, not after the reply.
        // punchResume starts the service again.
        if (position == 1 && isTrackingStarted) {
            AlertDialog.Builder(this).setTitle("Message")
                .setMessage("Are you sure want to take a break")
                .setPositiveButton("Yes",{ di, _ ->
                    punch(true)
                    this.stopService(Intent(this,MyService::class.java))
                    menuAdapter?.disableButton(position)
                }).setNegativeButton("Cancel",{ di, _ ->
                    di.dismiss()
                })
                .create().show()
        }
    }

    /**
     * Builds the screen for one role. Both branches set menuBottomSheet and liveBottomSheet, which
     * later code uses as lateinit fields, and the map loads asynchronously into onMapReady. Owners
     * load live locations at once, while employees start the position lookup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        dialog = DialogFile.getDialog(this)
        isEmployee = intent.getBooleanExtra("role",false)
        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(this)
        if (!isEmployee) {
            setUpOwnerSheet()
            setUpLiveSheet()
            findViewById<View>(R.id.card_employee).visibility = View.GONE
            findViewById<TextView>(R.id.tx_logout).visibility = View.GONE
            findViewById<TextView>(R.id.tx_warning).visibility = View.GONE
            findViewById<View>(R.id.card_owner).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.img_nav).setColorFilter(
                ContextCompat.getColor(this, android.R.color.background_dark),
                PorterDuff.Mode.SRC_IN
            )
            findViewById<ImageView>(R.id.img_nav).setOnClickListener {
                if (menuBottomSheet.state == BottomSheetBehavior.STATE_EXPANDED) {
                    menuBottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
                } else {
                    menuBottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }


            // First live load runs here. Later ones come from the runnable that onResume schedules
            // and from this refresh button.
            liveLocation()
            findViewById<ImageView>(R.id.img_live).setOnClickListener {
                liveLocation()
            }

        } else {
            setUpLiveSheet()
            findViewById<View>(R.id.card_owner).visibility = View.GONE
            findViewById<View>(R.id.card_employee).visibility = View.VISIBLE
            setUpEmployeeSheet()
            findViewById<TextView>(R.id.tx_logout).setOnClickListener {
                AlertDialog.Builder(this).setTitle("Message")
                    .setMessage("Are you sure want to logout ?")
                    .setPositiveButton("Yes",{ di, _ ->
                        di.dismiss()
                        TokenPreference.logout(this)
                        val intent = Intent(this,LoginActivity::class.java)
                        startActivity(intent)
                        finish()
                    }).setNeutralButton("Cancel",{ di, _ ->
                        di.dismiss()
                    })
                    .create().show()
            }
            findViewById<ImageView>(R.id.img_menu).setOnClickListener {
                if (menuBottomSheet.state == BottomSheetBehavior.STATE_EXPANDED) {
                    menuBottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
                } else {
                    menuBottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
            // Starts the lookup and settings-check cycle. If permissions are missing it asks for
            // them, and onRequestPermissionsResult restarts it.
            lookForLastLocation()
        }


    }

    /**
     * Reads the last known fix only when both location permissions are granted, then calls
     * currentLocation, whose successful settings check calls back here. The two keep calling each
     * other while settings stay satisfied, and each pass that gets a fix adds one point to the
     * trail. The fix and the settings check both arrive asynchronously, in no fixed order.
     */
    private fun lookForLastLocation() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Only a non-null fix is used. With no recent location on the device, this pass adds
            // nothing.
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location ->
                    if (location != null) {
                var loc = LatLng(location.latitude, location.longitude)
                        // The first fix once the map is ready clears it, places the marker and
                        // starts the polyline. Later fixes only extend that line.
                        if (isFirstZoom && googleMap != null) {
                            isFirstZoom = false
                            googleMap?.clear()
                            marker = googleMap?.addMarker(
                                MarkerOptions().position(loc).icon(
                                    BitmapDescriptorFactory.fromBitmap(prepareIcon())
                                ).rotation(location.bearing)
                            )
                            googleMap?.moveCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    loc,
                                    15f
                                )
                            )
                            val polylineOptions =
                                PolylineOptions().add(loc).width(2f).color(Color.BLUE).geodesic(true)
                            userPolyline = googleMap?.addPolyline(polylineOptions)
                            userLocation.add(loc)
                        } else {
                            // Later fixes are appended to userLocation, and the whole list
                            // replaces the line's points. The marker itself is not moved here.
                            userLocation.add(loc)
                            userPolyline?.points = (userLocation)
                        }


                    }
                }
            currentLocation()
        }else {
            askLocationPermission()
        }
    }

    /**
     * Builds a high-accuracy request (10 s interval, 5 s fastest) only to check whether device
     * settings meet it; no updates are requested from it. On success the lookup repeats, and on a
     * resolvable failure the system settings dialog is shown.
     */
    private fun currentLocation() {

        val locationRequest = LocationRequest.create()?.apply {
            interval = 10000
            fastestInterval = 5000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest!!)

        val client: SettingsClient = LocationServices.getSettingsClient(this)
        val task : Task<LocationSettingsResponse> = client.checkLocationSettings(builder.build())

        task.addOnSuccessListener {
            lookForLastLocation()
        }

        // Failures that cannot be resolved are dropped, so the cycle stops until
        // lookForLastLocation is called again.
        task.addOnFailureListener { e ->
            if (e is ResolvableApiException) {
                // Location settings are not satisfied, but this can be fixed
                // by showing the user a dialog.
                try {
                    // Show the dialog by calling startResolutionForResult().
                    e.startResolutionForResult(this@MainActivity,
                        REQUEST_CHECK_SETTINGS)
                } catch (sendEx: IntentSender.SendIntentException) {
                    // Ignore the error.
                }
            }
        }
    }

    /**
     * Scales the custom marker drawable to 100 by 100 pixels without filtering. The resource must
     * be a bitmap drawable, since the as cast throws otherwise. MarkerClusterRenderer repeats
     * these same steps for cluster items.
     */
    private fun prepareIcon():Bitmap {
        val imageBitmap : BitmapDrawable = ContextCompat.getDrawable(this,R.drawable.custom_marker) as BitmapDrawable
        val updatedMarker : Bitmap = Bitmap.createScaledBitmap(imageBitmap.bitmap,100,100,false)
        return updatedMarker
    }

    /**
     * Asks for both permissions together with REQUEST_LOCATION_PERMISSION, whose answer arrives in
     * onRequestPermissionsResult.
     */
    private fun askLocationPermission() {
        // The request is sent when either permission is denied, as the lookup needs both.
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),REQUEST_LOCATION_PERMISSION)
        }


    }
    /**
     * Only the first result, fine location, decides. lookForLastLocation then tests both
     * permissions again and asks anew if coarse location is still denied. Other request codes go
     * to super.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when(requestCode) {
            REQUEST_LOCATION_PERMISSION -> {
                if ((grantResults.isNotEmpty() && grantResults[0]==PackageManager.PERMISSION_GRANTED)) {
                    lookForLastLocation()
                } else {
                    Toast.makeText(this,"Permission required to use this application",Toast.LENGTH_SHORT).show()
                }
                return
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
    /**
     * Employee menu: a three-column grid backed by MenuAdapter, whose clicks come back to
     * clickListener. The sheet cannot be dragged and is opened or hidden only by the menu and
     * close buttons.
     */
    private fun setUpEmployeeSheet() {
        menuBottomSheet = BottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.sheet_employee))
        findViewById<RecyclerView>(R.id.menu_list).layoutManager = GridLayoutManager(this,3)
        menuAdapter = MenuAdapter(this,this)
        findViewById<RecyclerView>(R.id.menu_list).adapter = menuAdapter
        menuBottomSheet.isDraggable = false
        menuBottomSheet.isHideable = true
        findViewById<ImageView>(R.id.img_close).setOnClickListener {
            menuBottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
        }

    }

    /**
     * Owner menu in the same sheet and list views as the employee menu, but with a single-column
     * list and OwnerMenuAdapter. It starts expanded, so the owner sees it first.
     */
    private fun setUpOwnerSheet() {
        menuBottomSheet = BottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.sheet_employee))
        findViewById<RecyclerView>(R.id.menu_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.menu_list).adapter = OwnerMenuAdapter(this,this)
        menuBottomSheet.isDraggable = false
        menuBottomSheet.isHideable = true
        menuBottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
        findViewById<ImageView>(R.id.img_close).setOnClickListener {
            menuBottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }


    /**
     * Live details sheet starts hidden. Playback expands it with each new point.
     */
    private fun setUpLiveSheet() {

        liveBottomSheet = BottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.sheet_live))
        liveBottomSheet.isDraggable = false
        liveBottomSheet.isHideable = true
        liveBottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /**
     * After confirmation, back opens the home screen instead of finishing, so this activity stays
     * in the back stack as it is.
     */
    override fun onBackPressed() {
        AlertDialog.Builder(this).setTitle("Message")
            .setMessage("Are you sure want to exit ?")
            .setPositiveButton("Yes",{ di, _ ->
                di.dismiss()
                val intent = Intent("android.intent.action.MAIN")
                intent.addCategory("android.intent.category.HOME")
                startActivity(intent)
            }).setNeutralButton("Cancel",{ di, _ ->
                di.dismiss()
            })
            .create().show()
    }

    /**
     * Stores the map for the other methods, and marker taps go to onMarkerClick.
     */
    override fun onMapReady(map: GoogleMap?) {
        googleMap = map
        googleMap?.setOnMarkerClickListener(this)

    }

    /**
     * Posts a notification with the given id on the channel created just before. Posting again
     * with the same id, 111 in punchIN, replaces the earlier one.
     */
    private fun createNotification(notificationId : Int) {
        createNotificationChannel()
        var builder = NotificationCompat.Builder(this,CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_navigation_black_24dp)
            .setContentTitle("Employee Tracking")
            .setContentText("Your tracker started and record your activity")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)

        with(NotificationManagerCompat.from(this)) {
            notify(notificationId, builder.build())
        }
    }

    /**
     * Channels exist only from Android O. Creating an existing channel again does not add a second
     * one, so this can run before every notification.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.channel_name)
            val descriptionText = getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
               description = descriptionText
            }
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Sends the start-of-day request. On 200 with a body, the body's message is stored as the
     * punch id that punch uses, the notification is posted, MyService starts, the uptime clock is
     * stored as start and the break id resets to none. On 403 or a network failure the buttons
     * reset with -1 and isTrackingStarted goes back to false; other codes change nothing.
     */
    private fun punchIN() {
        dialog.show()
        NetworkInstance.instance.create(NetworkFunction::class.java)
            .punchIn(TokenPreference.getApi(this))
            .enqueue(object : Callback<ResponseModel> {
                override fun onFailure(call: Call<ResponseModel>, t: Throwable) {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                    menuAdapter?.disableButton(-1)
                    isTrackingStarted = false
                    Snackbar.make(findViewById(android.R.id.content),getString(R.string.no_internet),Snackbar.LENGTH_SHORT).show()
                }

                override fun onResponse(
                    call: Call<ResponseModel>,
                    response: Response<ResponseModel>
                ) {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                    // 403 is let through with the successes so that its own branch below can
                    // report it.
                    if (response.isSuccessful || response.code() == 403) {
                        if (response.code() == 200) {
                            if (response.body() != null) {
                                val model = response.body()!!
                                TokenPreference.addPunchID(model.message,this@MainActivity)
                                createNotification(111)
                                this@MainActivity.startService(Intent(this@MainActivity,MyService::class.java))
                                // uptimeMillis counts from boot and leaves out deep sleep. Ending
                                // the day stores 0 in its place.
                                TokenPreference.addStart(SystemClock.uptimeMillis(),this@MainActivity)
                                TokenPreference.addBreakID("none",this@MainActivity)

                            }
                        }

                        if (response.code() == 403) {
                            menuAdapter?.disableButton(-1)
                            isTrackingStarted = false
                            Snackbar.make(findViewById(android.R.id.content),getString(R.string.other_user),Snackbar.LENGTH_SHORT).show()

                        }
                    }
                }

            })
    }
    /**
     * Resumes after a break using the break id that punch(true) stored. On success the break id
     * returns to none, the server's message is shown and MyService starts again. Failures only
     * show a message.
     */
    private fun punchResume() {
        dialog.show()
        NetworkInstance.instance.create(NetworkFunction::class.java)
            .punchResume(TokenPreference.getApi(this),TokenPreference.getBreakID(this))
            .enqueue(object : Callback<ResponseModel> {
                override fun onFailure(call: Call<ResponseModel>, t: Throwable) {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                    Snackbar.make(findViewById(android.R.id.content),getString(R.string.no_internet),Snackbar.LENGTH_SHORT).show()

                }

                override fun onResponse(
                    call: Call<ResponseModel>,
                    response: Response<ResponseModel>
                ) {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                    if (response.isSuccessful) {
                        if (response.code() == 200) {
                            if (response.body() != null) {
                                TokenPreference.addBreakID("none",this@MainActivity)
                                val model = response.body()!!
                                Snackbar.make(findViewById(android.R.id.content),model.message,Snackbar.LENGTH_SHORT).show()
                                this@MainActivity.startService(Intent(this@MainActivity,MyService::class.java))
                            }
                        }
                    }
                }

            })
    }

    /**
     * Requests all employees' live positions and hands the reply to LiveLocationCallback, built
     * with this activity.
     */
    private fun liveLocation() {
       if (locationEmployee.size == 0) {
           dialog.show()
       }
        NetworkInstance.instance.create(NetworkFunction::class.java)
            .getEmployeeLocation(TokenPreference.getApi(this))
            .enqueue(LiveLocationCallback(this))
    }

    /**
     * Sends either an end-of-day or a break request for the stored punch id. Both calls are built,
     * but Retrofit sends only the one that is enqueued, so the punchOut call left over on a break
     * goes nowhere. A break stores the reply's idUser as the break id. Ending the day stops
     * location through MyService, clears both ids and shows model.total as the summary.
     */
    private fun punch(isBreak : Boolean) {
        dialog.show()
        val function = NetworkInstance.instance.create(NetworkFunction::class.java)
        var api = function.punchOut(TokenPreference.getApi(this),TokenPreference.getPunchID(this))
        if (isBreak) {
            api = function.punchBreak(TokenPreference.getApi(this),TokenPreference.getPunchID(this))
        }

        api.enqueue(object : Callback<ResponseModel> {
            override fun onFailure(call: Call<ResponseModel>, t: Throwable) {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                Snackbar.make(findViewById(android.R.id.content),getString(R.string.no_internet),Snackbar.LENGTH_SHORT).show()

            }

            override fun onResponse(
                call: Call<ResponseModel>,
                response: Response<ResponseModel>
            ) {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                if (response.isSuccessful) {
                    if (response.code() == 200) {
                        if (response.body() != null) {
                            val model = response.body()!!
                            if (isBreak) {
                                TokenPreference.addBreakID(model.idUser,this@MainActivity)

                            }else {
                                MyService.stopLocation()
                                TokenPreference.addBreakID("none",this@MainActivity)
                                TokenPreference.addPunchID("none",this@MainActivity)
                                AlertDialog.Builder(this@MainActivity).setTitle("Message")
                                    .setMessage("Work Summary : ${model.total}")
                                    .setNegativeButton("Cancel",{ di, _ ->
                                        di.dismiss()
                                    })
                                    .create().show()
                            }
                            Snackbar.make(findViewById(android.R.id.content),model.message,Snackbar.LENGTH_SHORT).show()
                        }
                    }
                }
            }

        })
    }

    /**
     * Only request 422, the playback search from owner row 3, is handled. resultCode is not
     * checked, so any returned intent starts a playback. The name and contact lines change only
     * when the returned name is not empty.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 422) {
            if (data != null) {
                selectedEmployee = data.getStringExtra("idUser")
                getPlayBackLocation(data.getStringExtra("id"))
                findViewById<TextView>(R.id.tx_start_track).text =data.getStringExtra("start")
                findViewById<TextView>(R.id.tx_end_track).text = data.getStringExtra("end")
                if (data.getStringExtra("name") != "") {
                    findViewById<TextView>(R.id.tx_name_track).text = data.getStringExtra("name")
                    findViewById<TextView>(R.id.tx_contact_track).text = getString(R.string.mobile_temp,data.getStringExtra("mobile"))
                }

            }

        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Moves the marker to newLatLng over 1500 ms as the animator runs from 0 to 100, with the
     * camera following, then chains to path[playPosition]. Each frame adds the share of the
     * distance covered since the last frame. With a latitude change of 0.002 and frames at 30 and
     * 100, it adds 0.0006 and then 0.0014, reaching the target whatever the frame timing.
     */
    fun changePositionSmoothly(myMarker : Marker?,newLatLng: LatLng) {
        if (myMarker == null) {
            return
        }
        val valueAnimator = ValueAnimator.ofFloat(0f, 100f)
        var previousStep = 0f
        // Deltas are taken once from the starting position, and each frame builds on the already
        // moved position.
        val deltaLatitude = newLatLng.latitude - myMarker.position.latitude
        val deltaLongitude = newLatLng.longitude - myMarker.position.longitude
        valueAnimator.duration = 1500
        valueAnimator.addUpdateListener(object: ValueAnimator.AnimatorUpdateListener{
            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                // removeAllListeners removes only Animator listeners, meaning the end listener
                // below, not this update listener. The current leg still finishes, but no next leg
                // starts.
                if (!isPlayback) {
                    valueAnimator.removeAllListeners()
                }
                val value = valueAnimator.animatedValue as Float
                val deltaStep = value-previousStep
                previousStep = value
                // Move by the share of the total distance covered since the last frame
                myMarker.position = LatLng(myMarker.position.latitude + (deltaLatitude * deltaStep / 100),myMarker.position.longitude + (deltaStep * deltaLongitude / 100))
                googleMap?.moveCamera(CameraUpdateFactory.newLatLng(myMarker.position))

            }
        })
        valueAnimator.addListener(object : Animator.AnimatorListener{
            override fun onAnimationRepeat(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {
                if (!isPlayback) {
                    animation?.removeAllListeners()
                }
                // Each end starts the next leg before incrementing. With 5 points, the legs go to
                // indexes 2, 3 and 4, and the chain stops once playPosition is 5.
                if (path.size > playPosition) {
                    var latlng = LatLng(path[playPosition].lat.toDouble(),path[playPosition].lon.toDouble())
                    changePositionSmoothly(myMarker, latlng)
                    myMarker.rotation = path[playPosition].heading.toFloat()
                    // The points list is changed and then assigned back, because the line redraws
                    // through the setter.
                    var list = routes?.points
                    list?.add(LatLng(path[playPosition].lat.toDouble(),path[playPosition].lon.toDouble()))
                    routes?.points = list
                    findViewById<TextView>(R.id.tx_battery_track).text = "${path[playPosition].battery}%"
                    liveBottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
                    playPosition++
                }
            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationStart(animation: Animator?) {

            }

        })

        // Only the newest leg is kept, and it is the one a new playback must stop.
        playAnimator = valueAnimator
        valueAnimator.start();
    }

    /**
     * Uses the same frame-by-frame interpolation as changePositionSmoothly, but the camera does
     * not follow and nothing chains after the end. Each call is one separate 1500 ms move.
     */
    fun changeLiveSmoothly(myMarker : Marker?,newLatLng: LatLng) {
        if (myMarker == null) {
            return
        }
        val valueAnimator = ValueAnimator.ofFloat(0f, 100f)
        var previousStep = 0f
        val deltaLatitude = newLatLng.latitude - myMarker.position.latitude
        val deltaLongitude = newLatLng.longitude - myMarker.position.longitude
        valueAnimator.duration = 1500
        valueAnimator.addUpdateListener(object: ValueAnimator.AnimatorUpdateListener{
            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                val value = valueAnimator.animatedValue as Float
                val deltaStep = value-previousStep
                previousStep = value
                myMarker.position = LatLng(myMarker.position.latitude + (deltaLatitude * deltaStep / 100),myMarker.position.longitude + (deltaStep * deltaLongitude / 100))
            }
        })
        valueAnimator.start();
    }
    /**
     * Fetches the stored path for the chosen record id and plays it back. An empty list only shows
     * a message. A new playback starts only while marker is null. Otherwise the rows are appended
     * to path, where a chain still running reaches them as playPosition advances.
     */
    private fun getPlayBackLocation(id : String) {
        dialog.show()
        menuBottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
        NetworkInstance.instance.create(NetworkFunction::class.java).getEmployeePlayback(TokenPreference.getApi(this),id)
            .enqueue(object : Callback<List<PathModel>> {
                override fun onFailure(call: Call<List<PathModel>>, t: Throwable) {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                    Snackbar.make(findViewById(android.R.id.content),getString(R.string.no_internet),Snackbar.LENGTH_SHORT).show()

                }

                override fun onResponse(call: Call<List<PathModel>>, response: Response<List<PathModel>>) {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                    if (response.isSuccessful) {
                        if (response.code() == 200) {
                            if (response.body() != null) {
                                val list = response.body()!!
                                if (list.isEmpty()) {
                                    AlertDialog.Builder(this@MainActivity).setTitle("Message")
                                        .setMessage("No Data found")
                                        .setPositiveButton("Cancel",{ di, _ ->
                                            di.dismiss()
                                        })
                                        .create().show()
                                } else {
                                    if (marker == null) {
                                        // A playback still moving is stopped, so one chain steps
                                        // through the new path.
                                        playAnimator?.removeAllListeners()
                                        // Listeners are removed before cancel because cancel also
                                        // fires onAnimationEnd, which would otherwise start the
                                        // next leg of the old path.
                                        playAnimator?.cancel()
                                        isPlayback = true
                                        path = ArrayList(list)
                                        playPosition = 2
                                        googleMap?.clear()
                                        // Three markers mark the path: the moving icon at path[0]
                                        // with its heading, a default pin with hue 120 left at the
                                        // start, and a default pin at the last point.
                                        val playbackMarker = googleMap?.addMarker(MarkerOptions().position(LatLng(path[0].lat.toDouble(),path[0].lon.toDouble())).icon(BitmapDescriptorFactory.fromBitmap(prepareIcon())).rotation(path[0].heading.toFloat()))
                                        googleMap?.addMarker(MarkerOptions().position(LatLng(path[0].lat.toDouble(),path[0].lon.toDouble())).icon(BitmapDescriptorFactory.defaultMarker(120.0f)))
                                        googleMap?.addMarker(MarkerOptions().position(LatLng(path[path.size-1].lat.toDouble(),path[path.size-1].lon.toDouble())))
                                        googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(path[0].lat.toDouble(),path[0].lon.toDouble()),15f))
                                        val lineOptions = PolylineOptions().color(Color.BLACK).width(2f).geodesic(true)
                                        routes = googleMap?.addPolyline(lineOptions)
                                        // With a single point there is nothing to animate, and the
                                        // route stays empty.
                                        if (path.size > 1) {

                                            this@MainActivity.changePositionSmoothly(playbackMarker,LatLng(path[1].lat.toDouble(),path[1].lon.toDouble()))
                                        val list = routes?.points
                                            list?.add(LatLng(path[0].lat.toDouble(),path[0].lon.toDouble()))
                                            list?.add(LatLng(path[1].lat.toDouble(),path[1].lon.toDouble()))
                                            routes?.points = list
                                        }
                                    } else {
                                        path.addAll(list)
                                    }

                                }
                            }
                        }
                    }
                }

            } )
    }

    /**
     * Returns true only when both GPS and network providers are enabled. A provider whose check
     * throws counts as off.
     */
    fun checkLocationTurnedOn() : Boolean {
        val manager: LocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gps_enabled = false
        var network_enabled = false

        try {
            gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {}

        try {
            network_enabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ex: Exception) {}

        if (gps_enabled && network_enabled) {
            return true
        }
        return false
    }
    /**
     * Each return to the screen schedules one live refresh, and onPause removes it, so none runs
     * while the screen is away.
     */
    override fun onResume() {
        showLiveTracking()
        super.onResume()
    }
    override fun onPause() {
        handler.removeCallbacks(runnable)
        super.onPause()
    }

    fun showLiveTracking() {
        // One refresh pending at a time: onResume and each live reply both ask for one, and two
        // would animate the markers twice over the same distance.
        handler.removeCallbacks(runnable)
        // The delay is 20000 ms, so a refresh comes 20 s after each request for one.
        handler.postDelayed(runnable, 20000)
    }
     /**
      * Cluster item for one point. The two-argument constructor leaves title and snippet empty and
      * index 0, and getPosition builds a new LatLng from the stored coordinates on each call.
      */
     class MyItem(lat: Double, lng: Double) : ClusterItem {
        private var lat = 0.0
        private var lng = 0.0
        private var mSnip = ""

        private  var index = 0
        private var mTitle = ""
        init {
            this.lat = lat
            this.lng = lng
        }

        /**
         * index is the item's place in locationEmployee, returned by getIndex. It is separate from
         * getPosition, which returns the LatLng.
         */
        constructor(lat: Double, lng: Double, mSnip: String, mTitle : String, index : Int) : this(lat, lng) {
            this.mSnip = mSnip
            this.index =  index
            this.mTitle = mTitle
        }

        fun getIndex(): Int {
            return index
        }

        override fun getSnippet(): String {
            return mSnip
        }

        override fun getTitle(): String {
            return mTitle
        }

        override fun getPosition(): LatLng {
            return LatLng(lat, lng)
        }

    }

    /**
     * Draws single items with the scaled custom marker and groups only clusters of three or more.
     * The base class's answer in shouldRenderAsCluster is computed and then discarded.
     */
    class MarkerClusterRenderer(val context: Context, val map: GoogleMap, clusterManager: ClusterManager<MyItem>) :
        DefaultClusterRenderer<MyItem>(
            context, map, clusterManager
        ) {
        override fun shouldRenderAsCluster(cluster: Cluster<MyItem>?): Boolean {
            super.shouldRenderAsCluster(cluster)
            return cluster != null && cluster.size >= 3
        }

        override fun onBeforeClusterItemRendered(item: MyItem?, markerOptions: MarkerOptions?) {
            val imageBitmap : BitmapDrawable = ContextCompat.getDrawable(context,R.drawable.custom_marker) as BitmapDrawable
            val updatedMarker : Bitmap = Bitmap.createScaledBitmap(imageBitmap.bitmap,100,100,false)
            markerOptions?.icon(BitmapDescriptorFactory.fromBitmap(updatedMarker))
            super.onBeforeClusterItemRendered(item, markerOptions)
        }

    }

    /**
     * Returning false lets the map apply its default behaviour for a marker tap.
     */
    override fun onMarkerClick(p0: Marker?): Boolean {
       return false
    }

}
