// Stand-in for Cloud Firestore's DocumentSnapshot (com.google.firebase:firebase-firestore): a document's fields as read at one moment.
package com.google.firebase.firestore

open class DocumentSnapshot internal constructor(val id: String, private val fields: Map<String, Any>?) {
    /** Null when the document does not exist. */
    open val data: Map<String, Any>? get() = fields

    fun exists(): Boolean = fields != null

    /** Fills a new [valueType] through its no-arg constructor and the setters named after the fields; unknown fields are skipped. */
    fun <T> toObject(valueType: Class<T>): T? {
        val stored = fields ?: return null
        val value = valueType.getDeclaredConstructor().newInstance()
        for ((key, field) in stored) {
            val setter = valueType.methods.firstOrNull {
                it.name == "set" + key.replaceFirstChar(Char::uppercaseChar) && it.parameterTypes.size == 1
            } ?: continue
            setter.invoke(value, convert(field, setter.parameterTypes[0]))
        }
        return value
    }

    private fun convert(field: Any?, type: Class<*>): Any? = when {
        field !is Number -> norm(field)
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> field.toInt()
        type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> field.toLong()
        type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> field.toDouble()
        type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType -> field.toFloat()
        else -> field
    }
}
