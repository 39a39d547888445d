// Fetches gameval groups for a recorded master index and prints their names.
package net.prilavia.cache.example

import io.netty.buffer.ByteBufUtil
import io.netty.buffer.Unpooled
import net.prilavia.cache.api.rs3.Rs3Gameval
import net.prilavia.cache.rs3.Rs3GamevalDecoder
import net.prilavia.cache.rs3.Rs3ReplayGroupStore
import org.openrs2.cache.Js5Compression
import java.nio.file.Files
import java.nio.file.Path

/**
 * Prints the expected arguments; every parse failure below returns through this call, so main
 * stops without fetching anything.
 */
private fun usage() = println("usage: GamevalExample <master index file> TYPE=group... (e.g. INTERFACE=0 COMPONENT=1)")

public fun main(args: Array<String>) {
    // Each argument after the master index path must be TYPE=group, with TYPE an exact Rs3Gameval
    // name and group an integer. Because map is inline, each `return usage()` returns from main,
    // so one bad argument ends the run: "INTERFACE=0" gives INTERFACE to 0, while "interface=0" or
    // "INTERFACE=0=1" print usage.
    val requests =
        args.drop(1).map { arg ->
            val (type, group) = arg.split('=').takeIf { it.size == 2 } ?: return usage()
            (Rs3Gameval.entries.find { it.name == type } ?: return usage()) to (group.toIntOrNull() ?: return usage())
        }
    // Only a master index path was given, so there is nothing to fetch.
    if (requests.isEmpty()) return usage()

    // Each requested group is fetched in argument order, blocking on its future, and its JS5
    // container is uncompressed. When a type repeats, associate keeps only the last group's bytes.
    Rs3ReplayGroupStore(Files.readAllBytes(Path.of(args[0]))).use { store ->
        val packs =
            requests.associate { (type, group) ->
                val buffer = Js5Compression.uncompress(Unpooled.wrappedBuffer(store.get(Rs3GamevalDecoder.ARCHIVE, group).get()))
                try {
                    type to ByteBufUtil.getBytes(buffer)
                } finally {
                    // getBytes has already copied the readable bytes, so the buffer can be
                    // released here, even if copying threw.
                    buffer.release()
                }
            }
        // All packs go to the decoder together, and output types follow from the decoded names,
        // not the requested ones: the decoder test expects VARBIT names from an INTERFACE pack.
        for ((type, names) in Rs3GamevalDecoder.decode(packs).names) {
            println(type)
            names.forEach { (id, name) -> println("  $id $name") }
        }
        println("groups downloaded: ${store.downloadedGroupCount}")
    }
}
