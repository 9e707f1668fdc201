/*
 * Turns contentType into an index-based lookup by applying it to items[index]; the result may be
 * null.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.ItemDto

internal class CheckedItemsTypeLookup(
  private val contentType: (Any?) -> Any?,
  private val items: List<ItemDto>,
) : (Int) -> Any? {
  public override fun invoke(index: Int) = contentType(items[index])
}
