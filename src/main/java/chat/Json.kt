package chat

import kotlinx.serialization.json.Json

private val json = Json { ignoreUnknownKeys = true }

/** The server sends more fields than the app reads. */
fun getJson(): Json = json
