/*
 * Collects a new map report. The pin type id, title and coordinates come from the launching
 * intent, and the pin type is loaded from the local Realm store or, failing that, from the server.
 * The user then picks a value for each required attribute, types a description and may attach a
 * photo. The attribute adapter and the text watcher write these choices straight into the shared
 * report object. On confirm, a picked photo goes through background steps: copy to a temp file,
 * compress, then Base64-encode. Each step starts the next from its success callback on the main
 * thread, and once the report is posted a success dialog closes the whole flow.
 */
package com.velnelio.shelly.report

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.features.ReturnMode
import com.mapbox.mapboxsdk.geometry.LatLng
import com.velnelio.shelly.LAT_LNG_COORDINATES
import com.velnelio.shelly.PIN_TYPE_TITLE
import com.velnelio.shelly.PIN_TYPE_UID
import com.velnelio.shelly.R
import com.velnelio.shelly.client.Client
import com.velnelio.shelly.dismissLoading
import com.velnelio.shelly.base64
import com.velnelio.shelly.tempFile
import com.velnelio.shelly.log
import com.velnelio.shelly.models.Attributes
import com.velnelio.shelly.models.Location
import com.velnelio.shelly.models.Pin
import com.velnelio.shelly.models.PinType
import com.velnelio.shelly.models.Report
import com.velnelio.shelly.models.RequiredAttributes
import com.velnelio.shelly.models.ShellyResponse
import com.velnelio.shelly.models.TranslatableValue
import com.velnelio.shelly.saveToFile
import com.velnelio.shelly.setImage
import com.velnelio.shelly.showLoading
import com.velnelio.shelly.toast
import com.vicpin.krealmextensions.queryFirst

import id.zelory.compressor.Compressor

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.realm.RealmList

import kotlinx.android.synthetic.main.activity_report_description.*

import java.io.File

class ReportDescriptionActivity : AppCompatActivity() {

    /**
     * Set in onCreate from Realm or in onPinTypeSuccess. The adapter and onConfirm read it, so any
     * access before setupContent would throw an uninitialized-property exception.
     */
    private lateinit var pinType: PinType
    /**
     * Holds only the latest subscription. Each network, file or image step overwrites it, so
     * onDestroy disposes whichever step is in flight.
     */
    private var disposable: Disposable? = null
    /**
     * The picked photo as a file Uri; onConfirm routes it through saveUri before compression.
     */
    private var selectedImage: Uri? = null
    /**
     * When non-null, onConfirm compresses this file directly and skips saveUri; onActivityResult
     * resets it so a new pick goes through the Uri path.
     */
    private var selectedImageFile: File? = null
    private lateinit var coordinates: LatLng

    /**
     * Filled in place by setupContent, the text watcher and the attribute dialog, then posted as
     * it stands by sendReport.
     */
    var report: Report = Report()

    /**
     * If either the pin type id or the coordinates extra is missing, the screen finishes with
     * nothing shown. Otherwise a locally stored pin type is used when present, and only a cache
     * miss triggers fetchPinType.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_description)
        setSupportActionBar(toolbar)
        title = intent.getStringExtra(PIN_TYPE_TITLE)
        val pinTypeUid = intent.getStringExtra(PIN_TYPE_UID)
        if (pinTypeUid != null) {
            val coordinates: LatLng? = intent.getParcelableExtra(LAT_LNG_COORDINATES)
            if (coordinates != null) {
                // The local coordinates shadows the field, so the assignment needs this to reach
                // the lateinit property.
                this.coordinates = coordinates
                val pinType = PinType().queryFirst { equalTo("uid", pinTypeUid) }
                if (pinType != null) {
                    this.pinType = pinType
                    setupContent()
                } else {
                    fetchPinType(pinTypeUid)
                }
            } else {
                ActivityCompat.finishAfterTransition(this)
            }
        } else {
            ActivityCompat.finishAfterTransition(this)
        }
    }

    /**
     * Requests the picker did not start fall through to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            val image = ImagePicker.getFirstImageOrNull(data)
            selectedImage = Uri.fromFile(File(image.path))
            selectedImageFile = null
            previewImage.setImage(selectedImage!!)
            // Tints the camera icon green so the button shows that a photo is attached.
            val cameraIcon = ContextCompat.getDrawable(this, R.drawable.ic_photo_camera)
            cameraIcon?.setTint(ContextCompat.getColor(this, R.color.shelly_green))
            buttonCamera.setCompoundDrawablesWithIntrinsicBounds(null, cameraIcon, null, null)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_cancel, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Home closes only this screen. The close action also finishes the activities below it in the
     * task that share its affinity, leaving the whole report flow.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            android.R.id.home -> {
                ActivityCompat.finishAfterTransition(this)
                true
            }
            R.id.action_close -> {
                ActivityCompat.finishAffinity(this)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The loading indicator stays up until onPinTypeSuccess or onPinTypeFailure; both dismiss it.
     * A failure closes the screen, since nothing can be shown without a pin type.
     */
    private fun fetchPinType(uid: String) {
        this.showLoading()

        val call = Client.reportsService
            .getPinType(uid)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        disposable = call.subscribe(this::onPinTypeSuccess, this::onPinTypeFailure)
    }

    private fun onPinTypeSuccess(response: ShellyResponse<PinType>) {
        dismissLoading()
        val pinType = response.data
        // A response with no data is handled like a failure and closes the screen.
        if (pinType != null) {
            this.pinType = pinType
            this.setupContent()
        } else {
            ActivityCompat.finishAfterTransition(this)
        }
    }

    private fun onPinTypeFailure(error: Throwable) {
        dismissLoading()
        log(error)
        ActivityCompat.finishAfterTransition(this)
    }

    /**
     * Must run only after pinType and coordinates are set, because the adapter and the report
     * fields below read them.
     */
    private fun setupContent() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = ReportAttributesAdapter()

        // The lambda's value is the Boolean from hideSoftInputFromWindow, which Android takes as
        // whether the touch was consumed. Tapping the info text or the scroll area drops focus
        // from the description and hides the keyboard.
        textInfo.setOnTouchListener { _, _ ->
            editTextContent.clearFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(editTextContent.windowToken, 0)
        }

        scrollView.setOnTouchListener { _, _ ->
            editTextContent.clearFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(editTextContent.windowToken, 0)
        }

        buttonCamera.setOnClickListener(this::getPhoto)

        // Only onTextChanged does work: the full current text is copied into the report on every
        // change.
        editTextContent.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                this@ReportDescriptionActivity.onContentChanged(s, start, before, count)
            }
        })

        // Hides the keyboard whenever the description loses focus, including through the
        // clearFocus calls in the touch listeners.
        editTextContent.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(editTextContent.windowToken, 0)
            }
        }

        report.typeUid = pinType.uid
        // The point is stored as longitude then latitude, the GeoJSON order, which is the reverse
        // of the LatLng constructor order.
        report.location = Location("Point", RealmList(coordinates.longitude, coordinates.latitude))

        buttonConfirm.setOnClickListener(this::onConfirm)
    }

    /**
     * Opens a single-image picker with no video and a camera option; the result comes back through
     * onActivityResult.
     */
    private fun getPhoto(v: View) {
        ImagePicker.create(this)
            .returnMode(ReturnMode.ALL)
            .includeVideo(false)
            .single()
            .showCamera(true)
            .enableLog(false)
            .start()
    }

    /**
     * A null sequence leaves the description null, which onConfirm rejects just like a blank one.
     */
    private fun onContentChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        report.description = s?.toString()
    }

    private fun onConfirm(v: View) {
        // The description and attribute checks apply with or without a picture.
        val imageFile = this.selectedImageFile
        val image = this.selectedImage
        // A picture is required only when requiresPicture is true; a null flag counts as not
        // required.
        if (pinType.requiresPicture == true && image == null && imageFile == null) {
            this.toast(getString(R.string.report_all_fields_required_error_message))
            return
        }
        // The attribute check compares counts, and the elvis operator binds tighter than !=. With
        // 3 required attributes and 2 chosen, it tests 2 != 3 and shows the toast. Because the
        // attribute dialog keeps one entry per label, the count equals the number of distinct
        // attributes chosen.
        if (report.description == null || report.description!!.isBlank()
            || report.attributes.size != pinType.requiredAttributes?.size ?: 0) {
            this.toast(getString(R.string.report_all_fields_required_error_message))
            return
        }
        // A ready file skips the copy step and a Uri is copied first. With no picture, the report
        // goes out without imageB64.
        if (imageFile != null) {
            this.compress(imageFile)
        } else if (image != null) {
            this.saveUri(image)
        } else {
            this.sendReport()
        }
    }

    /**
     * Copies the picked image into tempFile on the io thread and hands the copy to compress;
     * tempFile is asserted non-null here.
     */
    private fun saveUri(uri: Uri) {
        val call = uri.saveToFile(this, this.tempFile!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        disposable = call.subscribe({
            this.compress(it)
        }, {
            log(it)
            dismissLoading()
            this.toast(getString(R.string.report_picture_loading_error_message))
        })
    }

    /**
     * Scales the image to fit within 1440 by 1440 and re-encodes it as JPEG at quality 80 on the
     * io thread, then passes the bitmap to encodeBitmap.
     */
    private fun compress(file: File) {
        val compressor = Compressor(this)
            .setMaxHeight(1440)
            .setMaxWidth(1440)
            .setCompressFormat(Bitmap.CompressFormat.JPEG)
            .setQuality(80)

        val call = compressor.compressToBitmapAsFlowable(file)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        disposable = call.subscribe({
            this.encodeBitmap(it)
        }, {
            log(it)
            dismissLoading()
            this.toast(getString(R.string.report_picture_compression_error_message))
        })
    }

    /**
     * sendReport is reached from here only after imageB64 holds the encoded string.
     */
    private fun encodeBitmap(bitmap: Bitmap) {
        val call = bitmap.base64
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        disposable = call.subscribe({
            this.report.imageB64 = it
            this.sendReport()
        }, {
            log(it)
            dismissLoading()
            this.toast(getString(R.string.report_picture_encoding_error_message))
        })
    }

    /**
     * Posts the whole report. On success the user must acknowledge the dialog, whose button closes
     * the entire report flow through finishAffinity.
     */
    private fun sendReport() {
        this.showLoading()

        val call = Client.reportsService
            .createPin(report)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        disposable = call.subscribe(this::onReportCreateSuccess, this::onReportCreateFailure)
    }

    private fun onReportCreateSuccess(response: ShellyResponse<Pin>) {
        dismissLoading()
        AlertDialog.Builder(this)
            .setMessage(R.string.report_creation_success)
            .setPositiveButton(R.string.ok) { _, _ ->
                ActivityCompat.finishAffinity(this)
            }
            .show()
    }

    /**
     * The report keeps all its fields, so pressing confirm again re-runs the checks, rebuilds any
     * picture and resends.
     */
    private fun onReportCreateFailure(error: Throwable) {
        log(error)
        dismissLoading()
        this.toast(getString(R.string.report_creation_error_message))
    }

    /**
     * Shows one row per required attribute of the pin type, each with the value currently chosen
     * in the report, matched by label.
     */
    inner class ReportAttributesAdapter : RecyclerView.Adapter<ReportFieldViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportFieldViewHolder {
            val itemView = LayoutInflater.from(this@ReportDescriptionActivity)
                .inflate(R.layout.view_holder_report_field, parent, false)
            itemView.setOnClickListener(this@ReportAttributesAdapter::onClickItem)
            return ReportFieldViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return pinType.requiredAttributes?.count() ?: 0
        }

        override fun onBindViewHolder(holder: ReportFieldViewHolder, position: Int) {
            // These non-null assertions hold because getItemCount returns 0 for a null list, so no
            // position is bound then.
            val attr = pinType.requiredAttributes!![position]!!
            val attribute = report.attributes.find { it.label == attr.label }
            holder.bind(attr, attribute?.value)
        }

        /**
         * Adapter positions map straight onto requiredAttributes because rows follow the same
         * order. NO_POSITION, for example during a layout change, is ignored.
         */
        private fun onClickItem(v: View) {
            val position = recyclerView.getChildAdapterPosition(v)
            if (position != RecyclerView.NO_POSITION) {
                pinType.requiredAttributes?.get(position)?.let { attr ->
                    AlertDialog.Builder(this@ReportDescriptionActivity)
                        .setTitle(attr.displayName)
                        .setItems(attr.acceptedValues.map { it.displayName }.toTypedArray()) { _, index ->
                            val value = attr.acceptedValues[index]
                            // Replacing by label keeps at most one entry per attribute. Picking a
                            // new value for an attribute already chosen removes the old entry
                            // first, so report.attributes.size does not grow for that label.
                            val attribute = Attributes(attr.label, attr.displayName, value)
                            val oldIndex = report.attributes.indexOfFirst {
                                it.label == attr.label
                            }
                            if (oldIndex >= 0) {
                                report.attributes.removeAt(oldIndex)
                            }
                            report.attributes.add(attribute)
                            // Rebinds only this row so it shows the newly chosen display name.
                            this.notifyItemChanged(position)
                        }
                        .setNegativeButton(android.R.string.cancel) { _, _ ->

                        }
                        .show()
                }
            }
        }
    }

    /**
     * Shows an attribute's display name and the chosen value's display name. An attribute with no
     * value chosen gets null value text, which displays as empty.
     */
    class ReportFieldViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val textName = itemView.findViewById<TextView>(R.id.textName)
        private val textValue = itemView.findViewById<TextView>(R.id.textValue)

        fun bind(attr: RequiredAttributes, value: TranslatableValue?) {
            textName.text = attr.displayName
            textValue.text = value?.displayName
        }
    }
}
