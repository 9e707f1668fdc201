package ru.jalreno.app.data.local

import android.content.Context
import org.json.JSONObject
import ru.jalreno.app.data.model.UserPayload

/**
 * The signed-in session in SharedPreferences: the two tokens and the user.
 */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun getAccessToken(): String? = prefs.getString("access_token", null)

    fun getRefreshToken(): String? = prefs.getString("refresh_token", null)

    fun saveTokens(access: String, refresh: String) {
        prefs.edit().putString("access_token", access).putString("refresh_token", refresh).apply()
    }

    fun getUser(): UserPayload? {
        val json = prefs.getString("user", null) ?: return null
        return runCatching {
            JSONObject(json).let { UserPayload(it.getInt("id"), it.getString("email"), it.getString("name")) }
        }.getOrNull()
    }

    fun saveUser(user: UserPayload) {
        val json = JSONObject().put("id", user.id).put("email", user.email).put("name", user.name)
        prefs.edit().putString("user", json.toString()).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
