/*
 * Declares a Retrofit POST that sends an FCM token body to update the token of the user whose id
 * fills the path.
 */
package com.elretor.student

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

// Define Retrofit interface
interface postFCMTokenService {
    @POST("api/users/update-fcm/{id}")
    fun postFcmToken(@Path("id") id: String, @Body fcmTokenBody: FCMTokenBody): Call<Void>
}
