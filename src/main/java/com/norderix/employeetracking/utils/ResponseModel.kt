/*
 * Gson target for server replies; each field starts as an empty string, which stays when the reply
 * lacks that key.
 */
package com.norderix.employeetracking.utils

import com.google.gson.annotations.SerializedName

class ResponseModel {

    @SerializedName("code")
    var code = ""

    @SerializedName("message")
    var message = ""

    @SerializedName("id")
    var idUser = ""

    @SerializedName("token")
    var token = ""

    @SerializedName("role")
    var role = ""


    @SerializedName("total")
    var total = ""

}
