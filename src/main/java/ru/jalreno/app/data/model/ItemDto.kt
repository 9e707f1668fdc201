/*
 * Describes one item; note defaults to null and checked defaults to zero.
 */
package ru.jalreno.app.data.model

data class ItemDto(
    val id: Int,
    val name: String,
    val quantity: Int,
    val note: String? = null,
    val checked: Int = 0
)
