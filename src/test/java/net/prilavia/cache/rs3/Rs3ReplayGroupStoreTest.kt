/*
 * Runs Rs3ReplayGroupStore against a local HTTP server that serves a flat-file cache written
 * before each test, with openrs2.archive pointing downloadOpenRs2Group at it. Some tests pass a
 * download lambda, given archive and group, in place of HTTP. The cases cover the master index,
 * download counts and cached files, rejected requests, retries, and close.
 */
package net.prilavia.cache.rs3

import net.prilavia.cache.stubs.OpenRs2ArchiveServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.SocketException
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import java.util.zip.GZIPOutputStream

class Rs3ReplayGroupStoreTest {
    @TempDir
    lateinit var dir: Path
    private val folder get() = dir.resolve("archive")
    private val cache get() = dir.resolve("cache")
    private val one = container("one".toByteArray())
    private val three = container("three".toByteArray())
    private lateinit var index: ByteArray
    private lateinit var master: ByteArray
    private lateinit var server: OpenRs2ArchiveServer

    // Writes a flat-file cache, archive 0 with groups 1 and 3, and serves it through the stand-in.
    @BeforeEach
    fun serve() {
        // Protocol 6, version 7, flags 4 (lengths), then 2 groups with id deltas 1 and 2, giving
        // groups 1 and 3. Next come the CRC32s of the whole containers, then lengths without the
        // 5-byte header paired with uncompressed lengths 3 and 5, versions 1 and 1, file counts 1
        // and 1, and file id deltas 0 and 0. The total is 52 bytes.
        val table =
            ByteBuffer.allocate(52).put(6).putInt(7).put(4).putShort(2).putShort(1).putShort(2)
                .putInt(crc(one)).putInt(crc(three)).putInt(one.size - 5).putInt(3).putInt(three.size - 5).putInt(5)
                .putInt(1).putInt(1).putShort(1).putShort(1).putShort(0).putShort(0).array()
        index = container(table, gzip = true)
        // The master index carries index 0's CRC32 and version 7; the remaining bytes stay zero.
        master = ByteBuffer.allocate(81).put(1).putInt(crc(index)).putInt(7).array()
        // Files sit at archive/group.dat, with index 0 as 255/0, matching the server's path
        // pattern.
        for ((path, bytes) in listOf("255/0" to index, "0/1" to one, "0/3" to three)) {
            Files.createDirectories(folder.resolve(path).parent)
            Files.write(folder.resolve("$path.dat"), bytes)
        }
        server = OpenRs2ArchiveServer(folder)
        System.setProperty("openrs2.archive", "http://127.0.0.1:${server.port}")
    }

    @AfterEach
    fun stop() {
        server.close()
        System.clearProperty("openrs2.archive")
    }

    private fun crc(bytes: ByteArray) = CRC32().apply { update(bytes) }.value.toInt()

    /**
     * Builds a JS5 container: type 0 with a 5-byte header, or gzip type 2 with 9 bytes including
     * the uncompressed length. "one" becomes 8 bytes.
     */
    private fun container(data: ByteArray, gzip: Boolean = false): ByteArray {
        val body = if (gzip) ByteArrayOutputStream().also { GZIPOutputStream(it).use { out -> out.write(data) } }.toByteArray() else data
        val buffer = ByteBuffer.allocate(body.size + if (gzip) 9 else 5).put(if (gzip) 2 else 0).putInt(body.size)
        if (gzip) buffer.putInt(data.size)
        return buffer.put(body).array()
    }

    /**
     * Store futures fail with ExecutionException, so this unwraps the cause and checks its type,
     * waiting at most 10 seconds.
     */
    private inline fun <reified T : Throwable> assertFails(future: CompletableFuture<ByteArray>) =
        assertInstanceOf(T::class.java, assertThrows<ExecutionException> { future.get(10, TimeUnit.SECONDS) }.cause)

    @Test
    fun `serves the master index, an index and its groups, downloading each once`() {
        Rs3ReplayGroupStore(master, cache).use { store ->
            assertArrayEquals(byteArrayOf(0, 0, 0, 0, 81) + master, store.get(255, 255).get())
            // Before index 0 is loaded, the limit is 32 MiB plus 9 header bytes. Afterwards it is
            // group 1's indexed length of 3 plus 9.
            assertEquals(32 * 1024 * 1024 + 9, store.maximumGroupSize(0, 1))
            assertArrayEquals(index, store.get(255, 0).get())
            assertArrayEquals(one, store.get(0, 1).get())
            assertArrayEquals(three, store.get(0, 3).get())
            // Index 0 and groups 1 and 3 are downloaded; the master index is not.
            assertEquals(3, store.downloadedGroupCount)
            assertEquals(3 + 9, store.maximumGroupSize(0, 1))
            // The cached file is named group_version_checksum, with the checksum in unsigned hex.
            assertTrue(Files.isRegularFile(cache.resolve("0/3_1_${crc(three).toUInt().toString(16)}.dat")))
        }
    }

    @Test
    fun `a reopened store reads its files and downloads only a corrupt one again`() {
        Rs3ReplayGroupStore(master, cache).use {
            it.get(0, 1).get()
            it.get(0, 3).get()
        }
        // Writing an empty container breaks group 1's CRC, so only that group should be downloaded
        // again.
        Files.write(cache.resolve("0/1_1_${crc(one).toUInt().toString(16)}.dat"), byteArrayOf(0, 0, 0, 0, 0))
        Rs3ReplayGroupStore(master, cache).use { store ->
            assertArrayEquals(one, store.get(0, 1).get())
            assertArrayEquals(three, store.get(0, 3).get())
            assertEquals(1, store.downloadedGroupCount)
        }
    }

    @Test
    fun `unknown, invalid and mismatched requests fail`() {
        Rs3ReplayGroupStore(master, cache).use { store ->
            for ((archive, group) in listOf(255 to 1, 1 to 0, 0 to 2)) assertFails<IllegalStateException>(store.get(archive, group))
            for ((archive, group) in listOf(256 to 0, 0 to -1)) assertFails<IllegalArgumentException>(store.get(archive, group))
        }
        // The index bytes come back as group "one", so the CRC check fails. The separate folder
        // forces a download instead of a cache read.
        Rs3ReplayGroupStore(master, dir.resolve("other")) { _, _, _, _ -> one }.use { assertFails<IllegalArgumentException>(it.get(255, 0)) }
    }

    @Test
    fun `socket errors are tried three times in all and other errors once`() {
        var calls = 0
        val flaky =
            Rs3ReplayGroupStore(master, cache) { archive, group, _, _ ->
                if (++calls < 3) throw SocketException("Connection reset")
                Files.readAllBytes(folder.resolve("$archive/$group.dat"))
            }
        flaky.use { assertArrayEquals(index, it.get(255, 0).get()) }
        assertEquals(3, calls)

        calls = 0
        // A separate folder is used because index 0 was cached above, so this download actually
        // runs.
        Rs3ReplayGroupStore(master, dir.resolve("other")) { _, _, _, _ -> throw IOException("Not found").also { calls++ } }
            .use { assertFails<IOException>(it.get(255, 0)) }
        assertEquals(1, calls)
    }

    @Test
    fun `close fails a pending future and every later call`() {
        // The latch makes sure the download is running before close.
        val started = CountDownLatch(1)
        val store =
            Rs3ReplayGroupStore(master, cache) { _, _, _, _ ->
                started.countDown()
                // The sleep keeps the future pending, so close must fail it without waiting for
                // the download.
                Thread.sleep(60_000)
                one
            }
        val pending = store.get(255, 0)
        started.await()
        store.close()
        assertFails<IllegalStateException>(pending)
        // After close, even the master index, which needs no download, fails.
        assertFails<IllegalStateException>(store.get(255, 255))
    }
}
