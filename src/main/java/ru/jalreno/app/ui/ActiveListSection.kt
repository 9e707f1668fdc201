/*
 * Renders the active list's header and turns its actions into state: edit, delete, archive and
 * restore store the list in shared MutableState slots, and sharing asks the view model for shares
 * and an invite before raising showShares.
 */
package ru.jalreno.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.jalreno.app.data.model.ListDto

internal class ActiveListSection(
    private val active: ListDto,
    private val canEdit: Boolean,
    private val listToEdit: MutableState<ListDto?>,
    private val listToDelete: MutableState<ListDto?>,
    private val vm: AppViewModel,
    private val showShares: MutableState<Boolean>,
    private val listToArchive: MutableState<ListDto?>,
    private val listToRestore: MutableState<ListDto?>,
) {

    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        ActiveListHeader(
            active,
            canEdit,
            remember(active) { { listToEdit.value = active } },
            remember(active) { { listToDelete.value = active } },
            {
                vm.loadShares()
                vm.loadInvite()
                showShares.value = true
            },
            remember(active) { { listToArchive.value = active } },
            remember(active) { { listToRestore.value = active } },
        )
    }
}
