package ru.jalreno.app.data.model

// Profile
data class UpdateProfileReq(
    val name: String? = null,
    val current_password: String? = null,
    val new_password: String? = null
)
