/*
 * Shows a splash screen and opens the main activity only after a minimum display time has passed
 * and the startup data has loaded. onCreate posts a delayed timer and starts a background load.
 * Each path sets its own flag under locker and then calls openNextActivity, which goes on only
 * when both flags are set. On failure the load falls back to cached data or asks the user to retry
 * or quit.
 */
package ru.zalrolio.android.guide.view.activity

import android.app.AlertDialog
import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import retrofit2.HttpException
import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.data.Repository
import ru.zalrolio.android.guide.view.utils.ActivityStarter
import ru.zalrolio.android.network.Network
import ru.zalrolio.android.network.data.excursion.ExcursionsWrapper
import ru.zalrolio.android.network.data.media.MediaArchiveWrapper
import ru.zalrolio.android.network.data.scene.SceneGroups
import ru.zalrolio.android.network.data.scene.ScenesWrapper
import timber.log.Timber

/**
 * Стартовый экран
 */
class SplashActivity : BaseActivity() {

    /**
     * Minimum display time in milliseconds. If loading ends sooner, the main activity opens at
     * 3000 ms; if it ends later, the main activity opens when loading ends.
     */
    private val minTime = 3000L

    private val timerFinished = AtomicBoolean(false)
    private val loadingFinished = AtomicBoolean(false)
    /**
     * Both the timer and the load callback can reach openNextActivity, so this flag keeps the main
     * activity from being started twice.
     */
    private val isNextActivityOpened = AtomicBoolean(false)

    private val repository by inject<Repository>()

    /**
     * Lock that makes setting a flag and checking both flags happen as one step.
     */
    private val locker = Any()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        loadingFinished.set(false)
        timerFinished.set(false)
        isNextActivityOpened.set(false)

        handler.postDelayed({
            synchronized(locker) {
                timerFinished.set(true)
                openNextActivity()
            }
        }, minTime)

        startLoadingData()
    }

    private fun startLoadingData() {
        // The four requests run together on the IO dispatcher. Each catches its own exception, so
        // one failing request does not cancel the others.
        GlobalScope.launch(Dispatchers.IO) {
            val apiService = Network.serviceProvider.apiService
            var error: Exception? = null
            var sceneGroups: SceneGroups? = null
            var excursionsWrapper: ExcursionsWrapper? = null
            var scenesWrapper: ScenesWrapper? = null
            var mediaArchivesWrapper: MediaArchiveWrapper? = null

            val groupsLoader = async {
                try {
                    val response = apiService.getSceneGroupsSync(SP_LINK)
                    // A non-successful status becomes an HttpException, so the same catch handles
                    // it and marks the load as failed.
                    sceneGroups = if (response.isSuccessful) response.body() else throw HttpException(response)
                } catch (e: Exception) {
                    Timber.e(e)
                    error = e
                }
            }
            val excursionsLoader = async {
                try {
                    val response = apiService.getExcursionsSync(SP_LINK)
                    excursionsWrapper = if (response.isSuccessful) response.body() else throw HttpException(response)
                } catch (e: Exception) {
                    Timber.e(e)
                    error = e
                }
            }
            val scenesLoader = async {
                try {
                    val response = apiService.getScenesSync(SP_LINK)
                    scenesWrapper = if (response.isSuccessful) response.body() else throw HttpException(response)
                } catch (e: Exception) {
                    Timber.e(e)
                    error = e
                }
            }
            val mediaArchivesLoader = async {
                try {
                    val response = apiService.getMediaArchives(SP_LINK)
                    mediaArchivesWrapper = if (response.isSuccessful) response.body() else throw HttpException(response)
                } catch (e: Exception) {
                    Timber.e(e)
                    error = e
                }
            }

            // Results come through the captured variables, not the deferred values, so every
            // request must finish before they are read.
            groupsLoader.await()
            excursionsLoader.await()
            scenesLoader.await()
            mediaArchivesLoader.await()

            // The repository is updated only when no request threw. A non-successful response
            // throws too, so it never replaces cached data with an empty list.
            if (error == null) {
                repository.update(
                    this@SplashActivity, sceneGroups?.groups ?: listOf(),
                    scenesWrapper?.scenes ?: listOf(),
                    excursionsWrapper?.excursions ?: listOf(),
                    mediaArchivesWrapper?.mediaArchives ?: listOf()
                )
            } else if (repository.isCachesLoaded) {
                // A request failed but cached data is available, so the screen goes on with the
                // cache instead of showing the retry dialog.
                error = null
            }

            withContext(Dispatchers.Main) {
                if (error == null) onLoadSuccess()
                else onLoadingFailed()
            }
        }
    }

    private fun onLoadingFailed() {
        AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.splash_error_loading_data)
                .setPositiveButton(android.R.string.yes) { di, _ ->
                    di.dismiss()
                    // Retrying runs all four requests again. The timer flag is usually set by
                    // then, so a success opens the main activity at once.
                    startLoadingData()
                }
                .setNegativeButton(android.R.string.no) { di, _ ->
                    di.dismiss()
                    finish()
                }
                .setCancelable(false)
                .show()
    }

    private fun onLoadSuccess() {
        synchronized(locker) {
            loadingFinished.set(true)
            openNextActivity()
        }
    }

    /**
     * Nothing to set up, since the splash screen has no navigation.
     */
    override fun initNavManager() {

    }

    private fun openNextActivity() {
        synchronized(locker) {
            if (timerFinished.get() && loadingFinished.get()) {
                // The posted check stops a second start if this point is reached again after both
                // flags are set.
                handler.post {
                    if (!isNextActivityOpened.get()) {
                        isNextActivityOpened.set(true)
                        ActivityStarter.openMainActivity(this@SplashActivity)
                    }
                }
            }
        }
    }

    companion object {
        private const val SP_LINK = "c3a013fd"
    }

}
