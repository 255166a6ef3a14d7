/*
 * Holds an optional user identifier that defaults to null.
 */
package com.elretor.student

data class User(
    val _id: String? = null
)
