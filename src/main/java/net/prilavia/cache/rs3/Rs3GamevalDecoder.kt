/*
 * Decodes RS3 gameval name tables, with one binary group per Rs3Gameval type, into Rs3Gamevals
 * maps from id to lowercase name. Each group holds a pack type and a count, then an entry table,
 * then a string table that the entries point into. Non-sound names that start with '_' are moved
 * into VARBIT. After all groups are read, component names are re-keyed through the interface
 * names, so components are only kept when interface names were decoded too.
 */
package net.prilavia.cache.rs3

import io.netty.buffer.Unpooled
import net.prilavia.cache.api.rs3.Rs3Gameval
import net.prilavia.cache.api.rs3.Rs3Gamevals
import org.openrs2.buffer.readString

public object Rs3GamevalDecoder {
    public const val ARCHIVE: Int = 67

    public fun decode(groups: Map<Rs3Gameval, ByteArray>): Rs3Gamevals {
        val names = LinkedHashMap<Rs3Gameval, MutableMap<Int, String>>()
        for (type in Rs3Gameval.entries) {
            val bytes = groups[type] ?: continue
            val buf = Unpooled.wrappedBuffer(bytes)
            try {
                val packType = buf.readInt()
                require(packType == 1 || packType == 2) { "Unsupported RS3 gameval pack type: $packType" }
                val count = buf.readInt()
                // Pack type 1 stores only 4-byte offsets and uses the index as the id; type 2
                // stores an id and an offset, 8 bytes per entry.
                val entrySize = if (packType == 1) 4 else 8
                // This bound ensures the entry table fits in the buffer before the arrays are
                // allocated.
                require(count in 0..buf.readableBytes() / entrySize) { "Invalid gameval entry count" }

                val ids = IntArray(count)
                val offsets = IntArray(count)
                repeat(count) { index ->
                    ids[index] = if (packType == 1) index else buf.readInt()
                    offsets[index] = buf.readInt()
                }

                val tableStart = buf.readerIndex()
                val tableLength = buf.readableBytes()
                var lastNoPrefix = -1
                repeat(count) { index ->
                    val offset = offsets[index]
                    // An offset of -1 means the entry has no name, so lastNoPrefix is not updated
                    // for it.
                    if (offset == -1) return@repeat
                    require(offset in 0 until tableLength) { "Invalid gameval string offset" }
                    buf.readerIndex(tableStart + offset)

                    val lower = buf.readString().lowercase()
                    var name = lower
                    var id = ids[index]
                    var target = type
                    if (type != Rs3Gameval.SOUND) {
                        // '_'-prefixed names are varbits, with ids relative to the last unprefixed entry
                        if (lower.startsWith('_')) {
                            target = Rs3Gameval.VARBIT
                            name = lower.substring(1)
                            // If the last unprefixed id was 10, a prefixed entry with id 13
                            // becomes varbit 2. subtractExact throws on overflow.
                            id = Math.subtractExact(Math.subtractExact(id, lastNoPrefix), 1)
                        } else {
                            lastNoPrefix = id
                        }
                    }
                    require(id >= 0) { "Invalid gameval id" }
                    // A later entry with the same target and id overwrites the earlier name.
                    names.getOrPut(target, ::mutableMapOf)[id] = name
                }
            } finally {
                // The buffer is released even when a require fails.
                buf.release()
            }
        }

        names[Rs3Gameval.COMPONENT]?.let { components ->
            names[Rs3Gameval.COMPONENT] = combineComponents(components, names[Rs3Gameval.INTERFACE] ?: emptyMap())
        }
        return Rs3Gamevals(names)
    }

    private fun combineComponents(
        names: Map<Int, String>,
        interfaces: Map<Int, String>,
    ): MutableMap<Int, String> {
        // If two interfaces share a name, the last entry wins.
        val interfaceIds = interfaces.entries.associateBy({ it.value }) { it.key }
        val nextComponentIds = mutableMapOf<Int, Int>()
        val result = mutableMapOf<Int, String>()

        // Iterating in sorted id order makes component numbers follow the original ids.
        for (name in names.toSortedMap().values) {
            val separator = when {
                ':' in name -> ":"
                "__" in name -> "__"
                else -> continue
            }
            // Names with no separator, or with an unknown interface prefix, are dropped.
            val interfaceId = interfaceIds[name.substringBefore(separator)] ?: continue
            val componentId = nextComponentIds.getOrDefault(interfaceId, 0)
            require(interfaceId in 0..0xFFFF && componentId in 0..0xFFFF) { "Invalid gameval component id" }
            nextComponentIds[interfaceId] = componentId + 1
            // The interface id goes in the high 16 bits. For example, interface 5 with component 2
            // gives key 0x50002, and the "__" separator is normalised to ':'.
            result[(interfaceId shl 16) or componentId] =
                "${name.substringBefore(separator)}:${name.substringAfter(separator)}"
        }
        return result
    }
}
