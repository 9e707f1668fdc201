/*
 * Draws the add floating action button, whose click chooses what to create. It sets showCreateItem
 * to true when a list is selected, not archived and editable; in every other case it sets
 * showCreateList to true.
 */
package ru.jalreno.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.FloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ru.jalreno.app.data.model.ListDto

internal class AppScreenFabContent(
    private val selectedList: ListDto?,
    private val canEdit: Boolean,
    private val showCreateItem: MutableState<Boolean>,
    private val showCreateList: MutableState<Boolean>,
) {
    @Composable
    fun invoke(scope: AnimatedVisibilityScope) {
        // Keyed on selectedList and canEdit; for example, an archived selected list with canEdit
        // true fails the check and opens list creation.
        val onClick = remember(selectedList, canEdit) {
            {
                if (selectedList != null && selectedList.archived_at == null && canEdit) {
                    showCreateItem.value = true
                } else {
                    showCreateList.value = true
                }
            }
        }
        FloatingActionButton(
            onClick = onClick,
            content = AppScreenTexts.addIcon,
        )
    }
}
