/*
 * Fetches categories from the repository and unwraps the list from the response.
 */
package ru.jalreno.app.ui

import ru.jalreno.app.data.model.CategoryDto

suspend fun AppViewModel.loadCategories(token: String): List<CategoryDto> {
  return repo.categories(token).categories
}
