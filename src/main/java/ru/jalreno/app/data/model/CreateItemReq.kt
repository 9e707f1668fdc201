/*
 * Carries an item name, a quantity that defaults to one, and an optional note.
 */
package ru.jalreno.app.data.model

data class CreateItemReq(val name: String, val quantity: Int = 1, val note: String? = null)
