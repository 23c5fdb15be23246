/*
 * Runs as a scheduled job that fetches the list of basic assets and downloads each one into
 * filesDir/assets unless the local copy's md5 already matches. onStartJob starts the list request
 * on the io scheduler and returns true, so the job stays open until a callback calls jobFinished.
 * Failed or empty responses finish with a reschedule request. Download subscriptions are kept per
 * asset code so that onStopJob can dispose them along with the list request. A handler for
 * default-icon responses writes SVG files under filesDir/icons and stores their timestamp in the
 * pins preferences.
 */
package com.velnelio.shelly.manager

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import com.velnelio.shelly.PREF_PINS_DEFAULT_ICONS_TIMESTAMP
import com.velnelio.shelly.SHARED_PREFERENCES_PINS
import com.velnelio.shelly.client.Client
import com.velnelio.shelly.copyInputStreamToFile
import com.velnelio.shelly.md5
import com.velnelio.shelly.log
import com.velnelio.shelly.models.Asset
import com.velnelio.shelly.models.DefaultIconsResponse
import com.velnelio.shelly.models.Icon
import com.velnelio.shelly.models.ShellyResponse
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File

class IconsJobService : JobService() {
    /**
     * Set at the start of onStartJob, before any request is made, so every callback that passes it
     * to jobFinished sees it initialised.
     */
    lateinit var params: JobParameters
    private var disposable: Disposable? = null
    private val assetDisposables = mutableMapOf<String, Disposable>()

    override fun onStartJob(params: JobParameters): Boolean {
        this.params = params
        val sharedPreferences = getSharedPreferences(
            SHARED_PREFERENCES_PINS,
            Context.MODE_PRIVATE
        )
        val timestamp = sharedPreferences
            .getLong(
                PREF_PINS_DEFAULT_ICONS_TIMESTAMP,
                -1
            )
        if (timestamp < 0) {
        }
        disposable = Client.assetsService
            .getBasicAssets()
            .subscribeOn(Schedulers.io())
            .subscribe(this::onBasicAssetsSuccess, this::onBasicAssetsFailure)
        // Returning true tells the system that the work continues asynchronously after this method
        // returns.
        return true
    }

    private fun onBasicAssetsSuccess(response: ShellyResponse<List<Asset>>) {
        // Any status outside 200–299 is logged and the job is finished with reschedule set to
        // true. A 2xx reply without data gets the same treatment below.
        if (response.statusCode !in (200..299)) {
            Client.Exception(response.statusCode, response.message).log()
            jobFinished(params, true)
            return
        }
        response.data?.let(this::saveAssets) ?: run {
            Client.Exception(response.statusCode, "No data").log()
            jobFinished(params, true)
        }
    }

    private fun onBasicAssetsFailure(exception: Throwable) {
        exception.log()
        jobFinished(params, true)
    }

    override fun onStopJob(params: JobParameters): Boolean {
        disposable?.dispose()
        assetDisposables.values.forEach { it.dispose() }
        // Returning true asks the system to reschedule the job after it has been stopped.
        return true
    }

    private fun onDefaultIconsSuccess(response: ShellyResponse<DefaultIconsResponse>) {
        if (response.statusCode !in (200..299)) {
            Client.Exception(response.statusCode, response.message).log()
            jobFinished(params, true)
            return
        }
        response.data?.let {
            saveIcons(it.icons, it.timestamp)
        } ?: run {
            Client.Exception(response.statusCode, "No data").log()
            jobFinished(params, true)
        }
    }

    private fun onDefaultIconsFailure(exception: Throwable) {
        exception.log()
        jobFinished(params, true)
    }

    private fun saveIcons(icons: List<Icon>, timestamp: Long) {
        // The timestamp is stored before the files are written, and apply() persists it
        // asynchronously.
        getSharedPreferences(SHARED_PREFERENCES_PINS, Context.MODE_PRIVATE)
            .edit()
            .putLong(PREF_PINS_DEFAULT_ICONS_TIMESTAMP, timestamp)
            .apply()
        val dir = File(filesDir, "icons")
        dir.mkdirs()
        for (icon in icons) {
            val file = File(dir, "${icon.pinTypeUid}.svg")
            // Icons whose pinTypeUid would resolve to a path outside the icons directory are
            // skipped.
            if (!isInsideDir(dir, file)) continue
            file.writeBytes(icon.b64DefaultIcon)
        }
        jobFinished(params, false)
    }

    private fun saveAssets(assets: List<Asset>) {
        val downloadService = Client.downloadService
        val dir = File(filesDir, "assets")
        dir.mkdirs()
        for (asset in assets) {
            // Assets lacking a url or a code are skipped. The extension is the text after the last
            // dot of the url, so a url ending in logo.png gives png, while a url with no dot
            // yields the whole url.
            if (asset.url == null || asset.code == null) continue
            val extension = asset.url!!.substringAfterLast(".")
            val file = File(dir, "${asset.code}.$extension")
            if (!isInsideDir(dir, file)) continue
            // An existing file whose md5 equals the asset's md5 is not downloaded again.
            if (file.md5 == asset.md5) continue
            // The map is keyed by code, so a later asset with the same code replaces the earlier
            // disposable in it.
            assetDisposables[asset.code!!] = downloadService
                .downloadFromUrl(asset.url)
                .subscribe({
                    val inputStream = it.byteStream()
                    file.copyInputStreamToFile(inputStream)
                }, {
                    it.log()
                })
        }
        // jobFinished is called right after the downloads are subscribed, with no reschedule
        // requested.
        jobFinished(params, false)
    }

    private fun isInsideDir(dir: File, file: File): Boolean {
        // Appending the separator keeps a sibling directory such as assets2 from matching the
        // assets prefix. Canonical paths resolve .. segments, so a code of ../x becomes filesDir/x
        // plus its extension and is rejected.
        val dirPath = dir.canonicalPath + File.separator
        return file.canonicalPath.startsWith(dirPath)
    }
}
