/*
 * Declares the server's REST endpoints as Retrofit suspend functions, grouped into auth, numbers,
 * eSIM and wallet calls. ApiClient builds the implementation. Its OkHttp interceptor adds the
 * bearer token from SessionManager, and its Moshi converter maps the request and response models
 * to and from JSON. Every method returns a Retrofit Response, so an HTTP error status comes back
 * as a value rather than an exception, and callers must check isSuccessful before reading body().
 * Network failures still throw from the suspend call. Paths have no leading slash, so Retrofit
 * resolves them under the base URL's path.
 */
package com.example.a44sim.data.api

import com.example.a44sim.data.model.AccountTransactionsResponse
import com.example.a44sim.data.model.AuthResponse
import com.example.a44sim.data.model.BdtDepositRequest
import com.example.a44sim.data.model.BuyEsimRequest
import com.example.a44sim.data.model.BuyEsimResponse
import com.example.a44sim.data.model.BuyOrderRequest
import com.example.a44sim.data.model.BuyOrderResponse
import com.example.a44sim.data.model.ChangePasswordRequest
import com.example.a44sim.data.model.CryptoDepositRequest
import com.example.a44sim.data.model.DepositHistoryResponse
import com.example.a44sim.data.model.DepositUrlResponse
import com.example.a44sim.data.model.DepositVerifyResponse
import com.example.a44sim.data.model.EsimDestinationsResponse
import com.example.a44sim.data.model.EsimOrdersResponse
import com.example.a44sim.data.model.EsimPackagesResponse
import com.example.a44sim.data.model.ForgotPasswordRequest
import com.example.a44sim.data.model.GenericResponse
import com.example.a44sim.data.model.LoginRequest
import com.example.a44sim.data.model.ManualDepositRequest
import com.example.a44sim.data.model.ManualDepositResponse
import com.example.a44sim.data.model.MeResponse
import com.example.a44sim.data.model.OffersResponse
import com.example.a44sim.data.model.OrderDetailResponse
import com.example.a44sim.data.model.OrderListResponse
import com.example.a44sim.data.model.RegisterRequest
import com.example.a44sim.data.model.ResetPasswordRequest
import com.example.a44sim.data.model.ServicesResponse
import com.example.a44sim.data.model.SettingsDto
import com.example.a44sim.data.model.StatsResponse
import com.example.a44sim.data.model.VerifyRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The shop server's HTTP API, as AppRepository calls it. */
interface ApiService {

    // ── Auth ──
    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): Response<AuthResponse>

    /**
     * Register, verify and reset-password answer with the same AuthResponse as login.
     * Forgot-password, change-password and logout answer with the smaller GenericResponse.
     */
    @POST("api/auth/register")
    suspend fun register(@Body body: RegisterRequest): Response<AuthResponse>

    @POST("api/auth/verify")
    suspend fun verify(@Body body: VerifyRequest): Response<AuthResponse>

    /**
     * Takes only the email. The reply is a GenericResponse, not an AuthResponse, so there is no
     * token to save from it.
     */
    @POST("api/auth/forgot-password")
    suspend fun forgotPassword(@Body body: ForgotPasswordRequest): Response<GenericResponse>

    @POST("api/auth/reset-password")
    suspend fun resetPassword(@Body body: ResetPasswordRequest): Response<AuthResponse>

    @POST("api/auth/change-password")
    suspend fun changePassword(@Body body: ChangePasswordRequest): Response<GenericResponse>

    /**
     * Sends no body, so only the Authorization header added by the interceptor says whose session
     * this is. The call does not touch the stored token; SessionManager.clearSession removes it.
     */
    @POST("api/auth/logout")
    suspend fun logout(): Response<GenericResponse>

    /**
     * Without a saved token the interceptor sends the request with no Authorization header at all.
     */
    @GET("api/auth/me")
    suspend fun getMe(): Response<MeResponse>

    @GET("api/settings")
    suspend fun getSettings(): Response<SettingsDto>

    // ── Numbers ──
    @GET("api/services")
    suspend fun getServices(): Response<ServicesResponse>

    /**
     * The product goes out as a URL-encoded query parameter. For example, getOffers("telegram")
     * requests api/offers?product=telegram.
     */
    @GET("api/offers")
    suspend fun getOffers(@Query("product") product: String): Response<OffersResponse>

    @POST("api/orders")
    suspend fun buyOrder(@Body body: BuyOrderRequest): Response<BuyOrderResponse>

    @GET("api/orders")
    suspend fun getOrders(): Response<OrderListResponse>

    /**
     * The id is URL-encoded into the path segment. For example, id "42" becomes api/orders/42.
     */
    @GET("api/orders/{id}")
    suspend fun getOrder(@Path("id") id: String): Response<OrderDetailResponse>

    /**
     * Cancel and finish return the same OrderDetailResponse shape as getOrder, so one handler can
     * read the updated order from any of the three.
     */
    @POST("api/orders/{id}/cancel")
    suspend fun cancelOrder(@Path("id") id: String): Response<OrderDetailResponse>

    @POST("api/orders/{id}/finish")
    suspend fun finishOrder(@Path("id") id: String): Response<OrderDetailResponse>

    /**
     * Retrofit leaves a null query parameter out of the URL, so passing country = null drops that
     * filter from the request. inStock travels as a string, not a Boolean.
     */
    @GET("api/stats")
    suspend fun getStats(
        @Query("product") product: String,
        @Query("period") period: String,
        @Query("country") country: String?,
        @Query("inStock") inStock: String
    ): Response<StatsResponse>

    // ── eSIM ──
    @GET("api/esim/destinations")
    suspend fun getEsimDestinations(): Response<EsimDestinationsResponse>

    /**
     * For example, getEsimPackages("GB") requests api/esim/packages?location=GB.
     */
    @GET("api/esim/packages")
    suspend fun getEsimPackages(@Query("location") location: String): Response<EsimPackagesResponse>

    @POST("api/esim/orders")
    suspend fun buyEsim(@Body body: BuyEsimRequest): Response<BuyEsimResponse>

    @GET("api/esim/orders")
    suspend fun getEsimOrders(): Response<EsimOrdersResponse>

    /**
     * A refund answers with only a GenericResponse, so the order's new state has to be read back
     * with getEsimOrders.
     */
    @POST("api/esim/orders/{id}/refund")
    suspend fun refundEsim(@Path("id") id: String): Response<GenericResponse>

    // ── Wallet ──
    @GET("api/account/transactions")
    suspend fun getAccountTransactions(): Response<AccountTransactionsResponse>

    @GET("api/deposits")
    suspend fun getDeposits(): Response<DepositHistoryResponse>

    /**
     * BDT and crypto deposits both answer with a DepositUrlResponse. verifyDeposit later checks a
     * deposit by its id with a GET.
     */
    @POST("api/deposits/bdt")
    suspend fun createBdtDeposit(@Body body: BdtDepositRequest): Response<DepositUrlResponse>

    @POST("api/deposits/crypto")
    suspend fun createCryptoDeposit(@Body body: CryptoDepositRequest): Response<DepositUrlResponse>

    @GET("api/deposits/{id}/verify")
    suspend fun verifyDeposit(@Path("id") id: String): Response<DepositVerifyResponse>

    /**
     * Manual deposits have their own response type, unlike the two URL-based deposit calls above.
     */
    @POST("api/deposits/manual")
    suspend fun createManualDeposit(@Body body: ManualDepositRequest): Response<ManualDepositResponse>
}
