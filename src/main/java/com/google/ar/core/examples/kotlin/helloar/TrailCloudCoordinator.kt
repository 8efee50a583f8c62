/*
 * Two-way sync of the signed-in user's trails between the local repository and the cloud
 * transport. Each trail keeps a checkpoint in shared preferences holding the last agreed remote
 * revision and a SHA-256 digest of its canonical content. sync walks the non-draft local trails
 * first and compares the local digest, the remote digest and the checkpoint. From that it uploads,
 * records agreement, applies the remote copy or counts a conflict. It then imports remote-only
 * trails that were not deleted locally. A checkpoint is written only after a save or apply
 * succeeds.
 */
package com.google.ar.core.examples.kotlin.helloar

import android.content.Context
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class TrailCloudCoordinator(context: Context, private val transport: BloodmarkCloudTransport = BloodmarkCloudTransport()) {
  /**
   * conflicts counts trails left untouched because both sides diverged or an apply was refused;
   * processed counts trails uploaded, recorded, confirmed unchanged or applied.
   */
  data class Result(val conflicts: Int, val processed: Int)
  private val repository = TrailRepository.get(context)
  private val checkpoints = context.getSharedPreferences("bloodmark_cloud_checkpoints", Context.MODE_PRIVATE)
  // Local times are seconds since 2001-01-01T00:00:00Z; 978307200 is that instant in Unix seconds.
  private fun time(seconds: Double) = Instant.ofEpochMilli(((seconds + 978307200.0) * 1000).toLong()).truncatedTo(ChronoUnit.SECONDS).toString()
  /**
   * This inverts time, but time truncates to whole seconds, so the fraction is lost: local 100.7
   * becomes "2001-01-01T00:01:40Z", which reads back as 100.0.
   */
  private fun localTime(value: String) = Instant.parse(value).toEpochMilli() / 1000.0 - 978307200.0
  /**
   * org.json isNull is also true for a missing key, so an absent field yields null rather than
   * throwing.
   */
  private fun JSONObject.nullableNumber(key: String) = if (isNull(key)) null else getDouble(key)

  /**
   * Builds the remote-shaped form of a local trail. Spot ids are uppercased, and a missing note
   * becomes "", so an absent note and an empty note give the same digest.
   */
  private fun content(trail: JSONObject, uid: String) = mapOf(
    "ownerUid" to uid,
    "name" to trail.getString("name"),
    "createdAt" to time(trail.getDouble("created")),
    "spots" to trail.getJSONArray("spots").let { values -> List(values.length()) { index -> values.getJSONObject(index).let { spot ->
    mapOf("id" to spot.getString("id").uppercase(), "latitude" to spot.nullableNumber("latitude"), "longitude" to spot.nullableNumber("longitude"), "accuracyMeters" to spot.nullableNumber("accuracy"), "markedAt" to time(spot.getDouble("date")), "note" to if (spot.isNull("note")) "" else spot.getString("note"))
  } } })

  /**
   * Reduces a remote document to exactly the keys content produces, dropping extras such as
   * revision, so both digests are comparable. Numbers become Double, so a remote 5 and a local 5.0
   * both canonicalize as "5.0". A wrong type throws, and more than 300 spots throws
   * IllegalArgumentException.
   */
  @Suppress("UNCHECKED_CAST") private fun normalized(remote: Map<String, Any?>): Map<String, Any?> {
    val rawSpots = remote["spots"] as? List<*> ?: error("Invalid trail spots"); require(rawSpots.size <= 300)
    return mapOf("ownerUid" to remote["ownerUid"] as String, "name" to remote["name"] as String, "createdAt" to remote["createdAt"] as String,
      "spots" to rawSpots.map { raw -> (raw as? Map<String, Any?> ?: error("Invalid spot")).let { spot ->
      mapOf("id" to (spot["id"] as String).uppercase(), "latitude" to (spot["latitude"] as? Number)?.toDouble(), "longitude" to (spot["longitude"] as? Number)?.toDouble(), "accuracyMeters" to (spot["accuracyMeters"] as? Number)?.toDouble(), "markedAt" to spot["markedAt"] as String, "note" to spot["note"] as String)
    } })
  }

  // Deterministic JSON form with sorted map keys, used for digests.
  @Suppress("UNCHECKED_CAST") private fun canonical(value: Any?): String = when (value) {
    null -> "null"; is String -> JSONObject.quote(value); is Number, is Boolean -> value.toString()
    is List<*> -> value.joinToString(",", "[", "]") { canonical(it) }
    is Map<*, *> -> value.keys.map { it as String }.sorted().joinToString(",", "{", "}") { key -> JSONObject.quote(key) + ":" + canonical(value[key]) }
    else -> error("Invalid trail value")
  }
  /**
   * Produces 64 lowercase hex characters.
   */
  private fun digest(content: Map<String, Any?>) = MessageDigest.getInstance("SHA-256").digest(canonical(content).toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it.toInt() and 0xff) }
  /**
   * Returns (revision, digest) stored under "uid:id", or null if this user never synced this
   * trail.
   */
  private fun checkpoint(uid: String, id: String) = checkpoints.getString("$uid:$id", null)?.let { JSONObject(it) }?.let { it.getLong("revision") to it.getString("digest") }
  /**
   * commit writes synchronously, and check throws if it fails, which aborts sync instead of
   * continuing without a checkpoint.
   */
  private fun checkpoint(uid: String, id: String, revision: Long, hash: String) { check(checkpoints.edit().putString("$uid:$id", JSONObject().put("revision", revision).put("digest", hash).toString()).commit()) }

  /**
   * Converts validated remote fields into a local trail. It throws on a non-UUID id, a blank name,
   * a name over 120 characters, duplicate spot ids, a lone latitude or longitude, out-of-range
   * coordinates or negative accuracy.
   */
  private fun restored(id: String, fields: Map<String, Any?>, previous: JSONObject?): JSONObject {
    UUID.fromString(id)
    val name = fields["name"] as String; require(name.isNotBlank() && name.length <= 120)
    val previousSpots = previous?.optJSONArray("spots") ?: JSONArray()
    val previousSpotList = List(previousSpots.length()) { previousSpots.getJSONObject(it) }
    val previousByID = previousSpotList.associateBy { it.getString("id").uppercase() }
    val seen = mutableSetOf<String>(); val spots = JSONArray()
    (fields["spots"] as List<*>).forEach { raw -> @Suppress("UNCHECKED_CAST") val spot = raw as Map<String, Any?>
      // seen.add returns false for a repeated id, so duplicates fail the require.
      val spotID = (spot["id"] as String).uppercase(); UUID.fromString(spotID); require(seen.add(spotID))
      val latitude = (spot["latitude"] as? Number)?.toDouble(); val longitude = (spot["longitude"] as? Number)?.toDouble()
      require((latitude == null) == (longitude == null)); latitude?.let { require(it in -90.0..90.0) }; longitude?.let { require(it in -180.0..180.0) }
      val accuracy = (spot["accuracyMeters"] as? Number)?.toDouble(); require(accuracy == null || accuracy >= 0)
      // Keep the local AR position of spots that already exist on this device.
      val previousSpot = previousByID[spotID]
      // Spots unknown on this device get the position 0,0,0.
      spots.put(JSONObject().put("id", spotID).put("x", previousSpot?.optDouble("x", 0.0) ?: 0.0).put("y", previousSpot?.optDouble("y", 0.0) ?: 0.0)
        .put("z", previousSpot?.optDouble("z", 0.0) ?: 0.0).put("date", localTime(spot["markedAt"] as String)).apply {
        // By the earlier require, a present latitude guarantees a non-null longitude.
        latitude?.let { put("latitude", it); put("longitude", longitude) }; accuracy?.let { put("accuracy", it) }
        (spot["note"] as String).takeIf(String::isNotEmpty)?.let { put("note", it) } })
    }
    return JSONObject().put("id", id).put("name", name).put("created", localTime(fields["createdAt"] as String)).put("spots", spots).put("isDraft", false)
  }

  fun sync(): Result {
    // Throws IllegalStateException when no user is signed in.
    val uid = transport.userID() ?: error("Sign in first"); val remote = transport.readAll(uid); val locals = repository.all()
    val localIDs = mutableSetOf<String>(); var changedConflicts = 0; var processed = 0
    // The id is recorded before the draft check, so a draft's remote copy is never imported by the
    // second loop.
    for (index in 0 until locals.length()) { val trail = locals.getJSONObject(index); val id = trail.getString("id").uppercase(); localIDs += id
      // The remote key is matched case-insensitively, falling back to the local id.
      if (trail.optBoolean("isDraft", false)) continue; val local = content(trail, uid); val localDigest = digest(local); val remoteKey = remote.keys.find { it.uppercase() == id } ?: id; val remoteTrail = remote[remoteKey]
      // A malformed remote trail makes normalized throw, ending the whole sync.
      val checkpoint = checkpoint(uid, id); val normalizedRemote = remoteTrail?.let(::normalized); val revision = (remoteTrail?.get("revision") as? Number)?.toLong()
      val remoteDigest = normalizedRemote?.let(::digest); val localChanged = checkpoint != null && localDigest != checkpoint.second
      // A new trail unknown to both sides is saved with no base revision, and the returned
      // revision is stored.
      if (remoteTrail == null && checkpoint == null) { checkpoint(uid, id, transport.save(uid, id, local, null), localDigest); processed++; continue }
      // Conflict cases: the remote copy is gone or has no revision ≥ 1, a first sync finds
      // different content, the remote revision went backwards, or the same revision now has
      // different content.
      if (remoteTrail == null || revision == null || revision < 1 || (checkpoint == null && localDigest != remoteDigest) || (checkpoint != null && revision < checkpoint.first) || (checkpoint != null && revision == checkpoint.first && remoteDigest != checkpoint.second)) { changedConflicts++; continue }
      when {
        // A first sync with equal content adopts the remote revision. A newer remote together with
        // local edits reaches the final branch and counts as a conflict.
        checkpoint == null -> { checkpoint(uid, id, revision, remoteDigest!!); processed++ }
        // Uploads the local edit against the checkpoint revision, using the remote key's original
        // casing.
        revision == checkpoint.first && localChanged -> { checkpoint(uid, id, transport.save(uid, remoteKey, local, checkpoint.first), localDigest); processed++ }
        revision == checkpoint.first -> processed++
        !localChanged -> {
          require(normalizedRemote!!["ownerUid"] == uid)
          // The remote is newer and the local copy is unedited. The checkpoint advances only when
          // the repository accepts the apply. A refusal counts as a conflict.
          if (repository.applyRemoteIfUnchanged(id, localDigest, { digest(content(it, uid)) }, restored(id, normalizedRemote, trail))) { checkpoint(uid, id, revision, remoteDigest!!); processed++ } else changedConflicts++
        }
        else -> changedConflicts++
      }
    }
    // Imports remote-only trails, skipping any that the repository reports as deleted.
    remote.forEach { (rawId, fields) -> val id = rawId.uppercase(); if (id !in localIDs && !repository.wasDeleted(rawId)) {
      // Trails owned by another uid are skipped without being counted.
      val normalizedRemote = normalized(fields); if (normalizedRemote["ownerUid"] != uid) return@forEach
      val revision = (fields["revision"] as? Number)?.toLong() ?: return@forEach
      // There is no expected local digest and no previous trail, so every spot starts at the
      // origin. The checkpoint uses the uppercased id while the repository gets rawId.
      if (repository.applyRemoteIfUnchanged(rawId, null, { digest(content(it, uid)) }, restored(rawId, normalizedRemote, null))) { checkpoint(uid, id, revision, digest(normalizedRemote)); processed++ } else changedConflicts++
    } }
    return Result(changedConflicts, processed)
  }
}
