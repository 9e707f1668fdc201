package ru.jalreno.app.data.local.entity

/**
 * Элемент списка. checked хранится как 0/1.
 */
data class ItemEntity(
    val id: Int,
    val listId: Int,
    val name: String,
    val quantity: Int = 1,
    val note: String? = null,
    val checked: Int = 0,
)
