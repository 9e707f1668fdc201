/*
 * Marks a list for restoring by writing it into shared state; each call replaces the previous
 * choice.
 */
package ru.jalreno.app.ui

import androidx.compose.runtime.MutableState
import ru.jalreno.app.data.model.ListDto

internal class RestoreListSelection(private val listToRestore: MutableState<ListDto?>) : (ListDto) -> Unit {

    override fun invoke(list: ListDto) {
        listToRestore.value = list
    }
}
