// Stand-in for io.realm.RealmResults: here a snapshot list of what a query found.
package io.realm

class RealmResults<E> internal constructor(items: List<E>) : ArrayList<E>(items) {

    /**
     * A snapshot never changes, so the listener is never called.
     */
    fun addChangeListener(listener: (RealmResults<E>, Any?) -> Unit) {
    }
}
