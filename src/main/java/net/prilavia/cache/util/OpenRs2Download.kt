package net.prilavia.cache.util

import net.prilavia.cache.dictionary.openrs2.CacheScope
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

/**
 * Downloads one group's container from the OpenRS2 archive, at the base URL that the system
 * property `openrs2.archive` names. Timeouts and refused connections surface as socket errors.
 */
public fun downloadOpenRs2Group(
    scope: CacheScope,
    archive: Int,
    group: Int,
    version: Int,
    checksum: Int,
    maxSize: Int,
): ByteArray {
    val base = System.getProperty("openrs2.archive", "https://archive.openrs2.org")
    val url = "$base/caches/${scope.segment}/archives/$archive/groups/$group/versions/$version/checksums/$checksum.dat"
    val connection = URI(url).toURL().openConnection() as HttpURLConnection
    connection.connectTimeout = 10_000
    connection.readTimeout = 30_000
    try {
        val status = connection.responseCode
        if (status != HttpURLConnection.HTTP_OK) throw IOException("OpenRS2 answered $status for $archive:$group")
        // Reads one byte past the limit at most, to tell an oversized body from a full one.
        val bytes = connection.inputStream.use { it.readNBytes(maxSize + 1) }
        if (bytes.size > maxSize) throw IOException("OpenRS2 group $archive:$group exceeds $maxSize bytes")
        return bytes
    } finally {
        connection.disconnect()
    }
}
