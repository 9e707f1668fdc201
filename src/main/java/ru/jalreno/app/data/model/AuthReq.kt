/*
 * Holds an email and a password, with an optional name defaulting to null.
 */
package ru.jalreno.app.data.model

data class AuthReq(val email: String, val password: String, val name: String? = null)
