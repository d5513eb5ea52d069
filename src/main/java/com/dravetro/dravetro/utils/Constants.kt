/*
 * Holds the server base address and the external-storage folder for recordings.
 */
package com.dravetro.dravetro.utils

import android.os.Environment

object Constants {
    val BASE_URL = "http://iptv.example:9696/"
    val BASE_PATH = Environment.getExternalStorageDirectory().path + "/LTRecordings/"
}
