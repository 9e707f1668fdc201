// STAND-IN: this file stands in for the app's real backend (its REST API and its live-update
// WebSocket), which can't be had here. It keeps everything in memory, is served by okhttp's
// MockWebServer on 127.0.0.1 (a free port), and is started in-process by the tests and by the
// README's start command. Only what the app calls (data/remote/Api.kt and the socket) is here.
package ru.jalreno.app.stub

import java.net.InetAddress
import java.time.Instant
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class StubBackend {
    private class HttpError(val code: Int, message: String) : Exception(message)

    private class User(val id: Int, val email: String, var name: String, var password: String)
    private class Token(val userId: Int, var expiresAt: Long)
    private class ShopList(
        val id: Int, val ownerId: Int, var title: String, var description: String?,
        var categoryId: Int?, var archivedAt: String? = null,
    )
    private class Share(val id: Int, val listId: Int, val userId: Int, var role: String)
    private class Invite(val token: String, val role: String)
    private class Category(val id: Int, val userId: Int, var name: String, var color: String?, var icon: String?)
    private class Item(val id: Int, val listId: Int, var name: String, var quantity: Int, var note: String?, var checked: Int = 0)

    private val lock = Any()
    private var nextId = 1
    private val users = mutableListOf<User>()
    private val accessTokens = mutableMapOf<String, Token>()
    private val refreshTokens = mutableMapOf<String, Token>()
    private val lists = mutableListOf<ShopList>()
    private val shares = mutableListOf<Share>()
    private val invites = mutableMapOf<Int, Invite>()
    private val categories = mutableListOf<Category>()
    private val items = mutableListOf<Item>()
    private val subscribers = mutableMapOf<WebSocket, Int>()

    private val server = MockWebServer()

    /** The address to give the app's backend setting, e.g. http://127.0.0.1:41234/ */
    val url: String get() = server.url("/").toString()

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun shutdown() = server.shutdown()

    /** Lets a test make every access token stale, so the app's refresh-once path runs. */
    fun expireAccessTokens() = synchronized(lock) { accessTokens.values.forEach { it.expiresAt = 0 } }

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty().substringBefore('?').split('/').filter { it.isNotEmpty() }
        if (path == listOf("ws")) return MockResponse().withWebSocketUpgrade(SocketListener())
        val body = request.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        return try {
            val (code, json) = synchronized(lock) { route(request.method.orEmpty(), path, body, request.getHeader("Authorization")) }
            MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(json.toString())
        } catch (e: HttpError) {
            MockResponse().setResponseCode(e.code).setHeader("Content-Type", "application/json")
                .setBody(JSONObject().put("error", e.message).toString())
        }
    }

    private fun route(method: String, path: List<String>, body: JSONObject, auth: String?): Pair<Int, JSONObject> {
        when (path.firstOrNull()) {
            "register" -> return register(body)
            "login" -> return 200 to login(body)
            "refresh" -> return 200 to refresh(body)
            "logout" -> {
                refreshTokens.remove(body.optString("refresh_token"))
                return 200 to success()
            }
        }
        val user = authorize(auth)
        val id = path.getOrNull(1)?.toIntOrNull()
        return when {
            path == listOf("me") && method == "GET" -> 200 to JSONObject().put("user", userJson(user))
            path == listOf("me") && method == "PUT" -> 200 to updateProfile(user, body)
            path == listOf("join") && method == "POST" -> 200 to join(user, body)
            path == listOf("lists") && method == "GET" -> 200 to JSONObject().put("lists", JSONArray(visibleLists(user).map { listJson(it, user) }))
            path == listOf("lists") && method == "POST" -> 201 to createList(user, body)
            path.firstOrNull() == "lists" && id != null -> 200 to listRoute(method, user, id, path.drop(2), body)
            path == listOf("categories") && method == "GET" -> 200 to JSONObject().put("categories", JSONArray(categories.filter { it.userId == user.id }.map { categoryJson(it) }))
            path == listOf("categories") && method == "POST" -> {
                val category = Category(nextId++, user.id, requireText(body, "name", "Название категории обязательно"), body.optNullable("color"), body.optNullable("icon"))
                categories += category
                201 to JSONObject().put("id", category.id)
            }
            path.firstOrNull() == "categories" && id != null && path.size == 2 -> 200 to categoryRoute(method, user, id, body)
            else -> throw HttpError(404, "Не найдено")
        }
    }

    private fun listRoute(method: String, user: User, listId: Int, rest: List<String>, body: JSONObject): JSONObject {
        val list = lists.find { it.id == listId && roleOf(it, user) != null } ?: throw HttpError(404, "Список не найден")
        val itemId = rest.getOrNull(1)?.toIntOrNull()
        when {
            rest.isEmpty() && method == "PUT" -> {
                requireEdit(list, user)
                list.title = requireText(body, "title", "Название списка обязательно")
                list.description = body.optNullable("description")
                list.categoryId = ownCategory(user, body)
            }
            rest.isEmpty() && method == "DELETE" -> {
                requireEdit(list, user)
                lists.remove(list)
                items.removeAll { it.listId == listId }
                shares.removeAll { it.listId == listId }
                invites.remove(listId)
            }
            rest == listOf("archive") && method == "POST" -> {
                requireEdit(list, user)
                list.archivedAt = Instant.now().toString()
            }
            rest == listOf("unarchive") && method == "POST" -> {
                requireEdit(list, user)
                list.archivedAt = null
            }
            rest == listOf("items") && method == "GET" ->
                return JSONObject().put("items", JSONArray(items.filter { it.listId == listId }.map { itemJson(it) }))
            rest == listOf("items") && method == "POST" -> {
                requireEdit(list, user)
                val item = Item(nextId++, listId, requireText(body, "name", "Название обязательно"), body.optInt("quantity", 1), body.optNullable("note"))
                items += item
                broadcast(listId, JSONObject().put("type", "item_created").put("list_id", listId).put("item", itemJson(item)))
                return JSONObject().put("id", item.id)
            }
            rest.firstOrNull() == "items" && itemId != null && rest.size == 2 -> {
                requireEdit(list, user)
                val item = items.find { it.id == itemId && it.listId == listId } ?: throw HttpError(404, "Элемент не найден")
                if (method == "DELETE") {
                    items.remove(item)
                    broadcast(listId, JSONObject().put("type", "item_deleted").put("list_id", listId).put("item_id", itemId))
                } else if (method == "PUT") {
                    if (body.has("name")) item.name = requireText(body, "name", "Название обязательно")
                    if (body.has("quantity")) item.quantity = body.getInt("quantity")
                    if (body.has("note")) item.note = body.optNullable("note")
                    if (body.has("checked")) item.checked = if (body.getBoolean("checked")) 1 else 0
                    broadcast(listId, JSONObject().put("type", "item_updated").put("list_id", listId).put("item", itemJson(item)))
                } else throw HttpError(405, "Метод не поддерживается")
            }
            rest == listOf("share") && method == "GET" ->
                return JSONObject().put("shares", JSONArray(shares.filter { it.listId == listId }.map { shareJson(it) }))
            rest == listOf("share") && method == "POST" -> {
                requireOwner(list, user)
                val role = body.optString("role")
                if (role != "editor" && role != "viewer") throw HttpError(400, "Неверная роль")
                val email = body.optString("email").trim()
                val target = users.find { it.email.equals(email, ignoreCase = true) } ?: throw HttpError(404, "Пользователь не найден")
                if (target.id == list.ownerId) throw HttpError(400, "Нельзя поделиться списком с владельцем")
                val share = shares.find { it.listId == listId && it.userId == target.id }
                if (share != null) share.role = role else shares += Share(nextId++, listId, target.id, role)
            }
            rest.firstOrNull() == "share" && itemId != null && rest.size == 2 && method == "DELETE" -> {
                requireOwner(list, user)
                if (!shares.removeAll { it.id == itemId && it.listId == listId }) throw HttpError(404, "Доступ не найден")
            }
            rest == listOf("invite") && method == "GET" -> {
                requireOwner(list, user)
                return JSONObject().put("invite", invites[listId]?.let { inviteJson(it) })
            }
            rest == listOf("invite") && method == "POST" -> {
                requireOwner(list, user)
                val role = body.optString("role", "editor")
                if (role != "editor" && role != "viewer") throw HttpError(400, "Неверная роль")
                val invite = Invite(UUID.randomUUID().toString().replace("-", ""), role)
                invites[listId] = invite
                return JSONObject().put("invite", inviteJson(invite))
            }
            rest == listOf("invite") && method == "DELETE" -> {
                requireOwner(list, user)
                invites.remove(listId)
            }
            else -> throw HttpError(404, "Не найдено")
        }
        return success()
    }

    private fun categoryRoute(method: String, user: User, id: Int, body: JSONObject): JSONObject {
        val category = categories.find { it.id == id && it.userId == user.id } ?: throw HttpError(404, "Категория не найдена")
        when (method) {
            "PUT" -> {
                category.name = requireText(body, "name", "Название категории обязательно")
                category.color = body.optNullable("color")
                category.icon = body.optNullable("icon")
            }
            "DELETE" -> {
                categories.remove(category)
                lists.filter { it.categoryId == id }.forEach { it.categoryId = null }
            }
            else -> throw HttpError(405, "Метод не поддерживается")
        }
        return success()
    }

    private fun register(body: JSONObject): Pair<Int, JSONObject> {
        val email = requireText(body, "email", "Укажите email").trim()
        val password = requireText(body, "password", "Укажите пароль")
        val name = requireText(body, "name", "Укажите имя").trim()
        if (!email.contains('@')) throw HttpError(400, "Неверный email")
        if (password.length < 6) throw HttpError(400, "Пароль должен быть не короче 6 символов")
        if (users.any { it.email.equals(email, ignoreCase = true) }) throw HttpError(409, "Пользователь с таким email уже существует")
        users += User(nextId++, email, name, password)
        return 201 to JSONObject().put("message", "Регистрация прошла успешно. Теперь войдите.")
    }

    private fun login(body: JSONObject): JSONObject {
        val user = users.find { it.email.equals(body.optString("email").trim(), ignoreCase = true) && it.password == body.optString("password") }
            ?: throw HttpError(401, "Неверный email или пароль")
        return issueTokens(user.id)
    }

    /** A refresh token is used once: the reply carries a new pair and the old one stops working. */
    private fun refresh(body: JSONObject): JSONObject {
        val old = refreshTokens.remove(body.optString("refresh_token"))
        if (old == null || old.expiresAt < System.currentTimeMillis()) throw HttpError(401, "Сессия истекла")
        return issueTokens(old.userId)
    }

    private fun issueTokens(userId: Int): JSONObject {
        val now = System.currentTimeMillis()
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = Token(userId, now + ACCESS_TTL_SECONDS * 1000L)
        refreshTokens[refresh] = Token(userId, now + REFRESH_TTL_SECONDS * 1000L)
        return JSONObject().put("access_token", access).put("refresh_token", refresh).put("token_type", "Bearer")
            .put("expires_in", ACCESS_TTL_SECONDS).put("refresh_expires_in", REFRESH_TTL_SECONDS)
    }

    private fun userFor(accessToken: String?): User? {
        val token = accessTokens[accessToken] ?: return null
        if (token.expiresAt < System.currentTimeMillis()) return null
        return users.find { it.id == token.userId }
    }

    /** The header must be exactly "Bearer <access token>". */
    private fun authorize(header: String?): User =
        userFor(header?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")) ?: throw HttpError(401, "Требуется авторизация")

    private fun updateProfile(user: User, body: JSONObject): JSONObject {
        val newPassword = body.optNullable("new_password")
        if (newPassword != null) {
            if (body.optNullable("current_password") != user.password) throw HttpError(403, "Неверный текущий пароль")
            if (newPassword.length < 6) throw HttpError(400, "Пароль должен быть не короче 6 символов")
            user.password = newPassword
        }
        body.optNullable("name")?.trim()?.takeIf { it.isNotEmpty() }?.let { user.name = it }
        return success()
    }

    private fun createList(user: User, body: JSONObject): JSONObject {
        val list = ShopList(nextId++, user.id, requireText(body, "title", "Название списка обязательно").trim(), body.optNullable("description"), ownCategory(user, body))
        lists += list
        return JSONObject().put("id", list.id)
    }

    private fun join(user: User, body: JSONObject): JSONObject {
        val token = body.optString("token").trim()
        val (listId, invite) = invites.entries.find { it.value.token == token }?.toPair() ?: throw HttpError(404, "Приглашение не найдено или отозвано")
        val list = lists.first { it.id == listId }
        if (roleOf(list, user) == null) shares += Share(nextId++, listId, user.id, invite.role)
        return JSONObject().put("success", true).put("list", JSONObject().put("id", list.id).put("title", list.title))
    }

    private fun roleOf(list: ShopList, user: User): String? =
        if (list.ownerId == user.id) "owner" else shares.find { it.listId == list.id && it.userId == user.id }?.role

    private fun requireEdit(list: ShopList, user: User) {
        if (roleOf(list, user) == "viewer") throw HttpError(403, "Недостаточно прав")
    }

    private fun requireOwner(list: ShopList, user: User) {
        if (list.ownerId != user.id) throw HttpError(403, "Только владелец может управлять доступом")
    }

    private fun ownCategory(user: User, body: JSONObject): Int? {
        val id = if (body.isNull("category_id")) return null else body.getInt("category_id")
        if (categories.none { it.id == id && it.userId == user.id }) throw HttpError(400, "Категория не найдена")
        return id
    }

    private fun visibleLists(user: User) = lists.filter { roleOf(it, user) != null }

    private fun requireText(body: JSONObject, key: String, error: String): String =
        body.optNullable(key)?.takeIf { it.isNotBlank() } ?: throw HttpError(400, error)

    private fun JSONObject.optNullable(key: String): String? = if (isNull(key)) null else optString(key)

    private fun success() = JSONObject().put("success", true)

    private fun userJson(user: User) = JSONObject().put("id", user.id).put("email", user.email).put("name", user.name)

    private fun listJson(list: ShopList, user: User): JSONObject {
        val category = categories.find { it.id == list.categoryId }
        return JSONObject().put("id", list.id).put("title", list.title).put("description", list.description)
            .put("archived_at", list.archivedAt).put("category_id", list.categoryId).put("category_name", category?.name)
            .put("category_color", category?.color).put("category_icon", category?.icon)
            .put("owner_name", users.first { it.id == list.ownerId }.name).put("access_role", roleOf(list, user))
    }

    private fun itemJson(item: Item) = JSONObject().put("id", item.id).put("name", item.name).put("quantity", item.quantity)
        .put("note", item.note).put("checked", item.checked)

    private fun categoryJson(c: Category) = JSONObject().put("id", c.id).put("name", c.name).put("color", c.color).put("icon", c.icon)

    private fun shareJson(share: Share): JSONObject {
        val user = users.first { it.id == share.userId }
        return JSONObject().put("id", share.id).put("email", user.email).put("name", user.name).put("role", share.role)
    }

    private fun inviteJson(invite: Invite) =
        JSONObject().put("token", invite.token).put("role", invite.role).put("url", "$url?join=${invite.token}")

    private fun broadcast(listId: Int, event: JSONObject) {
        subscribers.filterValues { it == listId }.keys.forEach { it.send(event.toString()) }
    }

    /** One per socket: subscribe to a list the token's user can see, then receive its item events. */
    private inner class SocketListener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = runCatching { JSONObject(text) }.getOrNull() ?: return
            if (message.optString("action") != "subscribe") return
            val reply = synchronized(lock) {
                val user = userFor(message.optString("token"))
                val listId = message.optInt("list_id", -1)
                val list = lists.find { it.id == listId }
                if (user == null || list == null || roleOf(list, user) == null) {
                    JSONObject().put("type", "error").put("error", "Нет доступа к списку")
                } else {
                    subscribers[webSocket] = listId
                    JSONObject().put("type", "subscribed").put("list_id", listId)
                }
            }
            webSocket.send(reply.toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(lock) { subscribers.remove(webSocket) }
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(lock) { subscribers.remove(webSocket) }
        }
    }

    private companion object {
        const val ACCESS_TTL_SECONDS = 15 * 60
        const val REFRESH_TTL_SECONDS = 30 * 24 * 3600
    }
}
