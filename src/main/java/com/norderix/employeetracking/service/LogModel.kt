package com.norderix.employeetracking.service

import com.google.gson.annotations.SerializedName

/**
 * One working day of an employee; idLog asks for its points.
 */
class LogModel {
    @SerializedName("idLog") var idLog: String = ""
    @SerializedName("start") var start: String = ""
    @SerializedName("end") var end: String = ""
}
