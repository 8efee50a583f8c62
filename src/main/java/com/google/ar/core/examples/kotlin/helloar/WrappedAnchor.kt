package com.google.ar.core.examples.kotlin.helloar

import com.google.ar.core.Anchor
import com.google.ar.core.Trackable

/**
 * Associates an Anchor with the trackable it was attached to.
 */
data class WrappedAnchor(
  val anchor: Anchor,
  val trackable: Trackable,
)
