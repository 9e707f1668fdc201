/*
 * Wraps a list of CategoryDto values in a single categories field.
 */
package ru.jalreno.app.data.model

data class CategoriesResp(val categories: List<CategoryDto>)
