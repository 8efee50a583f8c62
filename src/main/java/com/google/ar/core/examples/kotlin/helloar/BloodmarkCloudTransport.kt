package com.google.ar.core.examples.kotlin.helloar

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP and JSON client of the cloud sync service: sign-in by email and password, and the signed-in
 * user's trails, each with the revision that a save must name. Calls block, so they run off the UI
 * thread.
 */
class BloodmarkCloudTransport {
  companion object {
    /** The service's address. The system property bloodmark.cloud.url points it elsewhere. */
    const val DEFAULT_ADDRESS = "https://sync.developer.example/bloodmark/"
    private val address get() = System.getProperty("bloodmark.cloud.url") ?: DEFAULT_ADDRESS

    /**
     * The signed-in user's id and token. Kept for the process, since the activity makes a new
     * transport each time.
     */
    @Volatile private var user: Pair<String, String>? = null
  }

  fun userID(): String? = user?.first

  /** Signs in, making the account on an email's first sign-in. Throws with the service's reason. */
  fun signIn(email: String, password: String) {
    val reply = request("POST", "signin", JSONObject().put("email", email).put("password", password), null)
    user = reply.getString("uid") to reply.getString("token")
  }

  fun signOut() {
    user = null
  }

  /** Every trail of [uid]: its id to its fields, with "revision". */
  @Suppress("UNCHECKED_CAST")
  fun readAll(uid: String): Map<String, Map<String, Any?>> =
    plain(request("GET", "users/${path(uid)}/trails", null, token(uid))) as Map<String, Map<String, Any?>>

  /**
   * Stores [content] as trail [id] when the stored revision is [baseRevision] (null: the trail must
   * not exist yet) and returns the new revision; refused otherwise.
   */
  fun save(uid: String, id: String, content: Map<String, Any?>, baseRevision: Long?): Long {
    val body = JSONObject().put("content", json(content)).put("baseRevision", baseRevision ?: JSONObject.NULL)
    return request("PUT", "users/${path(uid)}/trails/${path(id)}", body, token(uid)).getLong("revision")
  }

  private fun token(uid: String): String =
    user?.takeIf { it.first == uid }?.second ?: throw IOException("Sign in first")

  private fun path(value: String) = URLEncoder.encode(value, "UTF-8")

  private fun request(method: String, path: String, body: JSONObject?, token: String?): JSONObject {
    val connection = URL(URL(address), path).openConnection() as HttpURLConnection
    try {
      connection.requestMethod = method
      connection.connectTimeout = 15_000
      connection.readTimeout = 30_000
      token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
      if (body != null) {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
      }
      val ok = connection.responseCode in 200..299
      val text = (if (ok) connection.inputStream else connection.errorStream)
        ?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
      val reply = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
      if (!ok) throw IOException(reply.optString("error").ifEmpty { "The sync service answered ${connection.responseCode}" })
      return reply
    } finally {
      connection.disconnect()
    }
  }

  /** Maps and lists as JSON; null as JSON null. */
  private fun json(value: Any?): Any = when (value) {
    null -> JSONObject.NULL
    is Map<*, *> -> JSONObject().apply { value.forEach { (key, item) -> put(key as String, json(item)) } }
    is List<*> -> JSONArray().apply { value.forEach { put(json(it)) } }
    else -> value
  }

  /** JSON as maps and lists; JSON null as null. */
  private fun plain(value: Any?): Any? = when (value) {
    JSONObject.NULL, null -> null
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> List(value.length()) { plain(value.get(it)) }
    else -> value
  }
}
