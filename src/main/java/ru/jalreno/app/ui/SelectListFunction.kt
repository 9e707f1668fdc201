/*
 * Adapts the view model's list selection to a callback taking a list id.
 */
package ru.jalreno.app.ui

internal class SelectListFunction(private val vm: AppViewModel) : (Int) -> Unit {

    override fun invoke(listId: Int) {
        vm.selectList(listId)
    }
}
