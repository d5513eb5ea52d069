package com.brabetor.core.data

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject

open class Category : RealmObject() {

    @SerializedName("category_id")
    open var categoryId: Int = 0

    @SerializedName("category_name")
    open var categoryName: String? = null

    /**
     * "live", "movie" or "series": the list the category came from. Set by Core, not the server.
     */
    open var kind: String? = null
}
