/*
 * Content-type function that returns null for every item, whatever the item is.
 */
package ru.jalreno.app.ui

object EditCategoryColorsNoContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
