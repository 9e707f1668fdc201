package ru.jalreno.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Элемент списка. checked хранится как 0/1.
 */
@Entity(tableName = "items")
data class ItemEntity(
    @PrimaryKey
    val id: Int,
    val listId: Int,
    val name: String,
    val quantity: Int = 1,
    val note: String? = null,
    val checked: Int = 0,
)
