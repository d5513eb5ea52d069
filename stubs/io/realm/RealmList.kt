// Stand-in for io.realm.RealmList: a plain list held by a stored object.
package io.realm

class RealmList<E>(items: Collection<E> = emptyList()) : ArrayList<E>(items)
