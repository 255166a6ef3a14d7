/*
 * Gson-mapped model holding a user's identifier, read from the JSON key _id.
 */
package com.elretor.student.models

import com.google.gson.annotations.SerializedName

data class User (
    @SerializedName("_id")
    var _id : String? = null
)
