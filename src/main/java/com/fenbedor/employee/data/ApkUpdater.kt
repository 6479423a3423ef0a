/*
 * Reads the published update listing (GET {baseUrl}/updates, a JSON array of builds) without a
 * session, so the update offer also works before sign-in. Any network or parse failure gives an
 * empty listing, which means no update.
 */
package com.fenbedor.employee.data

import com.fenbedor.employee.domain.AppUpdateRow
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

object ApkUpdater {
    suspend fun latest(baseUrl: String): List<AppUpdateRow> = withContext(Dispatchers.IO) {
        runCatching {
            val c = URL(baseUrl.trimEnd('/') + "/updates").openConnection().apply { connectTimeout = 15_000; readTimeout = 30_000 }
            Json.parseToJsonElement(c.getInputStream().use { it.readBytes() }.decodeToString())
                .jsonArray.map { AppUpdateRow.from(it.jsonObject) }
        }.getOrDefault(emptyList())
    }
}
