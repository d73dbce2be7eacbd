/*
 * Builds one Retrofit client that posts push messages as JSON; it is created on the first use of
 * RetrofitInstance, so the URL property is read only then.
 */
package com.alledor.eggsmash.model

import com.alledor.eggsmash.Const
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * The push endpoint. The system property "eggsmash.push.url" overrides Const.BASE_URL.
 */
object RetrofitInstance {
    val api: NotificationAPI = Retrofit.Builder()
        .baseUrl(System.getProperty("eggsmash.push.url", Const.BASE_URL).trimEnd('/') + "/")
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(NotificationAPI::class.java)
}

interface NotificationAPI {
    @Headers("Content-Type: ${Const.CONTENT_TYPE}")
    @POST("fcm/send")
    suspend fun postNotification(@Body notification: PushNotification): Response<ResponseBody>
}
