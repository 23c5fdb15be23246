/*
 * Collects app-wide Kotlin extension helpers with no shared state between them. They cover error
 * reporting to Crashlytics and stdout, starting activities with optional shared-element
 * transitions or result codes, toasts and location-permission checks, and string checks. They also
 * handle Glide image loading, conversions between Android Location, Mapbox LatLng and the app's
 * model, Rx-wrapped file and bitmap conversions, typed SharedPreferences access, MD5 hashing and
 * one-shot position requests.
 */
package com.velnelio.shelly

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.util.Pair

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.crashlytics.android.Crashlytics
import com.mapbox.mapboxsdk.geometry.LatLng
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback
import com.dorbefen.locationmanager.location.TSCurrentPositionRequest
import com.dorbefen.locationmanager.location.TSLocation

import io.reactivex.Flowable
import io.reactivex.Single

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import java.security.NoSuchAlgorithmException
import java.util.UUID

/**
 * Sends the throwable to Crashlytics, then prints its localized message, which prints "null" when
 * the throwable has none.
 */
fun Throwable.log() {
    Crashlytics.logException(this)
    println(localizedMessage)
}

// Same JVM signature as Throwable.log() above, hence its own JVM name.
@JvmName("logThrowable")
fun log(t: Throwable) = t.log()

// MARK: - Activity
fun Activity.start(clazz: Class<*>, clearStack: Boolean = false, sharedViews: Array<View?> = arrayOf(), extras: Bundle? = null, animated: Boolean = true, requestCode: Int? = null) {
    // Intent targets the given class inside this app's context; extras are copied into it before
    // launch.
    val intent = Intent(this, clazz)
    // Assigning flags replaces any earlier ones; NEW_TASK with CLEAR_TASK makes the started
    // activity the root of a fresh task, so the back stack is emptied.
    if (clearStack) intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    if (extras != null) { intent.putExtras(extras) }

    // Null views are dropped and each remaining view is paired with its transitionName, which must
    // match the name in the started activity.
    val pairs = sharedViews.filterNotNull().map { Pair(it, it.transitionName) }.toTypedArray()
    val bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(this, *pairs).toBundle()
    // Options are used whenever the array is non-empty, so an array holding only nulls still
    // passes a scene-transition bundle with zero pairs.
    val options = if (sharedViews.isEmpty()) { null } else { bundle }

    // With a request code, the result comes back to this activity's onActivityResult under that
    // code.
    if (requestCode != null) {
        startActivityForResult(intent, requestCode, options)
    } else {
        startActivity(intent, options)
    }
}

/**
 * Same steps as Activity.start. Being declared on the narrower receiver, it is the one Kotlin
 * resolves for AppCompatActivity callers.
 */
fun AppCompatActivity.startCompat(clazz: Class<*>, clearStack: Boolean = false, sharedViews: Array<View?> = arrayOf(), extras: Bundle? = null, animated: Boolean = true, requestCode: Int? = null) {
    val intent = Intent(this, clazz)
    if (clearStack) intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    if (extras != null) { intent.putExtras(extras) }

    val pairs = sharedViews.filterNotNull().map { Pair(it, it.transitionName) }.toTypedArray()
    val bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(this, *pairs).toBundle()
    val options = if (sharedViews.isEmpty()) { null } else { bundle }

    if (requestCode != null) {
        startActivityForResult(intent, requestCode, options)
    } else {
        startActivity(intent, options)
    }
}

/**
 * The class comes from the reified type argument, e.g. startCompat<MainActivity>(finish = true).
 * No request code is passed, so this never starts for a result.
 */
inline fun <reified T : Activity> AppCompatActivity.startCompat(finish: Boolean = false, extras: Bundle? = null, transitionsViews: Array<out View?> = arrayOf()) {
    // The spread copies the out-projected array into the Array<View?> the overload expects.
    startCompat(T::class.java, sharedViews = arrayOf(*transitionsViews), extras = extras)
    if (finish) finish()
}

// MARK: - Context
fun Context.toast(message: String?, length: Int = Toast.LENGTH_SHORT) {
    // A null message is ignored, so no toast appears.
    if (message != null) { Toast.makeText(this, message, length).show() }
}

val Context.hasFineLocationPermission get() = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
/**
 * True only when both coarse and fine location permissions are granted.
 */
val Context.hasLocationPermission get() = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

// MARK: - String
val String.isValidPassword: Boolean get() = Regex("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{8,}\$").matches(this)
val String.isValidEmail: Boolean get() = Regex("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}").matches(this)

val String.correctUrl: String get() {
    return when {
        // Strings starting with "http" in any case, including "https", are returned unchanged.
        // Others get the https scheme in front, so a bare host name becomes the host.
        this.startsWith("http", ignoreCase = true) -> this
    else -> Uri.parse("https://$this").buildUpon().build().toString()
    }
}

// MARK: - Error

fun Error.log() {
    Crashlytics.logException(this)
    println(localizedMessage)
}


// MARK: - ImageView
fun ImageView.setImage(imageUrl: String?, placeholder: Int?=null, withLoading: Boolean = false) {
    // Paired with dismissLoading() in both listener callbacks, so success and failure each end it.
    if (withLoading) { context.showLoading() }
    val builder = Glide.with(this)
            .load(imageUrl)
            .listener(object : RequestListener<Drawable> {

                // Returning true marks the failure as handled, so Glide does not call the target's
                // own failure handling.
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    dismissLoading()
                    if (e != null) { e.log() }
                    return true
                }

                // Returning false lets Glide go on to set the drawable on the view.
                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    dismissLoading()
                    return false
                }
            })

    // Placeholder and centerCrop are applied only when a placeholder resource is given.
    if (placeholder != null) {
        builder.apply(RequestOptions().placeholder(placeholder).centerCrop())
    }

    // Starts the load, bound to this view.
    builder.into(this)

}

fun ImageView.setImage(uri: Uri)
{
    Glide.with(this)
            .load(uri)
            .into(this)

}

// MARK: - Location
val Location.latLng get() = LatLng(latitude, longitude)

/**
 * Only latitude and longitude are set on a Location with provider "latLng"; accuracy, time and
 * altitude stay unset.
 */
fun LatLng.location(): Location {
    val loc = Location("latLng")
    loc.latitude = latitude
    loc.longitude = longitude
    return loc
}

// Coordinates are stored as [longitude, latitude]
val com.velnelio.shelly.models.Location.latLng get() = LatLng(coordinates[1] ?: 0.0, coordinates[0] ?: 0.0)

// MARK: - Uri
fun Uri.saveToFile(context: Context, outputFile: File): Flowable<File> {
    // defer runs the copy at subscription, again for every subscriber. A null stream fails the !!
    // check and, like any IO error, is emitted as an error instead of thrown.
    return Flowable.defer {
        try {
            val inputStream = context.contentResolver.openInputStream(this)!!
            // Both streams are closed by use even when copying throws.
            inputStream.use { FileOutputStream(outputFile).use { output -> inputStream.copyTo(output) } }
            Flowable.just(outputFile)
        } catch (e: Throwable) { Flowable.error<File>(e) }
    }
}

// MARK: - Bitmap
val Bitmap.base64: Single<String> get() = Single.create {
    // The bitmap is compressed to JPEG at quality 80 when the Single is subscribed. NO_WRAP keeps
    // the Base64 text on one line.
    val stream = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.JPEG, 80, stream)
    it.onSuccess(Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP))
}

// MARK: - File
fun File.uri(context: Context): Uri {
    // The authority string must match the FileProvider declared in the manifest, or getUriForFile
    // throws.
    return FileProvider.getUriForFile(context, "com.velnelio.shelly.provider", this)
}

val Context.tempFile: File? get() {
    // The suffix has no dot, so names end directly in "tmp". An IOException is thrown rather than
    // null returned if creation fails.
    return File.createTempFile(UUID.randomUUID().toString(), "tmp", this.cacheDir)
}

// MARK: - SharedPreferences
inline operator fun <reified T: Any> SharedPreferences.get(key: String, defaultValue: T): T {
    // Reified T picks the typed getter, e.g. prefs["count", 5L] calls getLong. Sets go through
    // getStringSet; any other type just returns defaultValue.
    return when (T::class) {
        Boolean::class -> getBoolean(key, defaultValue as Boolean) as T
        Float::class -> getFloat(key, defaultValue as Float) as T
        Int::class -> getInt(key, defaultValue as Int) as T
        Long::class -> getLong(key, defaultValue as Long) as T
        String::class -> getString(key, defaultValue as String) as T
        else -> if (defaultValue is Set<*>) return getStringSet(key, defaultValue as Set<String>) as T else defaultValue
    }
}

/**
 * The value's static type picks the editor method; a type outside the listed ones writes nothing.
 */
inline fun <reified T: Any> SharedPreferences.put(key: String, value: T) {
    val editor = edit()
    when (T::class) {
        Boolean::class -> editor.putBoolean(key, value as Boolean)
        Float::class -> editor.putFloat(key, value as Float)
        Int::class -> editor.putInt(key, value as Int)
        Long::class -> editor.putLong(key, value as Long)
        String::class -> editor.putString(key, value as String)
        else -> if (value is Set<*>) editor.putStringSet(key, value as Set<String>)
    }
    // apply commits in memory at once and writes to disk asynchronously.
    editor.apply()
}

fun SharedPreferences.remove(key: String) { edit().remove(key).apply() }

/**
 * Overwrites this file with the stream's content; both streams are closed by use even on failure.
 */
@Throws(IOException::class)
fun File.copyInputStreamToFile(inputStream: InputStream) {
    inputStream.use { input ->
        this.outputStream().use { fileOut ->
            input.copyTo(fileOut)
        }
    }
}

@Throws(NoSuchAlgorithmException::class)
fun String.md5(): String {
    val md = java.security.MessageDigest.getInstance("MD5")
    val digest = md.digest(this.toByteArray())
    // Sign 1 keeps the number positive. toString(16) drops leading zeros, so a digest starting
    // with 0x0a gives 31 digits and padStart restores 32.
    return BigInteger(1, digest).toString(16).padStart(32, '0')
}

/**
 * Strips tags and decodes entities, returning plain text.
 */
fun String.htmlToString(): String { return Html.fromHtml(this).toString() }

/**
 * Reads the whole file into memory before hashing. Returns null when the file is absent or when
 * hashing throws, which is also logged.
 */
val File.md5: String? get() {
    if (exists()) {
        return try {
            val messageDigest = java.security.MessageDigest.getInstance("MD5")
            FileInputStream(this).use { inputStream ->
                val content = inputStream.readBytes()
                val digest = messageDigest.digest(content)
                val bigInteger = BigInteger(1, digest)
                bigInteger.toString(16).padStart(32, '0').replace(' ', '0').toLowerCase()
            }
        } catch (e: Exception) {
            e.log()
            null
        }
    } else { return null }
}

fun Context.updateCurrentLocation(intent: Intent, success: ((Location) -> Unit)? = null, error: ((Throwable) -> Unit)? = null, maximumAge: Long = 10000) {
    // Asks for one sample; maximumAge, default 10000, is passed to the request unchanged.
    BackgroundGeolocation.getInstance(this, intent).getCurrentPosition(TSCurrentPositionRequest.Builder(this)
            .setSamples(1)
            .setMaximumAge(maximumAge)
            .setCallback(object : TSLocationCallback {
                override fun onError(errorCode: Int) {
                    // The error code is wrapped in an Exception, logged, then handed to the
                    // optional error callback.
                    val exception = Exception("TSCurrentPositionRequest error: $errorCode").also { it.log() }
                    error?.let { it(exception) }
                }

                override fun onLocation(location: TSLocation) {
                    // The Android Location inside the TSLocation goes to success; with no callback
                    // it is dropped.
                    success?.let { it(location.location) }
                }

            })
            .build())
}

// MARK: - Drawable
val Drawable.bitmap: Bitmap get() {
    if (this is BitmapDrawable) {
        // Returns the drawable's own bitmap, not a copy.
        return bitmap
    }
    // Uses intrinsic size. Drawables without one report -1, which createBitmap rejects with an
    // exception.
    val bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // Changes this drawable's bounds as a side effect before drawing it onto the new bitmap.
    setBounds(0, 0, canvas.width, canvas.height)
    draw(canvas)
    return bitmap
}
