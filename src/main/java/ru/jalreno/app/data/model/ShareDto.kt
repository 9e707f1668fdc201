/*
 * Holds one share entry: id, email and role, plus a name that defaults to null.
 */
package ru.jalreno.app.data.model

data class ShareDto(
    val id: Int,
    val email: String,
    val name: String? = null,
    val role: String
)
