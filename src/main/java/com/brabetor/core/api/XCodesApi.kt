/*
 * Retrofit interface to player_api.php, where each call picks an action through a fixed query
 * parameter. Live, VOD and series each have a category list and stream fetches, either for one
 * category_id or for all. VOD and series also have an info call by id, and the EPG calls take a
 * stream_id. Credentials come from the XCodesAdapter interceptor, and each Observable sends its
 * request only when subscribed.
 */
package com.brabetor.core.api

import com.brabetor.core.data.Category
import com.brabetor.core.data.LoginData
import com.brabetor.core.data.Series
import com.brabetor.core.data.Stream
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface XCodesApi {

    /**
     * With no action, only the credentials are sent, and the reply is parsed as LoginData.
     */
    @GET("player_api.php")
    fun login(): Observable<LoginData>

    @GET("player_api.php?action=get_live_categories")
    fun getLiveCategories(): Observable<List<Category>>

    /**
     * Same action as getAllLiveStreams, with category_id added to narrow the result to one
     * category.
     */
    @GET("player_api.php?action=get_live_streams")
    fun getLiveStreams(@Query("category_id") categoryId: Int): Observable<List<Stream>>

    @GET("player_api.php?action=get_live_streams")
    fun getAllLiveStreams(): Observable<List<Stream>>

    @GET("player_api.php?action=get_vod_categories")
    fun getVodCategories(): Observable<List<Category>>

    @GET("player_api.php?action=get_vod_streams")
    fun getVodStreams(@Query("category_id") categoryId: Int): Observable<List<Stream>>

    @GET("player_api.php?action=get_vod_streams")
    fun getAllVodStreams(): Observable<List<Stream>>

    @GET("player_api.php?action=get_vod_info")
    fun getVodInfo(@Query("vod_id") streamId: Int): Observable<Info>

    @GET("player_api.php?action=get_series_categories")
    fun getSeriesCategories(): Observable<List<Category>>

    @GET("player_api.php?action=get_series_info")
    fun getSeriesInfo(@Query("series_id") seriesId: Int): Observable<SeriesInfo>

    @GET("player_api.php?action=get_series")
    fun getAllSeries(): Observable<List<Series>>

    @GET("player_api.php?action=get_series")
    fun getSeries(@Query("category_id") categoryId: Int): Observable<List<Series>>

    @GET("player_api.php?action=get_short_epg")
    fun getShortEpg(@Query("stream_id") streamId: Int): Observable<EpgList>

    /**
     * Overload that sends limit as an extra query parameter.
     */
    @GET("player_api.php?action=get_short_epg")
    fun getShortEpg(@Query("stream_id") streamId: Int, @Query("limit") limit: Int): Observable<EpgList>

    /**
     * Uses a different action but parses into the same EpgList type as the short EPG calls.
     */
    @GET("player_api.php?action=get_simple_data_table")
    fun getAllEpg(@Query("stream_id") streamId: Int): Observable<EpgList>
}
