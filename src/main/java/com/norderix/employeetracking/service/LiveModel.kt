package com.norderix.employeetracking.service

import com.google.gson.annotations.SerializedName

/**
 * One employee whose day is running, with path holding the latest point of that day.
 */
class LiveModel {
    @SerializedName("idUser") var idUser: String = ""
    @SerializedName("fullName") var name: String = ""
    @SerializedName("mobileNumber") var mobile: String = ""
    @SerializedName("path") var path: PathModel = PathModel()
}
