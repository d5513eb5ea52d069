/*
 * XMLTV URL template whose four %s slots take host, port, username and password in that order.
 */
package com.brabetor.core.common

object Constants {
    val EPG_URL = "http://%s:%s/xmltv.php?username=%s&password=%s"
}
