package com.elretor.student

/**
 * Carries one nullable token string; as a data class it gets equality and copy.
 */
data class FCMTokenBody(
    val token: String?
)
