/*
 * Rx error handler that passes the throwable to log, then prints its stack trace.
 */
package com.velnelio.shelly.touristmode

import com.velnelio.shelly.log
import io.reactivex.functions.Consumer

internal object ErrorLogger : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        log(e)
        e.printStackTrace()
    }
}
