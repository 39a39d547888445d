// Stand-in for OpenRS2's openrs2-cache, which Maven Central does not serve: only the members
// this project calls.
package org.openrs2.cache

import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufInputStream
import io.netty.buffer.Unpooled
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import org.tukaani.xz.LZMAInputStream
import java.io.IOException
import java.io.SequenceInputStream
import java.util.zip.GZIPInputStream

public object Js5Compression {
    /**
     * Uncompresses a JS5 container: a type byte (0 none, 1 bzip2 without its "BZh1" header,
     * 2 gzip, 3 raw LZMA), the data length, for types 1 to 3 the uncompressed length, then the data.
     */
    public fun uncompress(input: ByteBuf): ByteBuf {
        val type = input.readUnsignedByte().toInt()
        if (type !in 0..3) throw IOException("Unknown JS5 compression type: $type")
        val length = input.readInt()
        if (length < 0) throw IOException("Invalid JS5 container length: $length")
        if (type == 0) return input.readBytes(length)

        val uncompressedLength = input.readInt()
        val data = input.readSlice(length)
        val stream =
            when (type) {
                1 -> BZip2CompressorInputStream(SequenceInputStream("BZh1".byteInputStream(), ByteBufInputStream(data)))
                2 -> GZIPInputStream(ByteBufInputStream(data))
                // Raw LZMA: a properties byte and a little-endian dictionary size, then the data,
                // with or without an end marker.
                else -> {
                    val properties = data.readByte()
                    val dictionarySize = data.readIntLE()
                    LZMAInputStream(ByteBufInputStream(data), uncompressedLength.toLong(), properties, dictionarySize)
                        .apply { enableRelaxedEndCondition() }
                }
            }
        val bytes =
            stream.use {
                val bytes = it.readNBytes(maxOf(uncompressedLength, 0))
                if (bytes.size != uncompressedLength || it.read() != -1) {
                    throw IOException("JS5 container does not uncompress to $uncompressedLength bytes")
                }
                bytes
            }
        return Unpooled.wrappedBuffer(bytes)
    }
}
