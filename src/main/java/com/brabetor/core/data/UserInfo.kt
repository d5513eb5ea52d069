package com.brabetor.core.data

import com.google.gson.annotations.SerializedName

class UserInfo {

    var username: String = ""

    var password: String = ""

    var auth: Int = 0

    var status: String? = null

    /**
     * Epoch seconds; 0 when the account does not expire.
     */
    @SerializedName("exp_date")
    var expDate: Long = 0

    @SerializedName("max_connections")
    var maxConnections: Int = 0
}
