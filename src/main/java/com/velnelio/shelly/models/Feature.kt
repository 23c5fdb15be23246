/*
 * Enumerates two feature kinds, each carrying its lowercase string key.
 */
package com.velnelio.shelly.models

enum class Feature (val feature: String){
    PIN("pin"), PARTNER_NETWORK("partner_network");
}
