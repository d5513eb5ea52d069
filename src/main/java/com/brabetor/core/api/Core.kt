/*
 * Keeps the playlist and guide in Realm and answers the app's queries from it. syncData fetches
 * every category, stream and series over the network and swaps them into storage in one
 * transaction, on its own Realm instance. The query methods use the shared instance held in db,
 * which the realm getter opens lazily. They run the Realm query at the moment they are called and
 * wrap the finished result in Observable.just. Because db is tied to the thread that opened it,
 * the query and toggle methods belong on that thread. release closes it, and the next access opens
 * a new one.
 */
package com.brabetor.core.api

import com.brabetor.core.common.Utils
import com.brabetor.core.common.fromBase64
import com.brabetor.core.common.now
import com.brabetor.core.data.Category
import com.brabetor.core.data.Epg
import com.brabetor.core.data.Series
import com.brabetor.core.data.ServerInfo
import com.brabetor.core.data.Stream
import com.brabetor.core.data.UserInfo
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.Case
import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort
import org.joda.time.LocalDate

/**
 * The stored playlist and guide. Queries run on the calling (main) thread and their Observables
 * emit there; network work runs on io.
 */
object Core {
    /**
     * Ids of the virtual live categories; -1 means no category chosen.
     */
    private const val ALL = -2
    /**
     * streams() checks these two ids before treating a value as a stored categoryId, so a stored
     * category using -2 or -3 would be read as the virtual one.
     */
    private const val FAVORITES = -3

    /**
     * Realm instances belong to the thread that opened them, so the cached instance serves only
     * that thread.
     */
    private var db: Realm? = null

    /**
     * Opened on first use, and again after release.
     */
    private val realm: Realm
        get() = db ?: Realm.getDefaultInstance().also { db = it }

    fun initialize() {
        // Reading the property forces the lazy open, so the first query does not pay for it.
        realm
    }

    fun release() {
        // RealmResults handed out from this instance stop being usable once it is closed.
        db?.close()
        // Cleared so that the realm getter opens a fresh instance on the next access.
        db = null
    }

    /**
     * Reads the saved login and server on every call, so a new login takes effect on the next
     * request without any reset.
     */
    private fun api() = Utils.getUserInfo().let { XCodesAdapter.create(Utils.getServerInfo().urlWithPort(), it.username, it.password) }

    /**
     * Replaces the stored categories, streams and series with the server's. Favourites, and the
     * programmes with their recording marks, carry over to the fresh streams and series.
     */
    fun syncData(): Completable = Completable.fromAction {
        // The five requests block this io thread one after another. If any of them throws, the
        // Completable errors before the transaction starts and the stored data is left untouched.
        val api = api()
        // Category has no primary key, so categories from the three lists sit side by side in one
        // table and only kind tells them apart.
        val categories = api.getLiveCategories().blockingFirst().onEach { it.kind = "live" } +
                api.getVodCategories().blockingFirst().onEach { it.kind = "movie" } +
                api.getSeriesCategories().blockingFirst().onEach { it.kind = "series" }
        // Live and VOD streams merge into one map keyed by streamId. If a VOD stream shares an id
        // with a live one, associateBy keeps the later entry, which is the VOD stream.
        val streams = (api.getAllLiveStreams().blockingFirst() + api.getAllVodStreams().blockingFirst()).associateBy { it.streamId }
        val series = api.getAllSeries().blockingFirst()
        // A separate instance is opened because this runs on io and the shared one belongs to
        // another thread; use closes it when the transaction ends.
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { r ->
                r.where(Stream::class.java).findAll().forEach { old ->
                    streams[old.streamId]?.apply { isFavorite = old.isFavorite; programs = old.programs }
                }
                // Points each stored programme at the fresh stream with the same id. Programmes
                // whose channel is missing from the new list are left as they are.
                r.where(Epg::class.java).findAll().forEach { epg -> streams[epg.channel?.streamId]?.let { epg.channel = it } }
                // The favourite ids are read here because the delete below removes the rows they
                // come from.
                val favorites = r.where(Series::class.java).equalTo("isFavorite", true).findAll().map { it.seriesId }
                series.forEach { it.isFavorite = it.seriesId in favorites }
                // Runs only after every read of the old rows is done. Epg is not in this list, so
                // the guide and its recording marks stay.
                listOf(Category::class.java, Stream::class.java, Series::class.java).forEach { r.delete(it) }
                // Stream and Series have primary keys, so insertOrUpdate writes one row per id.
                r.insertOrUpdate(categories + streams.values + series)
            }
        }
    }.subscribeOn(Schedulers.io())

    /**
     * Builds an unmanaged Category that is shown in lists and never stored.
     */
    private fun category(id: Int, name: String) = Category().apply { categoryId = id; categoryName = name }

    /**
     * Filters by the kind tag that syncData sets; findAll runs right away on the thread that owns
     * realm.
     */
    private fun categories(kind: String) = realm.where(Category::class.java).equalTo("kind", kind).findAll()

    /**
     * The virtual All and Favorites categories come first when asked for.
     */
    fun getLiveCategories(withFavorites: Boolean = true, withAll: Boolean = true): Observable<RealmResults<Category>> =
        Observable.just(RealmResults(listOfNotNull(if (withAll) category(ALL, "All") else null,
                if (withFavorites) category(FAVORITES, "Favorites") else null) + categories("live")))

    /**
     * The query runs when this is called, not when the Observable is subscribed.
     */
    fun getMoviesCategories(): Observable<RealmResults<Category>> = Observable.just(categories("movie"))

    fun getSeriesCategories(): Observable<RealmResults<Category>> = Observable.just(categories("series"))

    /**
     * The virtual ids restrict the query to live streams. Any other id matches categoryId alone,
     * whatever the streamType. For example, streams(-3) gives the live favourites.
     */
    private fun streams(categoryId: Int) = realm.where(Stream::class.java).let {
        when (categoryId) {
            ALL -> it.equalTo("streamType", "live")
            FAVORITES -> it.equalTo("streamType", "live").equalTo("isFavorite", true)
            else -> it.equalTo("categoryId", categoryId)
        }
    }

    /**
     * Stream and Series both have num and name, so this one extension sorts either type.
     */
    private fun <E : RealmObject> RealmQuery<E>.sorted(sortOrder: SortOrder) = when (sortOrder) {
        SortOrder.DEFAULT -> sort("num")
        SortOrder.A_TO_Z -> sort("name")
        SortOrder.Z_TO_A -> sort("name", Sort.DESCENDING)
    }

    fun getStreamsInCategory(categoryId: Int, sortOrder: SortOrder = SortOrder.DEFAULT): Observable<RealmResults<Stream>> =
        Observable.just(streams(categoryId).sorted(sortOrder).findAll())

    /**
     * There are no virtual ids here: -2 or -3 match only a stored series category with that id.
     */
    fun getSeriesInCategory(categoryId: Int, sortOrder: SortOrder): Observable<RealmResults<Series>> =
        Observable.just(realm.where(Series::class.java).equalTo("categoryId", categoryId).sorted(sortOrder).findAll())

    /**
     * Uses the same query as getStreamsInCategory, so the count matches that list for the same id.
     */
    fun countStreams(categoryId: Int) = streams(categoryId).count()

    fun countSeries(categoryId: Int) = realm.where(Series::class.java).equalTo("categoryId", categoryId).count()

    /**
     * Returns null when no stored stream has the id.
     */
    fun getStream(streamId: Int) = realm.where(Stream::class.java).equalTo("streamId", streamId).findFirst()

    fun getSeries(seriesId: Int) = realm.where(Series::class.java).equalTo("seriesId", seriesId).findFirst()

    /**
     * Looks up the managed row by id, so the passed object may be unmanaged or stale. An id that
     * is not stored changes nothing and raises no error.
     */
    fun toggleFavorite(stream: Stream) = realm.executeTransaction { getStream(stream.streamId)?.apply { isFavorite = !isFavorite } }

    fun toggleFavorite(series: Series) = realm.executeTransaction { getSeries(series.seriesId)?.apply { isFavorite = !isFavorite } }

    /**
     * The channel's next programmes from the server (get_short_epg), not stored.
     */
    fun getShortEpg(streamId: Int): Observable<List<Epg>> {
        // Read on the calling thread, before the request moves to io. It is null when the stream
        // is not stored.
        val stream = getStream(streamId)
        return api().getShortEpg(streamId).map { list ->
            list.epgListings.map {
                // These Epg objects are unmanaged and never written to Realm.
                Epg().apply {
                    // Built from the start in seconds, before the ×1000 below; for stream 12
                    // starting at 3600 the id is "12_3600".
                    id = "${streamId}_${it.startTimestamp}"
                    title = it.title?.fromBase64()
                    description = it.description?.fromBase64()
                    // Seconds become milliseconds, the unit Epg uses, so 3600 becomes 3_600_000.
                    startTimestamp = it.startTimestamp * 1000
                    stopTimestamp = it.stopTimestamp * 1000
                    channel = stream
                }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The category's channels with their stored programmes; showAll false leaves out channels
     * without any.
     */
    fun getAllEpg(showAll: Boolean, categoryId: Int): Observable<RealmResults<Stream>> =
        Observable.just(RealmResults(streams(categoryId).sort("num").findAll().filter { showAll || it.programs.isNotEmpty() }))

    /**
     * Programmes of the category's channels that ended on the given day (0 today, 1 yesterday, ...),
     * newest first.
     */
    fun getCatchupByCategory(categoryId: Int, day: Int = 0): Observable<RealmResults<Epg>> {
        // LocalDate.now() uses the device's time zone, so day 1 spans yesterday's local midnight
        // to today's.
        val date = LocalDate.now().minusDays(day)
        // stopTimestamp must lie in [the day's midnight, the lesser of the next midnight and now).
        // For day 0 this leaves out programmes that have not ended yet.
        return Observable.just(realm.where(Epg::class.java).equalTo("channel.categoryId", categoryId)
                .greaterThanOrEqualTo("stopTimestamp", date.toDateTimeAtStartOfDay().millis)
                .lessThan("stopTimestamp", minOf(date.plusDays(1).toDateTimeAtStartOfDay().millis, now()))
                .sort("startTimestamp", Sort.DESCENDING).findAll())
    }

    /**
     * Every marked programme, oldest start first.
     */
    fun getRecordings(): Observable<RealmResults<Epg>> =
        Observable.just(realm.where(Epg::class.java).isNotNull("recordingPath").sort("startTimestamp").findAll())

    /**
     * Marked programmes that overlap start..stop.
     */
    fun countRecordingsAtSameTime(start: Long, stop: Long) = realm.where(Epg::class.java).isNotNull("recordingPath")
            .lessThan("startTimestamp", stop).greaterThan("stopTimestamp", start).count()

    /**
     * Blank text gives an empty result without querying. Otherwise the match is a case-insensitive
     * substring of name, sorted by name.
     */
    private fun <E : RealmObject> search(query: RealmQuery<E>, text: String): Observable<RealmResults<E>> =
        Observable.just(if (text.isBlank()) RealmResults(emptyList()) else query.contains("name", text, Case.INSENSITIVE).sort("name").findAll())

    /**
     * Only live channels; movies are searched through searchMovies.
     */
    fun searchStreams(text: String) = search(realm.where(Stream::class.java).equalTo("streamType", "live"), text)

    fun searchMovies(text: String) = search(realm.where(Stream::class.java).equalTo("streamType", "movie"), text)

    fun searchSeries(text: String) = search(realm.where(Series::class.java), text)

    /**
     * Forgets the saved login and everything stored, so the next start asks for a login and syncs.
     */
    fun logout() {
        // deleteAll empties every table, including the recording marks on Epg.
        realm.executeTransaction { it.deleteAll() }
        Utils.setServer("")
        Utils.saveUserInfo(UserInfo())
        Utils.saveServerInfo(ServerInfo())
        // Both times go back to 0, the same as when nothing has been saved.
        Utils.savePlaylistUpdateTime(0)
        Utils.saveUpdateTime(0)
    }
}
