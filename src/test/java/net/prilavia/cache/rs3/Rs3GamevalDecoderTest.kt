/*
 * Runs Rs3GamevalDecoder on packs built in memory. pack writes the type, the count, then each
 * entry's id and name offset, followed by a table of NUL-terminated ISO-8859-1 names. decode
 * passes a type-to-pack map to the decoder and prints the result.
 */
package net.prilavia.cache.rs3

import net.prilavia.cache.api.rs3.Rs3Gameval
import net.prilavia.cache.api.rs3.Rs3Gameval.COMPONENT
import net.prilavia.cache.api.rs3.Rs3Gameval.INTERFACE
import net.prilavia.cache.api.rs3.Rs3Gameval.SOUND
import net.prilavia.cache.api.rs3.Rs3Gameval.VARBIT
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

class Rs3GamevalDecoderTest {
    // A pack of the given type; a null name is written as offset -1. Type 1 ignores the ids.
    private fun pack(
        packType: Int,
        vararg entries: Pair<Int, String?>,
    ): ByteArray {
        val table = ByteArrayOutputStream()
        // The header holds 8 bytes plus 4 per entry for type 1 (offset only) or 8 (id and offset);
        // type 2 with two entries gives 24 bytes.
        val header = ByteBuffer.allocate(8 + entries.size * (if (packType == 1) 4 else 8)).putInt(packType).putInt(entries.size)
        for ((id, name) in entries) {
            if (packType != 1) header.putInt(id)
            // Offsets count from the start of the name table, and a null name adds nothing to that
            // table.
            header.putInt(if (name == null) -1 else table.size())
            name?.let { table.write(it.toByteArray(Charsets.ISO_8859_1) + 0) }
        }
        return header.array() + table.toByteArray()
    }

    private fun decode(vararg groups: Pair<Rs3Gameval, ByteArray>) = Rs3GamevalDecoder.decode(mapOf(*groups)).names.also(::println)

    @Test
    fun `decodes a type 1 and a type 2 pack`() {
        // Type 1 ids are positional: both entries written with id 0 are expected as 0 and 1, with
        // names lowercased.
        val names = decode(INTERFACE to pack(1, 0 to "Bank", 0 to "Inventory"), SOUND to pack(2, 7 to "Click", 12 to "Door"))
        assertEquals(mapOf(INTERFACE to mapOf(0 to "bank", 1 to "inventory"), SOUND to mapOf(7 to "click", 12 to "door")), names)
    }

    @Test
    fun `underscore names are varbits relative to the last named entry, but not sounds`() {
        val names =
            decode(
                INTERFACE to pack(2, 100 to "Bank", 101 to null, 103 to "_Open", 104 to "_Tab", 110 to "Shop", 111 to "_Stock"),
                SOUND to pack(2, 5 to "_boom"),
            )
        assertEquals(mapOf(100 to "bank", 110 to "shop"), names[INTERFACE])
        // Varbit ids are expected as id minus the last named id minus 1: _Open is 103 - 100 - 1 =
        // 2 and _Stock is 111 - 110 - 1 = 0. The null at 101 does not reset the count.
        assertEquals(mapOf(2 to "open", 3 to "tab", 0 to "stock"), names[VARBIT])
        assertEquals(mapOf(5 to "_boom"), names[SOUND])
    }

    @Test
    fun `components are keyed by interface and numbered in source id order`() {
        val components = pack(2, 9 to "bank:close", 2 to "bank__title", 4 to "shop:buy", 3 to "nowhere:x", 6 to "plain")
        val names = decode(INTERFACE to pack(2, 5 to "bank", 6 to "shop"), COMPONENT to components)
        // Expected ids are the interface id shifted left 16 plus an index in ascending source id
        // order. bank is 5, so 5 << 16 = 327680; bank__title (id 2) precedes bank:close (id 9),
        // and "__" is expected as ":". Unknown interfaces and names without a separator are
        // dropped.
        assertEquals(mapOf(327680 to "bank:title", 327681 to "bank:close", 393216 to "shop:buy"), names[COMPONENT])
    }

    @Test
    fun `malformed packs throw`() {
        assertThrows<IllegalArgumentException> { decode(SOUND to pack(3)) }
        // Type 1 with count 2 needs a 16-byte header, but only 12 bytes are given.
        assertThrows<IllegalArgumentException> { decode(SOUND to ByteBuffer.allocate(12).putInt(1).putInt(2).array()) }
        // Byte 11 is the low byte of the first offset, so the offset becomes 9, past the 2-byte
        // table "a\0".
        assertThrows<IllegalArgumentException> { decode(SOUND to pack(1, 0 to "a").also { it[11] = 9 }) }
        assertThrows<IllegalArgumentException> { decode(SOUND to pack(2, -4 to "a")) }
    }
}
