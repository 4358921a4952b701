/*
 * Reads and writes signed 32-bit integers as four big-endian bytes at an offset. The caller must
 * leave four bytes of room, or indexing throws.
 */
package com.altenex.flowix.jbplugin.internal

/**
 * Masking with 0xff stops sign extension. The shifted parts do not overlap, so adding them works
 * like OR. Bytes 00 00 01 FF give 511.
 */
fun int4(bytes: ByteArray, idx : Int) =
    ((bytes[idx].toInt() and 0xff) shl 24) +
            ((bytes[idx+1].toInt() and 0xff) shl 16) +
            ((bytes[idx+2].toInt() and 0xff) shl 8) +
            (bytes[idx+3].toInt() and 0xff)

fun int4(target: ByteArray, idx: Int, value: Int) {
    // ushr then toByte keeps each byte's 8 bits. 511 is written as 00 00 01 FF.
    target[idx+0] = (value ushr 24).toByte()
    target[idx+1] = (value ushr 16).toByte()
    target[idx+2] = (value ushr 8).toByte()
    target[idx+3] = value.toByte()
}
