/*
 * Gson adapter for Date fields, used both for writing and for reading.
 */
package ru.zalrolio.android.network.json.serializer

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * ISO-8601 dates, such as 2020-05-13T09:30:00.000Z or 2020-05-13T12:30:00+03:00. Written in UTC
 * with milliseconds; read with or without milliseconds. Formats are made per call, since
 * SimpleDateFormat is not thread-safe.
 */
class DateSerializer : JsonSerializer<Date>, JsonDeserializer<Date> {

    /**
     * Formatting in UTC makes XXX print Z; for example, a date read from 2020-05-13T12:30:00+03:00
     * is written as 2020-05-13T09:30:00.000Z.
     */
    override fun serialize(src: Date, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonPrimitive(format(WITH_MILLIS).format(src))

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date {
        val text = json.asString
        // The millisecond pattern is tried first. A text without the fraction, such as
        // 2020-05-13T12:30:00+03:00, fails it and is parsed by the second pattern with its offset
        // applied.
        for (pattern in listOf(WITH_MILLIS, WITHOUT_MILLIS)) {
            try {
                return format(pattern).parse(text)!!
            } catch (ignored: ParseException) {
            }
        }
        // Reached only when neither pattern parses the text; Gson passes this failure on to the
        // caller.
        throw JsonParseException("Unparseable date: $text")
    }

    private fun format(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    companion object {
        /**
         * XXX reads either Z or an offset such as +03:00; with Locale.US, digits and separators do
         * not depend on the device locale.
         */
        private const val WITH_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
        private const val WITHOUT_MILLIS = "yyyy-MM-dd'T'HH:mm:ssXXX"
    }
}
