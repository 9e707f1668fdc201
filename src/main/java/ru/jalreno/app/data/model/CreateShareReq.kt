/*
 * Pairs an email with a role string, and neither has a default value.
 */
package ru.jalreno.app.data.model

data class CreateShareReq(val email: String, val role: String)
