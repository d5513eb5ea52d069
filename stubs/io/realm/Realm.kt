// Stand-in for io.realm.Realm (Realm Java), whose native library cannot load on the JVM: every
// instance shares one in-memory store, kept by class and primary key. Only the members this
// project calls are here.
package io.realm

import android.content.Context
import io.realm.annotations.PrimaryKey
import java.io.Closeable
import java.lang.reflect.Field

class Realm private constructor() : Closeable {
    private var closed = false

    /**
     * Transactions (and the snapshots queries take) hold one lock, so a sync on another thread
     * never shows half done.
     */
    fun executeTransaction(transaction: (Realm) -> Unit) {
        synchronized(store) { transaction(open()) }
    }

    fun <E : RealmObject> where(clazz: Class<E>) = RealmQuery(open(), clazz)

    /**
     * Stores the objects themselves: one with a primary key replaces the stored one with that key.
     */
    fun insertOrUpdate(objects: Collection<RealmObject>) = synchronized(store) {
        objects.forEach { store.getOrPut(it.javaClass) { LinkedHashMap() }[primaryKey(it) ?: it] = it }
    }

    fun delete(clazz: Class<out RealmObject>) {
        synchronized(store) { store.remove(clazz) }
    }

    fun deleteAll() = synchronized(store) { store.clear() }

    override fun close() {
        closed = true
    }

    private fun open() = apply { check(!closed) { "This Realm instance has already been closed" } }

    @Suppress("UNCHECKED_CAST")
    internal fun <E> all(clazz: Class<E>) = synchronized(store) { store[clazz]?.values?.toList() ?: emptyList() } as List<E>

    companion object {
        private val store = HashMap<Class<*>, LinkedHashMap<Any, RealmObject>>()

        @JvmStatic
        fun init(context: Context) {
        }

        @JvmStatic
        fun getDefaultInstance() = Realm()

        private fun primaryKey(obj: Any) = fields(obj.javaClass).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }?.get(obj)

        internal fun fields(clazz: Class<*>): Sequence<Field> =
            generateSequence(clazz) { it.superclass }.flatMap { it.declaredFields.asSequence() }.onEach { it.isAccessible = true }
    }
}
