/*
 * Tracks the device's location while started and posts each fix to the server. onStartCommand
 * first clears any earlier registration through stopLocation, then asks the fused provider for
 * high-accuracy updates delivered on the main looper. Each delivered location goes to
 * sendLocation, which reads the battery level and enqueues an addLocation call with the saved
 * token. The client and callback live in the companion object, shared by every instance, so
 * stopLocation can end the updates from outside without a reference to the service.
 */
package com.norderix.employeetracking.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.os.BatteryManager
import android.os.IBinder
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.norderix.employeetracking.utils.NetworkFunction
import com.norderix.employeetracking.utils.NetworkInstance
import com.norderix.employeetracking.utils.ResponseModel
import com.norderix.employeetracking.utils.TokenPreference
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Runs while the working day runs and sends each location fix, with heading and battery, to
 * api/listener.
 */
class MyService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Removing the earlier callback first means a repeated start replaces the registration
        // instead of adding a second one that would send every fix twice.
        stopLocation()
        // Asks for a fix about every 10 s, and accepts them as often as every 5 s when they come
        // sooner.
        val request = LocationRequest.create().apply {
            interval = 10000
            fastestInterval = 5000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // One result can carry several locations; each is sent as its own request.
                result.locations.forEach { sendLocation(it) }
            }
        }
        // Both are kept so that stopLocation can remove exactly this callback from this client.
        client = LocationServices.getFusedLocationProviderClient(this)
        locationCallback = callback
        client?.requestLocationUpdates(request, callback, Looper.getMainLooper())
        // If the system kills the service, START_STICKY has it recreated, and onStartCommand then
        // registers again.
        return START_STICKY
    }

    override fun onDestroy() {
        // Without this, updates would keep arriving and being sent after the service has stopped.
        stopLocation()
        super.onDestroy()
    }

    private fun sendLocation(location: android.location.Location) {
        // The battery level is read at send time, as a percentage from 0 to 100.
        val battery = (getSystemService(BATTERY_SERVICE) as BatteryManager)
            .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Every value goes to the server as a string.
        val map = HashMap<String, String>()
        map["lat"] = "${location.latitude}"
        map["lon"] = "${location.longitude}"
        map["heading"] = "${location.bearing}"
        map["battery"] = "$battery"
        NetworkInstance.instance.create(NetworkFunction::class.java)
            .addLocation(TokenPreference.getApi(this), map)
            .enqueue(object : Callback<ResponseModel> {
                override fun onFailure(call: Call<ResponseModel>, t: Throwable) {
                }

                override fun onResponse(call: Call<ResponseModel>, response: Response<ResponseModel>) {
                }
            })
    }

    companion object {
        private var client: FusedLocationProviderClient? = null
        private var locationCallback: LocationCallback? = null

        /**
         * Ends the location updates; the service sends nothing more until it is started again.
         */
        fun stopLocation() {
            // Only the callback is cleared, so a second call finds nothing to remove and does
            // nothing.
            locationCallback?.let { client?.removeLocationUpdates(it) }
            locationCallback = null
        }
    }
}
