package ru.zalrolio.android.guide.util

import java.security.MessageDigest

/**
 * Lower-case hex MD5 of the string's UTF-8 bytes.
 */
fun String.md5(): String =
    MessageDigest.getInstance("MD5").digest(toByteArray()).joinToString("") { "%02x".format(it) }
