/*
 * Serves recorded RS3 cache groups from a local directory and downloads any that are missing or
 * invalid, then stores them on disk. The master index bytes give a version and CRC for each
 * archive, and each archive's Js5Index is loaded on first use by reading group 255:archive. A
 * `get` call shares in-flight work through `pending` and runs it on a bounded worker pool. That
 * work reserves semaphore memory, reads or downloads the group, and checks its container header
 * length and CRC32. Closing fails pending futures and stops the workers.
 */
package net.prilavia.cache.rs3

import io.netty.buffer.Unpooled
import net.prilavia.cache.CACHES_DIRECTORY
import net.prilavia.cache.dictionary.openrs2.CacheScope
import net.prilavia.cache.util.downloadOpenRs2Group
import org.openrs2.cache.Js5Compression
import org.openrs2.cache.Js5Index
import java.net.SocketException
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.CRC32

public class Rs3ReplayGroupStore(
    masterIndex: ByteArray,
    private val directory: Path = CACHES_DIRECTORY.resolve("rs3-live"),
    private val download: (Int, Int, Int, Int) -> ByteArray = { archive, group, version, checksum ->
        downloadOpenRs2Group(CacheScope.RuneScape, archive, group, version, checksum, MAX_CONTAINER_SIZE)
    },
) : AutoCloseable {
    // The bytes are copied so that later changes to the caller's array affect neither parsing nor
    // the served 255/255 container.
    private val master = masterIndex.copyOf()
    private val archives =
        buildList {
            val buffer = ByteBuffer.wrap(master)
            require(buffer.hasRemaining()) { "Missing recorded RS3 master index" }
            // The first byte is an unsigned archive count, and each entry takes 80 bytes. For
            // example, a count of 3 needs at least 240 bytes after it.
            val count = buffer.get().toInt() and 0xFF
            require(count > 0 && buffer.remaining() >= count * 80) {
                "Truncated recorded RS3 master index"
            }
            repeat(count) {
                val checksum = buffer.int
                val version = buffer.int
                // Skip the rest of the 80-byte master index entry.
                buffer.position(buffer.position() + 72)
                add(Entry(version, checksum))
            }
        }
    // This map is filled lazily by `computeIfAbsent` in `get`. Until an archive's index is loaded,
    // `maximumGroupSize` falls back to the cap.
    private val indexes = ConcurrentHashMap<Int, Js5Index>()
    // This map holds in-flight work keyed by archive and group, so concurrent callers for one
    // group share a single read.
    private val pending = ConcurrentHashMap<Request, CompletableFuture<ByteArray>>()
    private val closed = AtomicBoolean()
    private val downloadedGroups = AtomicLong()

    // Bounds the total number of bytes reserved by groups being read at once.
    private val downloadMemory = Semaphore(64 * 1024 * 1024)
    // There are 64 fixed threads and a queue of 1024. When the queue is full, AbortPolicy throws
    // from `execute`, and the outer catch in `get` turns that into a failed future.
    private val workers =
        ThreadPoolExecutor(
            MAX_CONCURRENT_DOWNLOADS,
            MAX_CONCURRENT_DOWNLOADS,
            0L,
            TimeUnit.MILLISECONDS,
            ArrayBlockingQueue(1024),
            { task -> Thread(task, "rs3-replay-cache").apply { isDaemon = true } },
            ThreadPoolExecutor.AbortPolicy(),
        )

    public val downloadedGroupCount: Long
        get() = downloadedGroups.get()

    public fun maximumGroupSize(
        archive: Int,
        group: Int,
    ): Int {
        // The 9 added bytes cover a compressed container's header. For example, an index length of
        // 1000 gives 1009, and any result is capped at MAX_CONTAINER_SIZE.
        val index = indexes[archive] ?: return MAX_CONTAINER_SIZE
        val metadata = index[group] ?: return MAX_CONTAINER_SIZE
        if (!index.hasLengths || metadata.length < 0) return MAX_CONTAINER_SIZE
        return minOf(metadata.length.toLong() + 9, MAX_CONTAINER_SIZE.toLong()).toInt()
    }

    public fun get(
        archive: Int,
        group: Int,
    ): CompletableFuture<ByteArray> {
        if (closed.get()) return failed(IllegalStateException("Replay cache is closed"))
        if (archive !in 0..255 || group < 0) return failed(IllegalArgumentException("Invalid cache request"))

        val request = Request(archive, group)
        val result = CompletableFuture<ByteArray>()
        // If a request for this group is already running, its future is reused and each caller
        // gets its own copy of the bytes.
        pending.putIfAbsent(request, result)?.let { running ->
            return running.thenApply(ByteArray::copyOf)
        }
        try {
            workers.execute {
                var reserved = 0
                try {
                    val bytes =
                        if (archive == 255 && group == 255) {
                            ByteBuffer
                                .allocate(5 + master.size)
                                .put(0)
                                .putInt(master.size)
                                .put(master)
                                .array()
                        } else {
                            val entry =
                                if (archive == 255) {
                                    archives.getOrNull(group) ?: error("Unknown recorded archive $group")
                                } else {
                                    indexes
                                        .computeIfAbsent(archive) { loadIndex(it) }[group]
                                        ?.let { Entry(it.version, it.checksum) }
                                        ?: error("Unknown recorded group $archive:$group")
                                }
                            val maximum = maximumGroupSize(archive, group)
                            // This blocks until enough of the 64 MiB budget is free. The
                            // reservation is never more than MAX_CONTAINER_SIZE, so one request
                            // always fits.
                            downloadMemory.acquire(maximum)
                            reserved = maximum
                            readGroup(archive, group, entry).also {
                                // This enforces the per-group length recorded in the index, not
                                // just the global cap.
                                require(it.size <= maximum) { "Recorded group exceeds index length: $archive:$group" }
                            }
                        }
                    result.complete(bytes)
                } catch (error: Exception) {
                    result.completeExceptionally(error)
                } finally {
                    if (reserved != 0) {
                        downloadMemory.release(reserved)
                    }
                    // The two-argument remove drops only this request's own future, so a newer
                    // entry for the same key is left in place.
                    pending.remove(request, result)
                }
            }
        } catch (error: Exception) {
            pending.remove(request, result)
            result.completeExceptionally(error)
        }
        // Each caller gets a copy, so no caller can change the bytes another caller sees.
        return result.thenApply(ByteArray::copyOf)
    }

    internal fun loadIndex(archive: Int): Js5Index {
        val entry = archives.getOrNull(archive) ?: error("Unknown recorded archive $archive")
        val bytes = readGroup(255, archive, entry)
        val compressed = Unpooled.wrappedBuffer(bytes)
        try {
            val buffer = Js5Compression.uncompress(compressed)
            try {
                val index = Js5Index.read(buffer)
                // The decoded index must match the master entry's version and use up every
                // decompressed byte.
                require(index.version == entry.version && !buffer.isReadable) { "Invalid recorded index $archive" }
                return index
            } finally {
                buffer.release()
            }
        } finally {
            compressed.release()
        }
    }

    private fun readGroup(
        archive: Int,
        group: Int,
        entry: Entry,
    ): ByteArray {
        // The file name holds the version and the unsigned hex checksum. For example, group 7,
        // version 3 and checksum -1 give `7/...` as `7_3_ffffffff.dat`.
        val path = directory.resolve("$archive/${group}_${entry.version}_${entry.checksum.toUInt().toString(16)}.dat")
        // The size is checked before reading so that oversized files are never loaded. A cached
        // file that fails validation is downloaded again.
        if (Files.isRegularFile(path) && Files.size(path) <= MAX_CONTAINER_SIZE) {
            val cached = Files.readAllBytes(path)
            if (cached.valid(entry)) return cached
        }

        val bytes = downloadGroup(archive, group, entry)
        require(bytes.valid(entry)) {
            "Invalid recorded RS3 group $archive:$group (version ${entry.version})"
        }
        Files.createDirectories(path.parent)
        // The temporary file sits in the target directory, so the final name appears only after
        // the whole write finishes. REPLACE_EXISTING overwrites a stale, invalid copy.
        val temporary = Files.createTempFile(path.parent, "replay-", ".tmp")
        try {
            Files.write(temporary, bytes)
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move this does nothing. After a failure it removes the partial
            // temporary file.
            Files.deleteIfExists(temporary)
        }
        downloadedGroups.incrementAndGet()
        return bytes
    }

    private fun downloadGroup(
        archive: Int,
        group: Int,
        entry: Entry,
    ): ByteArray {
        // There are at most three attempts, and only socket errors are retried, after waits of 250
        // ms and then 500 ms. Any other error, or a third failure, is rethrown.
        repeat(3) { attempt ->
            check(!closed.get()) { "Replay cache is closed" }
            try {
                return download(archive, group, entry.version, entry.checksum)
            } catch (error: Exception) {
                if (attempt == 2 || (error !is SocketTimeoutException && error !is SocketException)) {
                    throw error
                }
                Thread.sleep(250L * (attempt + 1))
            }
        }
        // The loop returns or throws on every path, so this line only satisfies the return type.
        error("Unreachable")
    }

    private fun ByteArray.valid(entry: Entry): Boolean {
        if (size !in 5..MAX_CONTAINER_SIZE) return false
        val buffer = ByteBuffer.wrap(this)
        val compression = buffer.get().toInt() and 0xFF
        val length = buffer.int
        if (compression !in 0..3 || length < 0) return false
        // An uncompressed container has a 5-byte header and the other types have 9. For example,
        // compression 1 with length 100 must be exactly 109 bytes.
        val expected = length.toLong() + if (compression == 0) 5 else 9
        if (expected != size.toLong()) return false
        val crc32 = CRC32()
        crc32.update(this)
        // The CRC covers the whole container and is compared with the recorded checksum as a
        // signed int.
        return crc32.value.toInt() == entry.checksum
    }

    override fun close() {
        // Only the first call to `close` does the shutdown. Later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        // Pending futures are failed before the workers are interrupted. A worker's later complete
        // call is then ignored, because the future is already done.
        pending.values.forEach { it.completeExceptionally(IllegalStateException("Replay cache is closed")) }
        workers.shutdownNow()
        pending.clear()
        indexes.clear()
    }

    private fun failed(error: Exception): CompletableFuture<ByteArray> =
        CompletableFuture<ByteArray>().also { it.completeExceptionally(error) }

    private data class Entry(
        val version: Int,
        val checksum: Int,
    )

    private data class Request(
        val archive: Int,
        val group: Int,
    )

    public companion object {
        /**
         * The cap is a 32 MiB payload plus the 9-byte compressed header.
         */
        private const val MAX_CONTAINER_SIZE = 32 * 1024 * 1024 + 9
        private const val MAX_CONCURRENT_DOWNLOADS = 64
        public const val MAX_CONCURRENT_REQUESTS: Int = 200
    }
}
