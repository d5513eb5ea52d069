/*
 * A stored series. Because seriesId is the primary key, Core's insertOrUpdate replaces a row with
 * the same id.
 */
package com.brabetor.core.data

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Series : RealmObject() {

    @PrimaryKey
    @SerializedName("series_id")
    open var seriesId: Int = 0

    open var num: Int = 0

    open var name: String? = null

    open var cover: String? = null

    open var plot: String? = null

    open var cast: String? = null

    open var director: String? = null

    open var genre: String? = null

    @SerializedName("category_id")
    open var categoryId: Int = 0

    /**
     * On every sync, Core overwrites this with the flag stored before.
     */
    open var isFavorite: Boolean = false
}
