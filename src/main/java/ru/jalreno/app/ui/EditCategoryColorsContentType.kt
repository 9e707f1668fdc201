/*
 * Turns a per-item content-type function into an index-based one by reading items[i].
 */
package ru.jalreno.app.ui

class EditCategoryColorsContentType(private val contentType: (String) -> Any?, private val items: List<String>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
