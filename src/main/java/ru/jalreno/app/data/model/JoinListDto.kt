/*
 * Holds a joined list's id and title, both required, with no defaults.
 */
package ru.jalreno.app.data.model

data class JoinListDto(
    val id: Int,
    val title: String
)
