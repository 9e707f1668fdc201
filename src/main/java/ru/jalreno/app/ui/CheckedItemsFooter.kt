/*
 * Draws a lazy-list row that sets off checked entries: a faded divider, a small label with the
 * checked count, then a clear button or a second divider.
 */
package ru.jalreno.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.jalreno.app.data.model.ItemDto

internal class CheckedItemsFooter(
    private val checked: List<ItemDto>,
    private val canEdit: Boolean,
    private val onClearChecked: () -> Unit,
) {
  @Composable
  public fun LazyItemScope.Content() {
    Row(
      modifier = Modifier
          .fillMaxWidth()
          .animateItem()
          .padding(vertical = 4.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Weight 1f gives this divider all width the label and trailing element leave over. When the
      // second divider also takes 1f, the two split that width and centre the label.
      HorizontalDivider(
        modifier = Modifier.weight(1f),
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f),
      )
      // The number is only checked.size, so three checked items end the label in 3, and an empty
      // list shows 0.
      Text(
        text = "Куплено · ${checked.size}",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
      // With editing allowed the button replaces the right divider, so the left one fills the
      // remaining width.
      if (canEdit) {
        // onClearChecked gets no argument; what to clear is left to the caller.
        TextButton(
          onClick = onClearChecked,
          content = { Text(text = "Очистить") },
        )
      } else {
        HorizontalDivider(
          modifier = Modifier.weight(1f),
          color = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f),
        )
      }
    }
  }
}
