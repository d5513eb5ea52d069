// Stand-in for io.realm.RealmObject: the base of stored model classes; the in-memory Realm
// stand-in needs nothing from it.
package io.realm

abstract class RealmObject
