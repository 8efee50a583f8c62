package com.google.ar.core.examples.kotlin.helloar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccessTest : AppTest() {
  private val day = 24 * 60 * 60 * 1000L

  @Test
  fun theFreeTrailIsTheOldestWithSpots() {
    val trails = listOf(Access.TrailSummary("b", 1.0, 0), Access.TrailSummary("c", 3.0, 2), Access.TrailSummary("a", 2.0, 1))
    assertEquals("A", Access.existingFreeTrail(trails))
    assertNull(Access.existingFreeTrail(trails.filter { it.spotCount == 0 }))
    assertTrue(Access.canUse("a", "A", subscribed = false))
    assertFalse(Access.canUse("c", "A", subscribed = false))
    assertTrue(Access.canUse("c", "A", subscribed = true))
    assertTrue(Access.canUse("c", null, subscribed = false))
  }

  @Test
  fun offlineGraceLastsThirtyDaysAndNotBeforeTheConfirmation() {
    val now = 1_000_000_000_000L
    assertTrue(Access.subscribed(true, now - 30 * day, now))
    assertFalse(Access.subscribed(true, now - 30 * day - 1, now))
    // A clock that jumped back puts the confirmation in the future.
    assertFalse(Access.subscribed(true, now + 1, now))
    assertFalse(Access.subscribed(false, now, now))
  }

  @Test
  fun markingClaimsTheFirstTrailAndLocksTheOthersUntilSubscribed() {
    val billing = Billing.get(app)
    val first = repo.createDraft()
    val second = repo.createDraft()
    assertTrue(billing.claimForMarking(first))
    assertEquals(first, billing.freeTrailID())
    assertFalse(billing.claimForMarking(second))
    paid()
    assertTrue(billing.isSubscribed)
    assertTrue(billing.claimForMarking(second))
    assertEquals(first, billing.freeTrailID())
  }
}
