package com.norderix.employeetracking.utils

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NetworkInstance {
    companion object {

        private lateinit var retrofit: Retrofit

        /**
         * The base URL must end in "/", or Retrofit refuses it. Relative paths such as "auth"
         * resolve against it. The system property backend.url, where set, points it elsewhere.
         */
        private var BASE_URL = System.getProperty("backend.url", "https://backend.example/")


        val instance: Retrofit
            get() {

                // A builder is made on every access, but it is only used when the shared instance
                // is first created.
                val httpClient = OkHttpClient.Builder()
                        .readTimeout(30, TimeUnit.SECONDS)
                        .connectTimeout(30, TimeUnit.SECONDS)

                // Built once and then reused, so timeout changes here only apply on the first
                // access.
                if (!::retrofit.isInitialized) {

                    retrofit = Retrofit.Builder()
                            .baseUrl(BASE_URL)
                            .addConverterFactory(GsonConverterFactory.create())
                            .client(httpClient.build())
                            .build()
                }
                return retrofit
            }
    }
}
