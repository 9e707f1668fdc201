/*
 * Wraps a required, non-null list of ListDto values in lists.
 */
package ru.jalreno.app.data.model

data class ListsResp(val lists: List<ListDto>)
