package ru.jalreno.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

class EditCategoryColorsRow(private val colorState: MutableState<String>) : (LazyListScope) -> Unit {
    override fun invoke(
        scope: LazyListScope
    ) {
        val list = CATEGORY_COLORS
        // A null key makes items keyed by position. Content type is always null through
        // EditCategoryColorsNoContentType.
        scope.items(
            list.size,
            null,
            EditCategoryColorsContentType(EditCategoryColorsNoContentType, list),
            { i -> EditCategoryColorsItem(list, colorState).invoke(this, i) }
        )
    }
}
