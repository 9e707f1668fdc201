/*
 * Turns key into an index-based lookup by applying it to items[index].
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.ItemDto

internal class CheckedItemsKeyLookup(
  private val key: (ItemDto) -> Any,
  private val items: List<ItemDto>,
) : (Int) -> Any {
  public override fun invoke(index: Int) = key(items[index])
}
