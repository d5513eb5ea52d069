// Stand-in for io.realm.RealmQuery, Sort and Case: filters and sorts the in-memory Realm
// stand-in's objects by field name (a dotted name follows a link, e.g. "channel.categoryId").
package io.realm

class RealmQuery<E : RealmObject> internal constructor(private val realm: Realm, private val clazz: Class<E>) {
    private val filters = ArrayList<(E) -> Boolean>()
    private var order: Comparator<E>? = null

    private fun valueOf(obj: Any, field: String) = field.split('.').fold(obj as Any?) { o, name ->
        o?.let { Realm.fields(it.javaClass).first { f -> f.name == name }.get(it) }
    }

    private fun filter(field: String, test: (Any?) -> Boolean) = apply { filters.add { test(valueOf(it, field)) } }

    fun equalTo(field: String, value: Any?) = filter(field) { it == value }

    fun contains(field: String, value: String, casing: Case = Case.SENSITIVE) =
        filter(field) { (it as String?)?.contains(value, casing == Case.INSENSITIVE) == true }

    fun isNotNull(field: String) = filter(field) { it != null }

    /**
     * Only Long values work here: an Int field throws ClassCastException, while Realm's overloads
     * also accept int, double, float and Date.
     */
    fun greaterThan(field: String, value: Long) = filter(field) { (it as Long) > value }

    fun greaterThanOrEqualTo(field: String, value: Long) = filter(field) { (it as Long) >= value }

    fun lessThan(field: String, value: Long) = filter(field) { (it as Long) < value }

    /**
     * Strings sort without regard to case.
     */
    fun sort(field: String, sortOrder: Sort = Sort.ASCENDING) = apply {
        val comparator = compareBy<E> { valueOf(it, field).let { v -> (v as? String)?.lowercase() ?: v as Comparable<*>? } }
        order = if (sortOrder == Sort.ASCENDING) comparator else comparator.reversed()
    }

    fun findAll() = RealmResults(realm.all(clazz).filter { e -> filters.all { it(e) } }.let { list -> order?.let { list.sortedWith(it) } ?: list })

    fun findFirst() = findAll().firstOrNull()

    fun count() = findAll().size.toLong()
}

enum class Sort { ASCENDING, DESCENDING }

enum class Case { SENSITIVE, INSENSITIVE }
