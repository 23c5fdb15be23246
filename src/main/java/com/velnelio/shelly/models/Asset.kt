/*
 * Holds an asset's code, size and URL, all nullable, plus a non-null md5 string.
 */
package com.velnelio.shelly.models

open class Asset(var code: String? = null, var size: String? = null, var url: String? = null, var md5 : String = "")
