/*
 * Fills a lazy list with one assist chip per entry of CATEGORY_ICONS, and every chip shares one
 * icon state. Tapping a chip writes its string into that state. Each chip reads the state while
 * composing, so the chosen chip then shows a check mark on a primary-container background. The
 * other chips show their icon text in the default chip colors.
 */
package ru.jalreno.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class CategoriesSheetIconsLambda(private val newIcon: MutableState<String>) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // No key is passed, so chips are identified by their position in CATEGORY_ICONS.
        scope.items(CATEGORY_ICONS) { icon ->
            AssistChip(
                onClick = { newIcon.value = icon },
                label = { if (newIcon.value == icon) Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(16.dp)) else Text(icon, style = MaterialTheme.typography.labelSmall) },
                colors = if (newIcon.value == icon) AssistChipDefaults.assistChipColors(containerColor = MaterialTheme.colorScheme.primaryContainer) else AssistChipDefaults.assistChipColors()
            )
        }
    }
}
