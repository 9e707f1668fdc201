/*
 * Adapts the view model's clear-checked-items action to a plain no-argument callback.
 */
package ru.jalreno.app.ui

internal class ClearCheckedItemsFunction(private val vm: AppViewModel) : () -> Unit {

    override fun invoke() {
        vm.clearCheckedItems()
    }
}
