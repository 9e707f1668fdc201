/*
 * Writes each new text into the shared input state, unchanged and untrimmed.
 */
package ru.jalreno.app.ui

import androidx.compose.runtime.MutableState

internal class JoinDialogInputChange(
  private val input: MutableState<String>,
) : (String) -> Unit {
  public override fun invoke(text: String) {
    input.value = text
  }
}
