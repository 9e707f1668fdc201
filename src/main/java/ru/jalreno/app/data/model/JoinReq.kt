package ru.jalreno.app.data.model

/**
 * Body of the join call: the invite token alone selects the list.
 */
data class JoinReq(val token: String)
