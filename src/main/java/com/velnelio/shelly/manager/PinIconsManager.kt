package com.velnelio.shelly.manager

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGImageView
import com.caverock.androidsvg.SVGParseException
import com.velnelio.shelly.PIN_ICON_SIZE
import com.velnelio.shelly.R
import com.velnelio.shelly.log
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.concurrent.TimeUnit

/**
 * Singleton handling the pin icons
 */
object PinIconsManager {

    /**
     * Cached placeholder, built on first use and reused by every later lookup that falls back to
     * it.
     */
    private var undefinedIcon: Bitmap? = null

    /**
     * Enable syncing of the pin icons.
     *
     * @param context Any context
     */
    fun enableSync(context: Context) {
        val scheduler = context.applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val component = ComponentName(context, IconsJobService::class.java)

        // Job id 0 is what disableSync cancels. Scheduling again with the same id replaces the
        // existing job instead of adding a second one.
        val jobInfo = JobInfo.Builder(0, component)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setRequiresCharging(false)
            .setPeriodic(TimeUnit.DAYS.toMillis(1))
            .setPersisted(true)
            .build()

        // The job is persisted, so it survives a reboot and runs about once a day on any network,
        // charging or not.
        scheduler.schedule(jobInfo)
    }

    /**
     * Disables the syncing of the pin icons.
     *
     * @param context Any context
     */
    fun disableSync(context: Context) {
        val scheduler = context.applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        scheduler.cancel(0)
    }

    /**
     * Read the icon resource for the passed code and return the bitmap.
     *
     * @param context  The context to access the files
     * @param iconCode The icon name or resource code
     * @param iconSize The size of the icon to parse
     * @return A bitmap of the icons
     */
    fun icon(context: Context, iconCode: String?, iconSize: Int = PIN_ICON_SIZE): Bitmap {
        if (iconCode != null) {
            val assetsFolder = File(context.filesDir, "assets")
            val assetFile = File(assetsFolder, "$iconCode.svg")

            // A null code, a missing file and an unparsable SVG all give the same placeholder, so
            // callers always get a bitmap.
            if (!assetFile.exists()) {
                return undefinedIcon(context)
            }

            val svg: SVG
            try {
                svg = FileInputStream(assetFile).use { SVG.getFromInputStream(it) }
            } catch (e: SVGParseException) {
                e.log()
                return undefinedIcon(context)
            }

            // The size is scaled by display density. For example, iconSize 64 at scaledDensity 2.0
            // gives a 128x128 bitmap.
            val scaledSize = (iconSize * context.resources.displayMetrics.scaledDensity).toInt()
            val bitmap = Bitmap.createBitmap(scaledSize, scaledSize, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            svg.renderToCanvas(canvas)
            return bitmap
        }
        return undefinedIcon(context)
    }

    /**
     * Unlike icon(), this reads from "icons", returns null for a missing file and lets parse
     * errors reach the caller.
     */
    @Throws(SVGParseException::class, FileNotFoundException::class)
    fun iconView(context: Context, typeUid: String): View? {
        val iconsFolder = File(context.filesDir, "icons")
        val icon = File(iconsFolder, "$typeUid.svg")

        if (!icon.exists()) return null

        val imageView = SVGImageView(context)
        val svg = FileInputStream(icon).use { SVG.getFromInputStream(it) }
        // 32x32 here is raw pixels and is not scaled by density.
        imageView.layoutParams = ViewGroup.LayoutParams(32, 32)
        imageView.setSVG(svg)

        return imageView
    }

    /**
     * Generate and return a placeholder bitmap for an undefined pin
     *
     * @param context The context used to access the vector drawable
     * @return The bitmap generated
     */
    private fun undefinedIcon(context: Context): Bitmap {
        if (undefinedIcon != null) return undefinedIcon!!

        // The placeholder uses the drawable's intrinsic size, not the requested iconSize.
        val undefinedIconVector = ContextCompat.getDrawable(context, R.drawable.ic_pin_undefined)!!
        val bitmap = Bitmap.createBitmap(undefinedIconVector.intrinsicWidth, undefinedIconVector.intrinsicHeight, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        // Bounds must be set before draw. Drawable bounds default to empty, so nothing would be
        // painted.
        undefinedIconVector.setBounds(0, 0, canvas.width, canvas.height)
        undefinedIconVector.draw(canvas)

        undefinedIcon = bitmap
        return bitmap
    }
}
