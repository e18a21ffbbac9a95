/*
 * Compresses a byte array in memory into one complete gzip stream.
 */
package com.velvovik.internal.http

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

internal object GzipCompressor {

    fun compress(bytes: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(bytes.size / 2 + 32)
        // use closes the stream, which writes the gzip trailer before toByteArray reads the bytes.
        GZIPOutputStream(out).use { it.write(bytes) }
        return out.toByteArray()
    }
}
