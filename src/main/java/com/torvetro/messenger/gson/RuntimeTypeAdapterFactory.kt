/*
 * Reads and writes one base class whose JSON objects carry a label naming their concrete subtype.
 * registerSubtype fills two maps, and create builds an adapter for the base class only. Reading
 * parses the whole object into a tree, looks up the label, and hands the tree to the subtype's own
 * adapter. Writing asks that adapter for a tree and copies it behind the label. Subtypes must be
 * registered before Gson first asks for the base adapter, because the delegate adapters are fixed
 * inside create.
 */
package com.torvetro.messenger.gson

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * Reads and writes a base type whose concrete subtype is named by a label in the JSON field
 * typeFieldName. One subtype may be registered under several labels; it is written with the
 * first of them. The label field is left in the object handed to the subtype's own adapter.
 */
class RuntimeTypeAdapterFactory<T> private constructor(
    private val baseType: Class<T>,
    private val typeFieldName: String
) : TypeAdapterFactory {

    /**
     * Used by read. Several labels may point to the same class.
     */
    private val labelToSubtype = LinkedHashMap<String, Class<out T>>()
    /**
     * Used by write and as the set of subtypes that get delegates. A class keeps the first label
     * it was registered with.
     */
    private val subtypeToLabel = LinkedHashMap<Class<*>, String>()

    /**
     * Registering (A, "a") and then (A, "alpha") reads both labels as A and writes A with "a".
     * Registering "a" a second time throws before either map changes.
     */
    fun registerSubtype(type: Class<out T>, label: String): RuntimeTypeAdapterFactory<T> {
        if (labelToSubtype.containsKey(label)) throw IllegalArgumentException("Label $label is already registered")
        labelToSubtype[label] = type
        if (!subtypeToLabel.containsKey(type)) subtypeToLabel[type] = label
        return this
    }

    override fun <R> create(gson: Gson, type: TypeToken<R>): TypeAdapter<R>? {
        // Only the exact base class is matched. Requests for a subtype fall through to Gson's
        // other factories, so subtypes use their ordinary adapters.
        if (type.rawType != baseType) return null
        val elementAdapter = gson.getAdapter(JsonElement::class.java)
        // getDelegateAdapter skips this factory, so each subtype gets the adapter Gson would use
        // without it rather than this adapter again.
        val delegates = subtypeToLabel.keys.associateWith {
            @Suppress("UNCHECKED_CAST")
            gson.getDelegateAdapter(this, TypeToken.get(it)) as TypeAdapter<Any>
        }

        return object : TypeAdapter<R>() {
            override fun read(reader: JsonReader): R {
                val element = elementAdapter.read(reader)
                // A non-object, a missing field or an unknown label ends in JsonParseException.
                // The label field stays in the tree the delegate reads.
                val label = (element as? JsonObject)?.get(typeFieldName)?.asString
                    ?: throw JsonParseException("Cannot read ${baseType.name}: no field named $typeFieldName")
                val subtype = labelToSubtype[label]
                    ?: throw JsonParseException("Cannot read ${baseType.name}: unknown $typeFieldName $label")
                @Suppress("UNCHECKED_CAST")
                return delegates.getValue(subtype).fromJsonTree(element) as R
            }

            override fun write(writer: JsonWriter, value: R) {
                // value is not null here, because nullSafe writes null itself. Lookup is by exact
                // runtime class, so an unregistered subclass of a registered subtype fails.
                val subtype = (value as Any).javaClass
                val label = subtypeToLabel[subtype]
                    ?: throw JsonParseException("Cannot write ${subtype.name}: it is not a registered subtype")
                // The label goes in first. A field of the subtype with the same name is dropped,
                // so the label appears once.
                val written = JsonObject()
                written.addProperty(typeFieldName, label)
                for ((name, field) in delegates.getValue(subtype).toJsonTree(value).asJsonObject.entrySet()) {
                    if (name != typeFieldName) written.add(name, field)
                }
                elementAdapter.write(writer, written)
            }
        }.nullSafe()
    }

    /**
     * The constructor is private, so this is the only way to make a factory.
     */
    companion object {
        fun <T> of(baseType: Class<T>, typeFieldName: String): RuntimeTypeAdapterFactory<T> =
            RuntimeTypeAdapterFactory(baseType, typeFieldName)
    }
}
