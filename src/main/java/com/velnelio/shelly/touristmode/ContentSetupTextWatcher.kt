package com.velnelio.shelly.touristmode

import android.location.Address
import android.text.Editable
import android.text.TextWatcher
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ContentSetupTextWatcher(internal val activity: TouristModeActivity) : TextWatcher {
    internal var disposable: Disposable? = null

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s == null) return
        // Each text change starts its own geocode lookup on the io scheduler and drops the
        // previous one, so a stale answer can't land last. Results come back on the main thread
        // because the consumer updates views.
        disposable?.dispose()
        disposable = Single.fromCallable<List<Address>>(GeocodeCallable(this, s))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(AddressesConsumer(this), ErrorLogger)
    }

    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
}
