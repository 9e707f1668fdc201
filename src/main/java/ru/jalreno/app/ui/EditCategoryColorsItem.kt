/*
 * Draws one color chip for the color string at index i, filled with its parsed color. A click
 * stores that string in the shared color state, and the label shows a check when the state
 * matches.
 */
package ru.jalreno.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class EditCategoryColorsItem(private val items: List<String>, private val colorState: MutableState<String>) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val c = items[i]
        // Unparseable color strings fall back to a neutral slate color
        val color = parseColor(c)
        // The click handler is remembered per color string, while the label checker is rebuilt on
        // each composition and reads the state live.
        AssistChip(
            onClick = remember(c) { EditCategoryDialogColorSelect(c, colorState) },
            label = { EditCategoryDialogColorCheck(c, colorState)() },
            colors = AssistChipDefaults.assistChipColors(containerColor = color)
        )
    }
}
