// Stand-in for krealmextensions (com.vicpin.krealmextensions): extension functions over the io.realm stand-in; reads return detached copies.
package com.vicpin.krealmextensions

import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmQuery
import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field

typealias Query<T> = RealmQuery<T>.() -> Unit

/** Marks a model whose numeric @PrimaryKey initPk sets to the stored maximum + 1. */
@Target(AnnotationTarget.CLASS)
annotation class AutoIncrementPK

fun <T : RealmModel> T.queryAll(): List<T> =
    Realm.getDefaultInstance().let { realm -> realm.where(javaClass).findAll().map { realm.copyFromRealm(it) } }

fun <T : RealmModel> T.queryFirst(): T? = queryFirst {}

fun <T : RealmModel> T.queryFirst(query: Query<T>): T? =
    Realm.getDefaultInstance().let { realm -> realm.where(javaClass).apply(query).findFirst()?.let { realm.copyFromRealm(it) } }

fun <T : RealmModel> T.count(): Long = Realm.getDefaultInstance().where(javaClass).findAll().size.toLong()

/** Stores a copy of this object, replacing the stored one with the same primary key. */
fun <T : RealmModel> T.createOrUpdate() = executeTransaction { realm ->
    if (isAutoIncrementPK()) initPk(realm)
    if (hasPrimaryKey(realm)) realm.copyToRealmOrUpdate(this) else realm.copyToRealm(this)
}

fun <T : RealmModel> T.delete(myQuery: Query<T>) = executeTransaction { it.where(javaClass).apply(myQuery).findAll().deleteAllFromRealm() }

/** Inside another transaction on the same thread this joins it (the stand-in's transactions nest). */
fun executeTransaction(realm: Realm = Realm.getDefaultInstance(), transaction: (Realm) -> Unit) =
    realm.executeTransaction { transaction(it) }

fun Realm.transactionManaged(action: (Realm) -> Unit) = executeTransaction { action(it) }

fun <T : RealmModel> T.isAutoIncrementPK(): Boolean = javaClass.isAnnotationPresent(AutoIncrementPK::class.java)

fun RealmModel.initPk(realm: Realm) {
    val pk = primaryKeyField(javaClass) ?: return
    val next = (realm.where(javaClass).findAll().mapNotNull { pk.get(it) as? Number }.maxOfOrNull { it.toLong() } ?: 0L) + 1
    pk.set(this, if (pk.type == Int::class.javaPrimitiveType || pk.type == Int::class.javaObjectType) next.toInt() else next)
}

@Suppress("UNUSED_PARAMETER") // the callers pass the Realm; the key is found on the class
fun <T : RealmModel> T.hasPrimaryKey(realm: Realm): Boolean = primaryKeyField(javaClass) != null

private fun primaryKeyField(type: Class<*>): Field? = generateSequence(type) { it.superclass }
    .flatMap { it.declaredFields.asSequence() }
    .firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
    ?.apply { isAccessible = true }
