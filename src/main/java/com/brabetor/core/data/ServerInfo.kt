package com.brabetor.core.data

class ServerInfo {

    /**
     * The bare host, without scheme or port.
     */
    var url: String = ""

    var port: String = ""

    var timezone: String? = null

    /**
     * Ends with '/', as Retrofit's base URL must.
     */
    fun urlWithPort() = "http://$url:$port/"
}
