/*
 * All four fields are nullable and default to null, so any subset may be given.
 */
package ru.jalreno.app.data.model

data class UpdateItemReq(
    val name: String? = null,
    val quantity: Int? = null,
    val note: String? = null,
    val checked: Boolean? = null
)
