/*
 * Holds an authentication reply in which every field is nullable and defaults to null, so any mix
 * of token, expiry, type, message or error values may be present.
 */
package ru.jalreno.app.data.model

data class AuthResp(
    val token: String? = null,
    val access_token: String? = null,
    val refresh_token: String? = null,
    val expires_in: Int? = null,
    val refresh_expires_in: Int? = null,
    val token_type: String? = null,
    val message: String? = null,
    val error: String? = null
)
