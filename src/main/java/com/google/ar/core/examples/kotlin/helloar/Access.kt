package com.google.ar.core.examples.kotlin.helloar

/**
 * Pure entitlement decisions for bloodmark's one-paid-product model.
 *
 * The model: subscribers may use any trail. Non-subscribers may use exactly one trail — the
 * oldest one that already has at least one spot on it (trails without spots don't count).
 */
object Access {
    /** The single subscription product. */
    const val PRODUCT_ID: String = "bloodmark_yearly"

    /** Offline grace window: a confirmed subscription stays active up to this long with no
     * successful purchase check. */
    const val OFFLINE_DAYS: Long = 30L

    /**
     * The exactly-one-trail rule: may [trailID] be *marked*? Yes iff there is no free trail yet,
     * it is the free trail, or the user holds an active subscription.
     */
    fun canUse(trailID: String, freeTrailID: String?, subscribed: Boolean): Boolean =
        subscribed || freeTrailID == null || freeTrailID.equals(trailID, ignoreCase = true)

    /**
     * Lazy free-trail assignment: the user's *oldest* trail that already carries at least one spot
     * keeps the free tier. Null when no qualifying trail exists yet.
     */
    fun existingFreeTrail(trails: List<TrailSummary>): String? = trails
        .filter { it.spotCount > 0 }
        .minByOrNull { it.created }
        ?.id
        ?.uppercase()

    /** A trail as Access sees it: identity, creation time, and how many spots it carries. */
    data class TrailSummary(
        val id: String,
        val created: Double,
        val spotCount: Int,
    )

    /**
     * Offline grace verdict: a confirmed subscription is honored up to [OFFLINE_DAYS] past its last
     * successful check; a future-dated confirmation (clock jump) grants nothing.
     */
    fun subscribed(
        cachedActive: Boolean,
        lastConfirmedMillis: Long,
        nowMillis: Long,
    ): Boolean {
        // A cached inactive result wins, so the stored confirmation time is not consulted.
        if (!cachedActive) return false
        val elapsed = nowMillis - lastConfirmedMillis
        // The window is inclusive: 30 × 86,400,000 = 2,592,000,000 ms. A negative elapsed time,
        // where the confirmation is stamped later than now, falls outside the range and grants
        // nothing.
        return elapsed in 0..(OFFLINE_DAYS * DAY_MS)
    }

    /**
     * 86,400,000 ms in one day.
     */
    private const val DAY_MS: Long = 24 * 60 * 60 * 1000L
}
