package ru.jalreno.app.ui

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

// WS проверяет generation, чтобы stale socket не ломал current session
class AppViewModelSocketListener(
  private val jwtToken: String,
  private val listId: Int,
  private val generation: Int,
  private val viewModel: AppViewModel,
) : WebSocketListener() {

  // После connect сразу subscribe на текущий listId
  override fun onOpen(
    webSocket: WebSocket,
    response: Response,
  ) {
    val subscribe =
      JSONObject().apply {
        put("action", "subscribe")
        put("token", jwtToken)
        put("list_id", listId)
      }
    webSocket.send(subscribe.toString())
  }

  // Тут обрабатываются list updates и статус подписки
  override fun onMessage(
    webSocket: WebSocket,
    text: String,
  ) {
    // Messages from an older generation's socket are ignored, so they cannot reload items or
    // overwrite status.
    if (generation != viewModel.wsGeneration) return

    // Unparsable JSON or a missing type field drops the message instead of throwing.
    val type = runCatching { JSONObject(text).getString("type") }.getOrNull() ?: return

    // Any item change triggers a full reload rather than applying the payload.
    when (type) {
      "item_created", "item_updated", "item_deleted" -> viewModel.loadItems()

      "subscribed" -> {
        viewModel.wsListId = listId
        // A successful subscribe resets the reconnect delay to two seconds.
        viewModel.wsReconnectDelay = 2_000L
        viewModel._state.value = viewModel._state.value.copy(rtStatus = "Connected")
      }

      "subscribe_ok" -> {
        viewModel.wsListId = listId
        viewModel.wsReconnectDelay = 2_000L
        viewModel._state.value = viewModel._state.value.copy(rtStatus = "Connected")
      }

      "error" -> {
        viewModel.wsListId = null
        viewModel._state.value = viewModel._state.value.copy(rtStatus = "Disconnected")
      }
    }
  }

  override fun onFailure(
    webSocket: WebSocket,
    t: Throwable,
    response: Response?,
  ) {
    // Если generation уже сменилась, это stale socket и его failure нельзя запускать reconnect логику
    if (generation != viewModel.wsGeneration) return
    // wsListId stays null until a new subscribe reply confirms the list.
    viewModel.wsListId = null
    viewModel._state.value = viewModel._state.value.copy(rtStatus = "Connecting...")
    viewModel.scheduleReconnect(
      jwtToken = jwtToken,
      listId = listId,
      generation = generation,
    )
  }

  override fun onClosed(
    webSocket: WebSocket,
    code: Int,
    reason: String,
  ) {
    // Clean close имеет смысл только для current generation, иначе старый сокет может сбросить новый статус
    if (generation != viewModel.wsGeneration) return
    viewModel.wsListId = null

    // Code 1000 is a normal close: stay disconnected with no reconnect; any other code retries.
    if (code == 1000) {
      viewModel._state.value = viewModel._state.value.copy(rtStatus = "Disconnected")
      return
    }

    viewModel._state.value = viewModel._state.value.copy(rtStatus = "Connecting...")
    viewModel.scheduleReconnect(
      jwtToken = jwtToken,
      listId = listId,
      generation = generation,
    )
  }
}
