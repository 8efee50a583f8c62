package com.google.ar.core.examples.kotlin.helloar

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

/**
 * The one paid product ([Access.PRODUCT_ID]): the Play Billing wrapper, pure decisions in
 * [Access]. The entitlement cache lives in SharedPreferences ("bloodmark" file): the last Play
 * result plus when it was confirmed, which the offline grace window runs on. Purchase processing
 * acknowledges unacknowledged purchases.
 */
class Billing private constructor(context: Context) {
  private val app = context
  private val prefs = context.getSharedPreferences("bloodmark", Context.MODE_PRIVATE)
  private val main = Handler(Looper.getMainLooper())
  private val listeners = mutableListOf<() -> Unit>()

  private val client: BillingClient =
    BillingClient
      .newBuilder(context)
      .setListener { result, purchases ->
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
          handle(purchases, fromQuery = false)
        } else if (result.responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
          // A user cancellation changes nothing, so listeners are not woken. Other failures still
          // notify so the UI re-reads the cache.
          notifyLater()
        }
      }.enablePendingPurchases(
        PendingPurchasesParams.newBuilder().enableOneTimeProducts().build(),
      ).enableAutoServiceReconnection()
      .build()

  // ── entitlement ─────────────────────────────────────────────────────────

  /** Current subscriber status — synchronous from cache; refresh() keeps it current.
   * Offline grace applies: a confirmed subscription stays good for
   * [Access.OFFLINE_DAYS] with no successful purchase check. */
  val isSubscribed: Boolean
    get() =
      Access.subscribed(
        cachedActive = prefs.getBoolean("subActive", false),
        lastConfirmedMillis = prefs.getLong("subConfirmedAt", 0L),
        nowMillis = System.currentTimeMillis(),
      )

  /** The free trail: the user's oldest trail with ≥1 spot ([Access] rules), cached in
   * preferences once found. Returns null until a qualifying trail exists. */
  @Synchronized
  fun freeTrailID(): String? {
    // Once stored, the free trail is returned as is, even if that trail later loses its spots.
    prefs.getString("freeTrailID", null)?.let { return it }
    val summaries =
      try {
        val trails = TrailRepository.get(app).all()
        (0 until trails.length()).map { trails.getJSONObject(it) }.map { trail ->
          Access.TrailSummary(
            id = trail.getString("id"),
            created = trail.optDouble("created", 0.0),
            spotCount = trail.getJSONArray("spots").length(),
          )
        }
      } catch (e: Exception) {
        // Any read or parse failure counts as no trails, which leaves the free trail unassigned.
        emptyList()
      }
    // Only a found trail is stored, so a null result is recomputed on every call.
    return Access.existingFreeTrail(summaries)?.also {
      prefs.edit().putString("freeTrailID", it).apply()
    }
  }

  /** May [trailID] be marked right now? */
  fun canUse(trailID: String): Boolean = Access.canUse(trailID, freeTrailID(), isSubscribed)

  /** The single sanctioned path into marking mode: gates the use exactly as [canUse], and claims
   * [trailID] as the free trail when none is assigned yet. */
  @Synchronized
  fun claimForMarking(trailID: String): Boolean {
    if (!canUse(trailID)) return false
    // Both methods lock this instance, so two claims cannot both see no free trail and each store
    // their own.
    if (freeTrailID() == null) {
      // Uppercased to match the form existingFreeTrail produces.
      prefs.edit().putString("freeTrailID", trailID.uppercase()).apply()
    }
    return true
  }

  fun addListener(listener: () -> Unit) {
    listeners += listener
  }

  fun removeListener(listener: () -> Unit) {
    listeners -= listener
  }

  /**
   * Listeners always run on the main thread. They run over a copy, so a listener may remove itself
   * while being called.
   */
  private fun notifyLater(): Boolean =
    main.post { listeners.toList().forEach { it() } }

  // ── connection + refresh ──────────────────────────────────────────────────

  private fun whenConnected(
    action: () -> Unit,
    failed: (BillingResult) -> Unit,
  ) {
    if (client.isReady) {
      action()
      return
    }
    client.startConnection(
      object : BillingClientStateListener {
        override fun onBillingSetupFinished(result: BillingResult) {
          if (result.responseCode == BillingClient.BillingResponseCode.OK) action() else failed(result)
        }

        // The next whenConnected call finds isReady false and starts a new connection.
        override fun onBillingServiceDisconnected() {}
      },
    )
  }

  /** Ask Play whether the subscription is active. The callback fires on the main thread after
   * the cache is settled: `false` means the check did not complete (billing unavailable /
   * transport error) — callers that block feature access must treat that as unverified; callers
   * updating UI can ignore the flag, since `isSubscribed` is now current. */
  fun refresh(done: ((Boolean) -> Unit)? = null) {
    whenConnected({
      client.queryPurchasesAsync(
        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
      ) { result, purchases ->
        val verified = result.responseCode == BillingClient.BillingResponseCode.OK
        // A failed call keeps the last cached result (grace window) — never clear on failure.
        if (verified) handle(purchases, fromQuery = true)
        main.post { done?.invoke(verified) }
      }
    }, { _ ->
      main.post { done?.invoke(false) }
    })
  }

  /** [fromQuery] runs only after a *successful* Play query, where the result set is complete:
   * a subscription absent from it has lapsed and is revoked. A purchase *update* without the
   * product leaves the cache untouched. */
  private fun handle(
    purchases: List<Purchase>,
    fromQuery: Boolean,
  ) {
    // Pending purchases fail the PURCHASED check, so they neither grant access nor get
    // acknowledged.
    val mine =
      purchases.filter { Access.PRODUCT_ID in it.products && it.purchaseState == Purchase.PurchaseState.PURCHASED }
    // The acknowledge result is ignored. A purchase left unacknowledged is picked up again by the
    // next handle call that receives it.
    mine.filter { !it.isAcknowledged }.forEach { purchase ->
      client.acknowledgePurchase(
        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build(),
      ) { }
    }
    // A complete query result always rewrites the cache, so an empty match stores inactive with a
    // fresh timestamp and revokes at once. A purchase update without the product writes nothing,
    // so the grace window keeps running.
    if (fromQuery || mine.isNotEmpty()) {
      prefs
        .edit()
        .putBoolean("subActive", mine.isNotEmpty())
        .putLong("subConfirmedAt", System.currentTimeMillis())
        .apply()
    }
    notifyLater()
  }

  // ── offer ───────────────────────────────────────────────────────────────────

  @Volatile
  private var product: ProductDetails? = null

  /** Fetch the product details once; the callback fires on the main thread. */
  fun loadProduct(done: (ProductDetails?) -> Unit) {
    // A cached product is handed back at once on the calling thread, without a post.
    product?.let {
      done(it)
      return
    }
    whenConnected({
      val detailsList =
        listOf(
          QueryProductDetailsParams.Product
            .newBuilder()
            .setProductId(Access.PRODUCT_ID)
            .setProductType(BillingClient.ProductType.SUBS)
            .build(),
        )
      client.queryProductDetailsAsync(
        QueryProductDetailsParams.newBuilder().setProductList(detailsList).build(),
      ) { _, result ->
        product = result.productDetailsList.firstOrNull()
        // The response code is not checked. A failed or empty query leaves product null, so the
        // next call queries again.
        main.post { done(product) }
      }
    }, { _ ->
      main.post { done(null) }
    })
  }

  /** Localized price read from the Play product: the first offer's last pricing phase.
   * [FALLBACK_PRICE] renders only when Play has no price. */
  fun price(details: ProductDetails?): String =
    details
      ?.subscriptionOfferDetails
      ?.firstOrNull()
      ?.pricingPhases
      ?.pricingPhaseList
      ?.lastOrNull()
      ?.formattedPrice ?: FALLBACK_PRICE

  fun buy(
    activity: Activity,
    details: ProductDetails,
  ) {
    // With no offer, no purchase flow starts and nothing is reported.
    val offer = details.subscriptionOfferDetails?.firstOrNull() ?: return
    val productParams =
      BillingFlowParams.ProductDetailsParams
        .newBuilder()
        .setProductDetails(details)
        .setOfferToken(offer.offerToken)
        .build()
    client.launchBillingFlow(
      activity,
      BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams)).build(),
    )
  }

  companion object {
    /** Fallback when Play has no price to show. */
    const val FALLBACK_PRICE = "$14.99"

    @Volatile private var shared: Billing? = null

    fun get(context: Context): Billing =
      shared ?: synchronized(this) {
        // Only the application context is kept, so the shared instance never holds an Activity.
        shared ?: Billing(context.applicationContext).also { shared = it }
      }
  }
}
