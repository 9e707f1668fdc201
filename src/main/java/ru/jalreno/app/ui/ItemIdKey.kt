/*
 * Keys each item by its id, returned as Any.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.ItemDto

internal val ItemIdKey: (ItemDto) -> Any = { it.id }
