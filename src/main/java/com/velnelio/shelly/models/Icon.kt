package com.velnelio.shelly.models

data class Icon(
    var timestamp: Long,
    var pinTypeUid: String,
    var b64DefaultIcon: ByteArray
    ){
    // Equality is based only on pin type uid and timestamp
    override fun equals(other: Any?): Boolean {
        // The icon bytes never take part in equality.
        return other is Icon && pinTypeUid == other.pinTypeUid && timestamp == other.timestamp
    }

    override fun hashCode(): Int {
        // For uid "a" and timestamp 5 this hashes the string "a:5".
        return "$pinTypeUid:$timestamp".hashCode()
    }
}
