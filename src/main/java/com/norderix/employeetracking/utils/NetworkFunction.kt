/*
 * Declares the backend's HTTP endpoints as a Retrofit interface, where each method only builds a
 * Call and nothing is sent until that Call is executed or enqueued. Only the auth call goes
 * without a key; all others send it in the X-API-KEY header, put ids in the URL path, and get
 * replies parsed by Gson, except reports, which returns the raw body.
 */
package com.norderix.employeetracking.utils

import com.norderix.employeetracking.service.LiveModel
import com.norderix.employeetracking.service.LogModel
import com.norderix.employeetracking.service.PathModel
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface NetworkFunction {

    @FormUrlEncoded
    @POST("auth")
    fun checkAuthentication(@FieldMap params: Map<String, String>): Call<ResponseModel>

    /**
     * A null credentials value leaves the X-API-KEY header out of the request rather than sending
     * it empty, as Retrofit does for any null header value.
     */
    @FormUrlEncoded
    @POST("api/employee")
    fun addEmployee(@Header("X-API-KEY") credentials: String?, @FieldMap params: Map<String, String>): Call<ResponseModel>

    @FormUrlEncoded
    @PUT("api/employee/{id}")
    fun editEmployee(@Header("X-API-KEY") credentials: String?, @FieldMap params: Map<String, String>, @Path("id") id: String): Call<ResponseModel>

    @DELETE("api/employee/{id}")
    fun deleteEmployee(@Header("X-API-KEY") credentials: String?, @Path("id") id: String): Call<ResponseModel>

    @FormUrlEncoded
    @POST("api/listener")
    fun addLocation(@Header("X-API-KEY") credentials: String?, @FieldMap params: Map<String, String>): Call<ResponseModel>

    @GET("api/employee")
    fun getAllEmployees(@Header("X-API-KEY") credentials: String?): Call<ArrayList<EmployeeModel>>

    @GET("api/listener")
    fun punchIn(@Header("X-API-KEY") credentials: String?): Call<ResponseModel>
    /**
     * These GET calls change punch state on the server yet send no body; a null id makes Retrofit
     * fail while building the request, since path values must not be null.
     */
    @GET("api/listener/pause/{id}")
    fun punchBreak(@Header("X-API-KEY") credentials: String?, @Path("id") id: String?): Call<ResponseModel>
    @GET("api/listener/end/{id}")
    fun punchOut(@Header("X-API-KEY") credentials: String?, @Path("id") id: String?): Call<ResponseModel>
    @GET("api/listener/resume/{id}")
    fun punchResume(@Header("X-API-KEY") credentials: String?, @Path("id") id: String?): Call<ResponseModel>
    @GET("api/playback/live")
    fun getEmployeeLocation(@Header("X-API-KEY") credentials: String?): Call<List<LiveModel>>
    @GET("api/playback/{id}")
    fun getEmployeeLogs(@Header("X-API-KEY") credentials: String?,@Path("id") id: String): Call<ArrayList<LogModel>>
    @GET("api/playback/tracker/{id}")
    fun getEmployeePlayback(@Header("X-API-KEY") credentials: String?,@Path("id") id: String): Call<List<PathModel>>

    /**
     * Returns the unparsed ResponseBody, so the caller reads the payload itself and must close the
     * body once done.
     */
    @POST("api/playback/{id}")
    @FormUrlEncoded
    fun reports(
        @Header("X-API-KEY") credentials: String?,
        @FieldMap params: Map<String, String>,
        @Path("id") id: String
    ): Call<ResponseBody>

}
