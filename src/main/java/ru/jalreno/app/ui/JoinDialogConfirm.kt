/*
 * Ignores blank input; otherwise passes it trimmed to onJoin, so "  ab " sends "ab".
 */
package ru.jalreno.app.ui

import androidx.compose.runtime.MutableState

internal class JoinDialogConfirm(
  private val onJoin: (String) -> Unit,
  private val input: MutableState<String>,
) : () -> Unit {
  public override fun invoke() {
    if (input.value.isNotBlank()) onJoin(input.value.trim())
  }
}
