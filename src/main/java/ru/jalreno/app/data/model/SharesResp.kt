/*
 * Wraps a list of ShareDto entries in a single object under the field shares.
 */
package ru.jalreno.app.data.model

data class SharesResp(val shares: List<ShareDto>)
