package com.elrivel.distancesdk.main

import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The top-level private modifier keeps this constant visible only within this file.
 */
private const val FITNESS_DATA = "{path}"

private const val API_KEY_HEADER = "x-api-key"

/**
 * The fitness upload API at the endPoint given to the SDK.
 */
interface StepDistanceService {

    /**
     * Posts the records as JSON to [path] under the endPoint; a path such as "api/v1/fitness"
     * stays whole.
     */
    @POST(FITNESS_DATA)
    fun updateFitnessData(
        @Body body: FitnessDataListDTO,
        @Path(value = "path", encoded = true) path: String
    ): Call<FitnessDataDAO>

    companion object {
        /**
         * [endPoint] is the base URL and ends with "/"; [apiKey] goes with every request. Answers
         * come back on the main thread, where the callers show toasts and observe work.
         */
        fun createForFitnessData(endPoint: String, apiKey: String): StepDistanceService {
            val client = OkHttpClient.Builder()
                .connectTimeout(StepDistance.TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(StepDistance.TIME_OUT, TimeUnit.SECONDS)
                .addInterceptor { chain ->
                    chain.proceed(chain.request().newBuilder().header(API_KEY_HEADER, apiKey).build())
                }
                .build()
            val mainThread = Handler(Looper.getMainLooper())
            return Retrofit.Builder()
                .baseUrl(endPoint)
                .client(client)
                .callbackExecutor { mainThread.post(it) }
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(StepDistanceService::class.java)
        }
    }
}
