/*
 * Holds a single integer id and nothing else.
 */
package ru.jalreno.app.data.model

data class IdResp(val id: Int)
