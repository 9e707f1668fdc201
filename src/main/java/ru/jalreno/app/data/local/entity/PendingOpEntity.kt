package ru.jalreno.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Отложенная операция над элементом списка.
 *
 * payload — сериализованное тело операции в виде строки.
 */
@Entity(tableName = "pending_ops")
data class PendingOpEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val type: String,
    val listId: Int,
    val itemId: Int = 0,
    val payload: String,
    val createdAt: Long = System.currentTimeMillis(),
)
