/*
 * Keeps trails as one JSON array in an app-private file, where each trail is an object with an id,
 * a name, a created time, spots and an optional isDraft flag. Methods that change data read the
 * whole file through all(), edit the parsed array in memory and save it through write(), all
 * inside one synchronized call. A separate file records uppercase ids of deleted trails for
 * wasDeleted, and import clears ids it brings back. Ids are matched case-insensitively, and one
 * shared instance comes from the companion's get.
 */
package com.google.ar.core.examples.kotlin.helloar

import android.content.Context
import android.location.Location
import android.util.AtomicFile
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class TrailRepository(context: Context) {
  private val file = AtomicFile(File(context.filesDir, "trails.json"))
  /**
   * A JSON array of uppercase trail ids removed by delete; the file does not exist until the first
   * delete.
   */
  private val deletedFile = File(context.filesDir, "deleted.json")

  /**
   * Returns an empty set while the file is missing, so callers can add to it and write it back.
   */
  private fun deletedIDs(): MutableSet<String> {
    if (!deletedFile.exists()) return mutableSetOf()
    val arr = JSONArray(deletedFile.readText())
    return (0 until arr.length()).map { arr.getString(it) }.toMutableSet()
  }

  @Synchronized
  fun delete(id: String): Boolean {
    val arr = all()
    // Only the first case-insensitive match is removed; with no match the method returns false and
    // leaves both files untouched.
    val index = (0 until arr.length()).firstOrNull {
      arr.getJSONObject(it).getString("id").equals(id, ignoreCase = true)
    } ?: return false
    arr.remove(index)
    write(arr)
    val ids = deletedIDs()
    // Stored uppercase because wasDeleted and import uppercase their ids before comparing.
    ids.add(id.uppercase())
    deletedFile.writeText(JSONArray(ids).toString())
    return true
  }

  @Synchronized
  fun wasDeleted(id: String): Boolean = id.uppercase() in deletedIDs()

  // Seconds since 2001-01-01 UTC.
  private fun now(): Double = System.currentTimeMillis() / 1000.0 - 978307200.0

  private fun newID(): String = UUID.randomUUID().toString().uppercase()

  /**
   * Parses the whole file on every call, so each caller gets its own array to edit before write; a
   * file that was never written reads as an empty array.
   */
  @Synchronized
  fun all(): JSONArray = if (file.baseFile.exists()) {
    JSONArray(String(file.readFully(), Charsets.UTF_8))
  } else {
    JSONArray()
  }

  /**
   * On any exception failWrite drops the partial write and the previous file stays, then the error
   * is rethrown to the caller.
   */
  private fun write(trails: JSONArray) {
    val stream = file.startWrite()
    try {
      stream.write(trails.toString().toByteArray())
      file.finishWrite(stream)
    } catch (e: Exception) {
      file.failWrite(stream)
      throw e
    }
  }

  @Synchronized
  fun create(name: String): String {
    // A blank name throws IllegalArgumentException; the stored name is trimmed.
    require(name.isNotBlank())
    val id = newID()
    val arr = all()
    arr.put(
      JSONObject()
        .put("id", id)
        .put("name", name.trim())
        .put("created", now())
        .put("spots", JSONArray())
    )
    write(arr)
    return id
  }

  @Synchronized
  fun createDraft(): String {
    val id = newID()
    val arr = all()
    arr.put(
      JSONObject()
        .put("id", id)
        .put("name", "Unsaved trail")
        .put("created", now())
        .put("spots", JSONArray())
        .put("isDraft", true)
    )
    write(arr)
    return id
  }

  /**
   * Scans from the end of the array and reuses the last draft with no spots, so calling it again
   * before any spot is added returns the same id; otherwise it creates a new draft.
   */
  @Synchronized
  fun startupDraft(): String {
    val arr = all()
    (arr.length() - 1 downTo 0).asSequence()
      .map { arr.getJSONObject(it) }
      .firstOrNull { it.optBoolean("isDraft", false) && it.getJSONArray("spots").length() == 0 }
      ?.let { return it.getString("id") }
    return createDraft()
  }

  @Synchronized
  fun saveDraft(id: String, name: String): Boolean {
    require(name.isNotBlank())
    val arr = all()
    val trail = (0 until arr.length())
      .map { arr.getJSONObject(it) }
      .firstOrNull { it.getString("id").equals(id, ignoreCase = true) }
      ?: return false
    // Clears the draft flag; a trail that was never a draft is simply renamed.
    trail.put("name", name.trim()).put("isDraft", false)
    write(arr)
    return true
  }

  @Synchronized
  fun find(id: String): JSONObject? {
    val arr = all()
    return (0 until arr.length())
      .map { arr.getJSONObject(it) }
      .firstOrNull { it.getString("id").equals(id, ignoreCase = true) }
  }

  @Synchronized
  fun addSpot(id: String, location: Location?) {
    val arr = all()
    // Uses first, so an unknown id throws NoSuchElementException instead of returning.
    val trail = (0 until arr.length())
      .map { arr.getJSONObject(it) }
      .first { it.getString("id").equals(id, ignoreCase = true) }
    // x, y and z are always zero; latitude, longitude and accuracy are added only when a location
    // is given.
    val spot = JSONObject()
      .put("id", newID())
      .put("x", 0)
      .put("y", 0)
      .put("z", 0)
      .put("date", now())
    if (location != null) {
      spot.put("latitude", location.latitude).put("longitude", location.longitude)
        .put("accuracy", location.accuracy.toDouble())
    }
    trail.getJSONArray("spots").put(spot)
    write(arr)
  }

  @Synchronized
  fun undo(id: String): Boolean {
    val arr = all()
    val trail = (0 until arr.length())
      .map { arr.getJSONObject(it) }
      .firstOrNull { it.getString("id").equals(id, ignoreCase = true) }
      ?: return false
    val spots = trail.getJSONArray("spots")
    if (spots.length() == 0) return false
    // Removes only the newest spot; an empty trail returns false without writing.
    spots.remove(spots.length() - 1)
    write(arr)
    return true
  }

  /**
   * Writes only if the local state matches what the caller expected. A local trail is replaced in
   * place only when expectedDigest is non-null and equals digest of the stored copy. A missing
   * trail is appended only when expectedDigest is null. Any mismatch returns false without
   * writing.
   */
  @Synchronized
  fun applyRemoteIfUnchanged(
    id: String,
    expectedDigest: String?,
    digest: (JSONObject) -> String,
    replacement: JSONObject,
  ): Boolean {
    val arr = all()
    val index = (0 until arr.length()).firstOrNull {
      arr.getJSONObject(it).getString("id").equals(id, ignoreCase = true)
    }
    if (index != null) {
      expectedDigest ?: return false
      if (digest(arr.getJSONObject(index)) != expectedDigest) return false
      arr.put(index, replacement)
    } else {
      if (expectedDigest != null) return false
      arr.put(replacement)
    }
    write(arr)
    return true
  }

  @Synchronized
  fun export(id: String): ByteArray {
    val trail = find(id) ?: error("Trail not found")
    return JSONObject()
      .put("version", 1)
      .put("trails", JSONArray().put(trail))
      .put("snapshots", JSONArray())
      .toString()
      .toByteArray()
  }

  @Synchronized
  fun import(data: ByteArray): Int {
    require(data.size <= 10_000_000)
    val source = JSONObject(String(data, Charsets.UTF_8))
    require(source.getInt("version") == 1)
    val trails = source.getJSONArray("trails")
    val arr = all()
    val existing = (0 until arr.length()).map { arr.getJSONObject(it).getString("id").uppercase() }.toMutableSet()
    val imported = mutableSetOf<String>()
    var count = 0
    for (i in 0 until trails.length()) {
      val trail = trails.getJSONObject(i)
      val id = UUID.fromString(trail.getString("id")).toString().uppercase()
      require(trail.getString("name").isNotBlank())
      val points = trail.getJSONArray("spots")
      for (j in 0 until points.length()) {
        val point = points.getJSONObject(j)
        // Validation only: throws on a malformed id or missing date.
        UUID.fromString(point.getString("id"))
        point.getDouble("date")
        // isNull is true for a missing key as well as JSON null, so spots without coordinates
        // pass.
        if (!point.isNull("latitude")) {
          val latitude = point.getDouble("latitude"); require(latitude in -90.0..90.0)
        }
        if (!point.isNull("longitude")) {
          val longitude = point.getDouble("longitude"); require(longitude in -180.0..180.0)
        }
      }
      // add returns false for ids already stored or repeated in the input, so only the first copy
      // is kept; three trails with one already present return 2.
      if (existing.add(id)) { arr.put(trail); count++; imported.add(id) }
    }
    write(arr)
    val deleted = deletedIDs()
    // Imported ids no longer count as deleted for wasDeleted.
    if (deleted.removeAll(imported)) deletedFile.writeText(JSONArray(deleted).toString())
    return count
  }

  companion object {
    @Volatile private var shared: TrailRepository? = null
    /**
     * Double-checked locking; Volatile publishes the instance to other threads, and it keeps the
     * application context rather than the caller's.
     */
    fun get(context: Context) = shared ?: synchronized(this) {
      shared ?: TrailRepository(context.applicationContext).also { shared = it }
    }
  }
}
