/*
 * Wraps a required, non-null list of ItemDto values in items.
 */
package ru.jalreno.app.data.model

data class ItemsResp(val items: List<ItemDto>)
