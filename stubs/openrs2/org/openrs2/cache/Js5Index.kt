// Stand-in for OpenRS2's openrs2-cache, which Maven Central does not serve: only the members
// this project calls.
package org.openrs2.cache

import io.netty.buffer.ByteBuf
import java.io.IOException

public class Js5Index(
    public val version: Int,
    public val hasLengths: Boolean,
    private val groups: Map<Int, Group>,
) {
    public operator fun get(group: Int): Group? = groups[group]

    // The length is the group's compressed length, without the container header, or -1.
    public class Group(
        public val version: Int,
        public val checksum: Int,
        public val length: Int,
    )

    public companion object {
        private const val NAMES = 0x01
        private const val DIGESTS = 0x02
        private const val LENGTHS = 0x04
        private const val UNCOMPRESSED_CHECKSUMS = 0x08

        // Reads a JS5 index of protocol 5, 6 or 7, consuming every byte of it.
        public fun read(buf: ByteBuf): Js5Index {
            val protocol = buf.readUnsignedByte().toInt()
            if (protocol !in 5..7) throw IOException("Unsupported JS5 index protocol: $protocol")
            val version = if (protocol >= 6) buf.readInt() else 0
            val flags = buf.readUnsignedByte().toInt()

            // Protocol 7 writes counts and ids as big smarts: an int with its top bit set, or a short.
            fun readId(): Int =
                if (protocol >= 7 && buf.getByte(buf.readerIndex()) < 0) {
                    buf.readInt() and 0x7FFFFFFF
                } else {
                    buf.readUnsignedShort()
                }

            val ids = IntArray(readId())
            var id = 0
            for (i in ids.indices) {
                id += readId()
                ids[i] = id
            }
            if (flags and NAMES != 0) buf.skipBytes(4 * ids.size)
            val checksums = IntArray(ids.size) { buf.readInt() }
            if (flags and UNCOMPRESSED_CHECKSUMS != 0) buf.skipBytes(4 * ids.size)
            if (flags and DIGESTS != 0) buf.skipBytes(64 * ids.size)
            val lengths = IntArray(ids.size) { -1 }
            if (flags and LENGTHS != 0) {
                for (i in ids.indices) {
                    lengths[i] = buf.readInt()
                    buf.skipBytes(4) // the uncompressed length
                }
            }
            val versions = IntArray(ids.size) { buf.readInt() }
            val fileCounts = IntArray(ids.size) { readId() }
            for (count in fileCounts) repeat(count) { readId() }
            if (flags and NAMES != 0) for (count in fileCounts) buf.skipBytes(4 * count)

            val groups = ids.indices.associate { ids[it] to Group(versions[it], checksums[it], lengths[it]) }
            return Js5Index(version, flags and LENGTHS != 0, groups)
        }
    }
}
