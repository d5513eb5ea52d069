/*
 * Downloads an XMLTV file and parses it with SAX, using this object as the handler. Its callbacks
 * build Programme entries in memory, and store() then writes them all in one Realm transaction.
 * parse does its network and parsing work on whatever scheduler subscribes, and it saves the
 * update time only after the store succeeds. The programmes list, current and text are shared by
 * the SAX callbacks, so parse runs on one instance must not overlap.
 */
package com.brabetor.core.epg

import com.brabetor.core.common.Utils
import com.brabetor.core.common.now
import com.brabetor.core.data.Epg
import com.brabetor.core.data.Stream
import io.reactivex.Completable
import io.realm.Realm
import io.realm.RealmList
import okhttp3.OkHttpClient
import okhttp3.Request
import org.joda.time.format.DateTimeFormat
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler
import java.io.StringReader
import java.util.concurrent.TimeUnit
import javax.xml.parsers.SAXParserFactory

/**
 * Loads an XMLTV guide and stores its programmes on the channels whose epgChannelId matches,
 * shifted by timeshiftHours, in place of the guide stored before. Programmes marked for recording
 * are kept, with their marks.
 */
class XmltvHandler(private val url: String, private val timeshiftHours: Int = 0) : DefaultHandler() {

    /**
     * start and stop are already shifted epoch milliseconds.
     */
    private class Programme(val channel: String, val start: Long, val stop: Long) {
        var title: String? = null
        var desc: String? = null
    }

    /**
     * Cleared at the start of every parse, so a reused handler does not keep the last run's
     * programmes.
     */
    private val programmes = ArrayList<Programme>()
    /**
     * The programme being read; its title and desc end tags write into it.
     */
    private var current: Programme? = null
    /**
     * SAX may deliver one element's text in several characters() calls, so the pieces are appended
     * here and read at the end tag.
     */
    private val text = StringBuilder()
    /**
     * Reads 14 digits, a space and a zone offset, and applies the offset, so the result is an
     * absolute epoch millisecond value.
     */
    private val timeFormat = DateTimeFormat.forPattern("yyyyMMddHHmmss Z")

    fun parse(): Completable = Completable.fromAction {
        programmes.clear()
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use {
            // A non-2xx answer throws here. The Completable then errors before store(), and the
            // stored guide stays as it was.
            check(it.isSuccessful) { "HTTP ${it.code()} for $url" }
            SAXParserFactory.newInstance().newSAXParser().parse(it.body()!!.byteStream(), this)
        }
        // Runs only after the whole document has parsed.
        store()
        Utils.saveUpdateTime(now())
    }

    /**
     * For example, timeshiftHours 2 adds 7_200_000 ms to every start and stop, and a negative
     * value shifts them earlier.
     */
    private fun time(value: String) = timeFormat.parseMillis(value) + TimeUnit.HOURS.toMillis(timeshiftHours.toLong())

    /**
     * The DOCTYPE's xmltv.dtd is not fetched.
     */
    override fun resolveEntity(publicId: String?, systemId: String?) = InputSource(StringReader(""))

    override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes) {
        // Resets the buffer at each start tag, so an end tag reads only the text of its own
        // element.
        text.setLength(0)
        if (qName == "programme")
            // Start and stop are parsed from the attributes here; the title and description arrive
            // later as child elements.
            current = Programme(attributes.getValue("channel"), time(attributes.getValue("start")), time(attributes.getValue("stop")))
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        text.append(ch, start, length)
    }

    /**
     * title and desc fill the current programme; the programme's own end tag adds it to the list.
     */
    override fun endElement(uri: String?, localName: String?, qName: String) {
        when (qName) {
            "title" -> current?.title = text.toString()
            "desc" -> current?.desc = text.toString()
            "programme" -> current?.let { programmes.add(it) }
        }
    }

    /**
     * Each channel gets its own copies, so channels sharing a guide id each own their programmes.
     */
    private fun store() = Realm.getDefaultInstance().use { realm ->
        realm.executeTransaction { r ->
            val marked = r.where(Epg::class.java).isNotNull("recordingPath").findAll()
            // Mark paths keyed by programme id, captured before the delete below.
            val marks = marked.associate { it.id to it.recordingPath }
            // Removes every stored programme, unmarked ones included, before the new guide is
            // written.
            r.delete(Epg::class.java)
            r.insertOrUpdate(marked)
            // Each guide channel id maps to all its programmes, in document order.
            val byChannel = programmes.groupBy { it.channel }
            r.where(Stream::class.java).isNotNull("epgChannelId").findAll().forEach { stream ->
                val programs = byChannel[stream.epgChannelId].orEmpty().sortedBy { it.start }.map { p ->
                    Epg().apply {
                        // A stream id and start in ms, so stream 12 starting at 3_600_000 gives
                        // "12_3600000". Loading the same guide again yields the same ids, which
                        // lets marks[id] find the earlier mark.
                        id = "${stream.streamId}_${p.start}"
                        channelId = p.channel
                        title = p.title
                        description = p.desc
                        startTimestamp = p.start
                        stopTimestamp = p.stop
                        // Null unless a programme with this id was marked before the reload.
                        recordingPath = marks[id]
                        channel = stream
                    }
                }
                // Replaces the stream's whole list, already sorted by start.
                stream.programs = RealmList(programs)
                // Epg's id is the primary key, so a programme kept as marked is updated, not
                // doubled.
                r.insertOrUpdate(programs)
            }
        }
    }
}
