/*
 * String codes naming each kind of deferred operation on list items; each value matches its
 * constant's name.
 */
package ru.jalreno.app.data.local.entity

/**
 * Тип отложенной операции.
 */
object PendingOp {
    const val CREATE_ITEM = "CREATE_ITEM"
    const val UPDATE_ITEM = "UPDATE_ITEM"
    const val TOGGLE_ITEM = "TOGGLE_ITEM"
    const val DELETE_ITEM = "DELETE_ITEM"
}
