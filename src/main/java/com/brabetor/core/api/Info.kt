package com.brabetor.core.api

/**
 * The get_vod_info answer: its "info" object carries the movie's details.
 */
class Info {

    var info: Info? = null

    var director: String? = null

    var releasedate: String? = null

    var cast: String? = null

    var genre: String? = null

    var duration: String? = null

    var plot: String? = null
}
