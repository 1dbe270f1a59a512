package com.norderix.employeetracking.service

import com.google.gson.annotations.SerializedName

/**
 * One recorded point; start and end are the times of the day it belongs to.
 */
class PathModel {
    @SerializedName("lat") var lat: String = ""
    @SerializedName("lon") var lon: String = ""
    @SerializedName("heading") var heading: String = ""
    @SerializedName("battery") var battery: String = ""
    @SerializedName("start") var start: String = ""
    @SerializedName("end") var end: String = ""
}
