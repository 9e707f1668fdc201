/*
 * Builds the items of a list's header dropdown menu inside a column scope. Share is always shown,
 * and without edit rights it is the only item. With edit rights, an active list (archived_at null)
 * adds Edit and Archive, an archived one adds Restore, and Delete follows in both cases. Each item
 * runs its callback and then sets the shared menuExpanded flag to false, so choosing any item also
 * closes the menu.
 */
package ru.jalreno.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ru.jalreno.app.data.model.ListDto

internal class ActiveListHeaderMenuContent(
    private val onShares: () -> Unit,
    private val canEdit: Boolean,
    private val list: ListDto,
    private val onEdit: () -> Unit,
    private val onArchive: () -> Unit,
    private val onRestore: () -> Unit,
    private val onDelete: () -> Unit,
    private val menuExpanded: MutableState<Boolean>,
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        // Keyed on onShares, so the click lambda is rebuilt only when that callback changes; the
        // other items follow the same pattern with their own callback.
        val sharesClick = remember(onShares) {
            {
                onShares()
                menuExpanded.value = false
            }
        }
        DropdownMenuItem(
            onClick = sharesClick,
            text = AppScreenTexts.shareText,
            leadingIcon = AppScreenTexts.shareIcon,
        )
        // Without edit rights the menu ends after Share, so none of the edit, archive, restore or
        // delete items appear.
        if (!canEdit) return

        // An active list offers Edit and Archive.
        if (list.archived_at == null) {
            val editClick = remember(onEdit) {
                {
                    onEdit()
                    menuExpanded.value = false
                }
            }
            DropdownMenuItem(
                onClick = editClick,
                text = AppScreenTexts.editText,
                leadingIcon = AppScreenTexts.editIcon,
            )
            val archiveClick = remember(onArchive) {
                {
                    onArchive()
                    menuExpanded.value = false
                }
            }
            DropdownMenuItem(
                onClick = archiveClick,
                text = AppScreenTexts.archiveText,
                leadingIcon = AppScreenTexts.archiveIcon,
            )
        }

        // An archived list offers Restore instead; this check is the exact opposite of the one
        // above, so exactly one of the two branches runs.
        if (list.archived_at != null) {
            val restoreClick = remember(onRestore) {
                {
                    onRestore()
                    menuExpanded.value = false
                }
            }
            DropdownMenuItem(
                onClick = restoreClick,
                text = AppScreenTexts.restoreText,
                leadingIcon = AppScreenTexts.restoreIcon,
            )
        }

        // Delete is offered for both active and archived lists, after the state-specific items.
        val deleteClick = remember(onDelete) {
            {
                onDelete()
                menuExpanded.value = false
            }
        }
        DropdownMenuItem(
            onClick = deleteClick,
            text = AppScreenTexts.deleteText,
            leadingIcon = AppScreenTexts.deleteIcon,
        )
    }
}
