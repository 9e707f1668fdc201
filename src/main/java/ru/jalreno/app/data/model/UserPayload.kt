/*
 * Holds a user's id, email and name, all three required and non-null.
 */
package ru.jalreno.app.data.model

data class UserPayload(
    val id: Int,
    val email: String,
    val name: String
)
