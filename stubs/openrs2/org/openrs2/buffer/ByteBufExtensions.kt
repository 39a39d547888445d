// Stand-in for OpenRS2's openrs2-buffer, which Maven Central does not serve: only the members
// this project calls.
package org.openrs2.buffer

import io.netty.buffer.ByteBuf
import io.netty.util.ByteProcessor
import java.nio.charset.Charset

private val CP1252: Charset = Charset.forName("windows-1252")

// Reads a NUL-terminated windows-1252 string and moves past its terminator.
public fun ByteBuf.readString(): String {
    val end = forEachByte(ByteProcessor.FIND_NUL)
    require(end != -1) { "Unterminated string" }
    val string = toString(readerIndex(), end - readerIndex(), CP1252)
    readerIndex(end + 1)
    return string
}
