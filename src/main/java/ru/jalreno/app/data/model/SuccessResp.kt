/*
 * Holds one boolean success flag and no other fields.
 */
package ru.jalreno.app.data.model

data class SuccessResp(val success: Boolean)
