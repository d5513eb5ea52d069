// Stand-in for io.realm.annotations.PrimaryKey: marks the field the in-memory Realm stand-in
// keys a class's objects by.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
