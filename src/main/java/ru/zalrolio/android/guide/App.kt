/*
 * Runs once when the app process starts: Koin dependency injection with appModule, notification
 * channels, the network client and the repository cache load run in that order, and then Timber
 * logging and the default font are set up. The injected properties are resolved lazily from Koin,
 * so startKoin must run before repository is first read.
 */
package ru.zalrolio.android.guide

import android.app.Application
import android.content.Context

import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump

import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

import ru.zalrolio.android.guide.data.Repository
import ru.zalrolio.android.guide.db.ValaamDb
import ru.zalrolio.android.guide.di.appModule
import ru.zalrolio.android.guide.util.CrashReportingTree
import ru.zalrolio.android.guide.util.notification.initNotificationChannels
import ru.zalrolio.android.network.Network
import ru.zalrolio.android.network.utils.LogLevel

import timber.log.Timber

class App : Application() {

    private val repository: Repository by inject()
    private val db: ValaamDb by inject()

    override fun onCreate() {
        startKoin {
            androidContext(this@App)
            modules(listOf(appModule))
        }

        // notification channel
        initNotificationChannels(applicationContext)

        // network
        initNetwork()

        // The first access to repository resolves it from Koin here; it runs after initNetwork and
        // before the Timber tree is planted.
        repository.readFromCaches(this)

        super.onCreate()
        //Logger
        Timber.plant(CrashReportingTree())

        // font
        initFonts()
    }

    private fun initFonts() {
        // Registers a ViewPump interceptor so inflated views get the default Circe font unless
        // their fontPath attribute names another.
        ViewPump.init(
            ViewPump.builder()
                .addInterceptor(
                    CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                            .setDefaultFontPath("fonts/Circe-Regular.otf")
                            .setFontAttrId(R.attr.fontPath)
                            .build()
                    )
                )
                .build()
        )
    }

    private fun initNetwork() {
        Network.init("https://api.guide.example", LogLevel.NONE)
    }
}
