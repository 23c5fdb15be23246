/*
 * Lets Moshi read and write Realm's RealmList as a plain JSON array. FACTORY matches unannotated
 * RealmList types and takes the element type from the list's type argument. It asks Moshi for that
 * element's adapter and wraps a RealmListJsonAdapter in nullSafe, so a JSON null and a null list
 * are handled before this class's own methods run. Elements go through the element adapter one by
 * one, in array order.
 */
package com.velnelio.shelly.client.adapters

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import io.realm.RealmList
import io.realm.RealmModel
import java.lang.reflect.Type

class RealmListJsonAdapter<T : Any>(
    private val elementAdapter: JsonAdapter<T>
) : JsonAdapter<RealmList<T>?>() {

    override fun fromJson(reader: JsonReader): RealmList<T> {
        val result = newRealmList()
        reader.beginArray()
        while (reader.hasNext()) {
            // Elements are appended in array order to an unmanaged RealmList that is not attached
            // to any Realm.
            result.add(elementAdapter.fromJson(reader))
        }
        reader.endArray()
        return result
    }

    override fun toJson(writer: JsonWriter, value: RealmList<T>?) {
        writer.beginArray()
        // The !! depends on the nullSafe wrapper that FACTORY adds, which writes null itself; an
        // unwrapped instance throws when given a null list.
        value!!.forEach { elementAdapter.toJson(writer, it) }
        writer.endArray()
    }

    override fun toString() = elementAdapter.toString() + ".realmList()"

    internal fun newRealmList() = RealmList<T>()

    companion object {
        val FACTORY: Factory = object : Factory {
            override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
                val rawType = Types.getRawType(type)
                if (annotations.isNotEmpty()) return null
                return if (rawType == RealmList::class.java) {
                    // RealmModel only fixes the generic bound here; the element adapter comes from
                    // the runtime type, so RealmList<MenuItem> gets Moshi's adapter for MenuItem.
                    newRealmListAdapter<RealmModel>(type, moshi).nullSafe()
                } else {
                    null
                }
            }
        }

        internal fun <T : RealmModel> newRealmListAdapter(
            type: Type,
            moshi: Moshi
        ): JsonAdapter<RealmList<T>?> {
            // Reads the type argument through the MutableCollection supertype, so a RealmList<X>
            // yields X as the element type.
            val elementType = Types.collectionElementType(type, MutableCollection::class.java)
            val elementAdapter = moshi.adapter<T>(elementType)
            return RealmListJsonAdapter(elementAdapter)
        }
    }
}
