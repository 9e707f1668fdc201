package ru.jalreno.app.data.local.entity

/**
 * Отложенная операция над элементом списка.
 *
 * payload — сериализованное тело операции в виде строки.
 */
data class PendingOpEntity(
    val id: Long = 0,
    val type: String,
    val listId: Int,
    val itemId: Int = 0,
    val payload: String,
    val createdAt: Long = System.currentTimeMillis(),
)
