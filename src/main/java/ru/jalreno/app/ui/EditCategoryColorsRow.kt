/*
 * Emits one chip per entry of CATEGORY_COLORS into a lazy list, and every chip is bound to the
 * same color state.
 */
package ru.jalreno.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

class EditCategoryColorsRow(private val colorState: MutableState<String>) : (LazyListScope) -> Unit {
    override fun invoke(
        scope: LazyListScope
    ) {
        // The key argument is null, so items are identified by their index.
        scope.items(
            CATEGORY_COLORS.size,
            null,
            EditCategoryColorsContentType(EditCategoryColorsNoContentType, CATEGORY_COLORS),
            { i -> EditCategoryColorsItem(CATEGORY_COLORS, colorState).invoke(this, i) }
        )
    }
}
