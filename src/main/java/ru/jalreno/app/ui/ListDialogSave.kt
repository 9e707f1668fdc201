/*
 * Reads three shared states on save and does nothing while the title is blank or whitespace only.
 */
package ru.jalreno.app.ui

import androidx.compose.runtime.MutableState

internal class ListDialogSave(
  private val onSave: (String, String?, Int?) -> Unit,
  private val title: MutableState<String>,
  private val description: MutableState<String>,
  private val categoryId: MutableState<Int?>,
) : () -> Unit {
  public override fun invoke() {
    if (title.value.isNotBlank()) {
      onSave(
        title.value.trim(),
        description.value.ifBlank { null },
        categoryId.value,
      )
    }
  }
}
