/*
 * Adapts a Kotlin function to an Rx Consumer and discards the function's result.
 */
package com.velnelio.shelly.touristmode

import io.reactivex.functions.Consumer

internal class FunctionConsumer(private val function: (Any?) -> Any?) : Consumer<Any?> {
    override fun accept(o: Any?) {
        function(o)
    }
}
