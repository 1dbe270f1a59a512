/*
 * Employee record whose fields Gson fills from the JSON keys named in each SerializedName.
 */
package com.norderix.employeetracking.utils

import com.google.gson.annotations.SerializedName

class EmployeeModel {
    @SerializedName("idUser") var idUser: String = ""
    @SerializedName("mobileNumber") var mobile: String = ""
    @SerializedName("fullName") var name: String = ""
    @SerializedName("idRole") var role: String = ""
    @SerializedName("lastLogin") var logged: String = ""
    /**
     * Local selection state, set by EmpAdapter.showSelected.
     */
    var isSelected: Boolean = false
}
