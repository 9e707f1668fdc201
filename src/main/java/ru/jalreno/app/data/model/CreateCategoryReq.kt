/*
 * Carries a new category's name, with color and icon optional and null by default.
 */
package ru.jalreno.app.data.model

data class CreateCategoryReq(val name: String, val color: String? = null, val icon: String? = null)
