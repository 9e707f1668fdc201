/*
 * Renders one row of the checked-items list in a LazyItemScope: invoke takes items[index] and
 * hands it to ItemRow with the shared edit flag, callbacks and placement animation.
 */
package ru.jalreno.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.jalreno.app.data.model.ItemDto

internal class CheckedItemRowItem(
  private val items: List<ItemDto>,
  private val canEdit: Boolean,
  private val onToggle: (ItemDto, Boolean) -> Unit,
  private val onEdit: (ItemDto) -> Unit,
  private val onDelete: (ItemDto) -> Unit,
) {
  @Composable
  public fun LazyItemScope.invoke(index: Int) {
    // An index outside items throws, so the list must be sized from these items.
    val item = items[index]
    ItemRow(
        item = item,
        canEdit = canEdit,
        onToggle = onToggle,
        onEdit = onEdit,
        onDelete = onDelete,
        modifier = Modifier.animateItem(),
      )
  }
}
