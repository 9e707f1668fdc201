/*
 * Turns a per-item key function into an index-based one by reading items[i].
 */
package ru.jalreno.app.ui

class EditCategoryColorsKey(private val key: (String) -> Any?, private val items: List<String>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
