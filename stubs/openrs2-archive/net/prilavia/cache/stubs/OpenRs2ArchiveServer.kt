// Stand-in for the OpenRS2 archive server, for the tests and the example only: it serves a
// flat-file cache folder (<archive>/<group>.dat, each a JS5 container) on 127.0.0.1, at the
// paths that downloadOpenRs2Group asks for, when the file's CRC32 is the checksum asked.
package net.prilavia.cache.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.CRC32

public class OpenRs2ArchiveServer(
    folder: Path,
    port: Int = 0,
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    public val port: Int
        get() = server.address.port

    init {
        server.createContext("/caches/") { exchange ->
            exchange.use {
                val match = PATH.matchEntire(it.requestURI.path)
                val bytes =
                    match
                        ?.let { m -> folder.resolve("${m.groupValues[1]}/${m.groupValues[2]}.dat") }
                        ?.takeIf(Files::isRegularFile)
                        ?.let(Files::readAllBytes)
                        ?.takeIf { b -> CRC32().apply { update(b) }.value.toInt() == match.groupValues[3].toIntOrNull() }
                if (bytes == null) {
                    it.sendResponseHeaders(404, -1)
                } else {
                    it.sendResponseHeaders(200, bytes.size.toLong())
                    it.responseBody.write(bytes)
                }
            }
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
    }

    private companion object {
        val PATH = Regex("/caches/[^/]+/archives/(\\d+)/groups/(\\d+)/versions/-?\\d+/checksums/(-?\\d+)\\.dat")
    }
}

// Arguments: port, folder.
public fun main(args: Array<String>) {
    val server = OpenRs2ArchiveServer(Path.of(args[1]), args[0].toInt())
    println("OpenRS2 archive stand-in serving ${args[1]} on http://127.0.0.1:${server.port}")
}
