/*
 * Holds the app-wide Gson, built once with DateSerializer for Date fields, and the ServiceProvider
 * that init creates from an API URL and log level.
 */
package ru.zalrolio.android.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.lang.reflect.Type
import java.util.Date

import ru.zalrolio.android.network.api.ServiceProvider
import ru.zalrolio.android.network.json.serializer.DateSerializer
import ru.zalrolio.android.network.utils.LogLevel

object Network {

    val gson: Gson

    /**
     * Because it is lateinit, reading it before init has run throws
     * UninitializedPropertyAccessException, and each init call replaces it.
     */
    @JvmStatic
    lateinit var serviceProvider: ServiceProvider
        private set

    init {
        gson = GsonBuilder()
            .registerTypeAdapter(Date::class.java, DateSerializer())
            .create()
    }

    @JvmStatic
    fun init(apiUrl: String, logLevel: LogLevel = LogLevel.NONE) {
        serviceProvider = ServiceProvider(apiUrl, logLevel)
    }

    @JvmStatic
    fun <T> fromJson(json: String?, type: Type): T {
        return gson.fromJson<T>(json, type)
    }

    @JvmStatic
    fun toJson(src: Any?): String {
        return gson.toJson(src)
    }
}
