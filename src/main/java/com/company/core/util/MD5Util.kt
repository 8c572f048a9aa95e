/*
 * Computes a file's MD5 hash by streaming the file in 8 KB chunks.
 */
package com.company.core.util

import java.io.File
import java.security.MessageDigest

object MD5Util {
    /** Lowercase hex MD5 of the file's content. */
    fun getMD5(path: String): String {
        val digest = MessageDigest.getInstance("MD5")
        File(path).inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of file. Only the bytes actually read go into the digest.
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each of the 16 digest bytes becomes two lowercase hex digits (-1 gives "ff"), so the
        // result is 32 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
