/*
 * Declares the shopping-list backend's HTTP endpoints as a Retrofit interface whose suspend
 * methods return the decoded response body. Register, login, refresh and logout carry credentials
 * or a refresh token in the body. Every other call takes the complete Authorization header value
 * from its caller, so the token and any scheme prefix must be formatted before the call. Because
 * the methods return bodies rather than Response wrappers, a non-2xx reply is thrown as an
 * HttpException instead of returned.
 */
package ru.jalreno.app.data.remote

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import ru.jalreno.app.data.model.AuthReq
import ru.jalreno.app.data.model.AuthResp
import ru.jalreno.app.data.model.CategoriesResp
import ru.jalreno.app.data.model.CreateCategoryReq
import ru.jalreno.app.data.model.CreateInviteReq
import ru.jalreno.app.data.model.CreateItemReq
import ru.jalreno.app.data.model.CreateListReq
import ru.jalreno.app.data.model.CreateShareReq
import ru.jalreno.app.data.model.IdResp
import ru.jalreno.app.data.model.InviteResp
import ru.jalreno.app.data.model.ItemsResp
import ru.jalreno.app.data.model.JoinReq
import ru.jalreno.app.data.model.JoinResp
import ru.jalreno.app.data.model.ListsResp
import ru.jalreno.app.data.model.MeResp
import ru.jalreno.app.data.model.RefreshReq
import ru.jalreno.app.data.model.SharesResp
import ru.jalreno.app.data.model.SuccessResp
import ru.jalreno.app.data.model.UpdateItemReq
import ru.jalreno.app.data.model.UpdateListReq
import ru.jalreno.app.data.model.UpdateProfileReq

/**
 * Paths have no leading slash, so Retrofit resolves them against the base URL and keeps any path
 * that URL already ends with.
 */
interface Api {
    @POST("register") suspend fun register(@Body body: AuthReq): AuthResp
    @POST("login") suspend fun login(@Body body: AuthReq): AuthResp
    /**
     * Refresh and logout both send only the refresh token in RefreshReq. Refresh answers with a
     * fresh AuthResp, while logout answers with a SuccessResp.
     */
    @POST("refresh") suspend fun refresh(@Body body: RefreshReq): AuthResp
    @POST("logout") suspend fun logout(@Body body: RefreshReq): SuccessResp
    @GET("me") suspend fun me(@Header("Authorization") auth: String): MeResp
    @PUT("me") suspend fun updateProfile(@Header("Authorization") auth: String, @Body body: UpdateProfileReq): SuccessResp

    @GET("lists") suspend fun lists(@Header("Authorization") auth: String): ListsResp
    @POST("lists") suspend fun createList(@Header("Authorization") auth: String, @Body body: CreateListReq): IdResp
    /**
     * The {id} segment is filled from listId. For example, updateList(auth, 7, body) sends PUT
     * lists/7.
     */
    @PUT("lists/{id}") suspend fun updateList(@Header("Authorization") auth: String, @Path("id") listId: Int, @Body body: UpdateListReq): SuccessResp
    @DELETE("lists/{id}") suspend fun deleteList(@Header("Authorization") auth: String, @Path("id") listId: Int): SuccessResp
    /**
     * Archive and unarchive are POSTs with no body, so the list id in the path is the whole
     * request.
     */
    @POST("lists/{id}/archive") suspend fun archiveList(@Header("Authorization") auth: String, @Path("id") listId: Int): SuccessResp
    @POST("lists/{id}/unarchive") suspend fun unarchiveList(@Header("Authorization") auth: String, @Path("id") listId: Int): SuccessResp

    @GET("lists/{id}/items") suspend fun items(@Header("Authorization") auth: String, @Path("id") listId: Int): ItemsResp
    @POST("lists/{id}/items") suspend fun createItem(@Header("Authorization") auth: String, @Path("id") listId: Int, @Body body: CreateItemReq): IdResp
    @PUT("lists/{listId}/items/{itemId}") suspend fun updateItem(@Header("Authorization") auth: String, @Path("listId") listId: Int, @Path("itemId") itemId: Int, @Body body: UpdateItemReq): SuccessResp
    @DELETE("lists/{listId}/items/{itemId}") suspend fun deleteItem(@Header("Authorization") auth: String, @Path("listId") listId: Int, @Path("itemId") itemId: Int): SuccessResp

    @GET("categories") suspend fun categories(@Header("Authorization") auth: String): CategoriesResp
    @POST("categories") suspend fun createCategory(@Header("Authorization") auth: String, @Body body: CreateCategoryReq): IdResp
    /**
     * Updating a category reuses CreateCategoryReq, so an update sends the same full field set as
     * a create.
     */
    @PUT("categories/{id}") suspend fun updateCategory(@Header("Authorization") auth: String, @Path("id") categoryId: Int, @Body body: CreateCategoryReq): SuccessResp
    @DELETE("categories/{id}") suspend fun deleteCategory(@Header("Authorization") auth: String, @Path("id") categoryId: Int): SuccessResp

    @GET("lists/{id}/share") suspend fun shares(@Header("Authorization") auth: String, @Path("id") listId: Int): SharesResp
    /**
     * Creating a share returns only SuccessResp with no id, so the new share is seen only by
     * calling shares again.
     */
    @POST("lists/{id}/share") suspend fun createShare(@Header("Authorization") auth: String, @Path("id") listId: Int, @Body body: CreateShareReq): SuccessResp
    @DELETE("lists/{listId}/share/{shareId}") suspend fun deleteShare(@Header("Authorization") auth: String, @Path("listId") listId: Int, @Path("shareId") shareId: Int): SuccessResp

    /**
     * The invite routes take no invite id, so get, create and revoke all reach the invite through
     * its list id alone.
     */
    @GET("lists/{id}/invite") suspend fun getInvite(@Header("Authorization") auth: String, @Path("id") listId: Int): InviteResp
    @POST("lists/{id}/invite") suspend fun createInvite(@Header("Authorization") auth: String, @Path("id") listId: Int, @Body body: CreateInviteReq): InviteResp
    @DELETE("lists/{id}/invite") suspend fun revokeInvite(@Header("Authorization") auth: String, @Path("id") listId: Int): SuccessResp
    /**
     * Joining is keyed by the invite token in the body, so the caller supplies no list id.
     */
    @POST("join") suspend fun joinByInvite(@Header("Authorization") auth: String, @Body body: JoinReq): JoinResp
}
