/*
 * Parses the login answer into account and server parts; either stays null if absent.
 */
package com.brabetor.core.data

import com.google.gson.annotations.SerializedName

class LoginData {

    @SerializedName("user_info")
    var userInfo: UserInfo? = null

    @SerializedName("server_info")
    var serverInfo: ServerInfo? = null
}
