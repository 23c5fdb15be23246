/*
 * Wraps a Kotlin function as an RxJava Consumer and ignores the function's result.
 */
package com.velnelio.shelly.map

import io.reactivex.functions.Consumer

internal class MapActivityConsumer(private val function: (Any?) -> Any?) : Consumer<Any?> {
    override fun accept(value: Any?) {
        function(value)
    }
}
