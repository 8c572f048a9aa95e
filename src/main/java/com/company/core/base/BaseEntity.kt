/*
 * Reads and writes fields of a wrapped object by reflection, taking only the name from each Kotlin
 * property reference. The typed setters all pass through setEntity, which writes the field
 * directly rather than calling a setter. setEntityListItem changes the list held by the object in
 * place, and value() casts the object back to T.
 */
package com.company.core.base

import kotlin.reflect.KMutableProperty1

class BaseEntity<T>(private val instance: Any) {

    fun setEntityString(key: KMutableProperty1<T, String>, s: Any) {
        this.setEntity(key.name, s)
    }

    fun <E> setEntityList(key: KMutableProperty1<T, ArrayList<E>>, s: Any) {
        this.setEntity(key.name, s)
    }

    fun setEntityInt(key: KMutableProperty1<T, Int>, s: Any) {
        this.setEntity(key.name, s)
    }

    private fun setEntity(key: String, s: Any) {
        // getDeclaredField finds only fields declared on the instance's own class, not inherited
        // ones, and throws NoSuchFieldException if the name is absent.
        val field = instance.javaClass.getDeclaredField(key)
        field.isAccessible = true
        field.set(instance, s)
    }

    private fun <E> getListValue(key: String): ArrayList<E> {
        val field = instance.javaClass.getDeclaredField(key)
        field.isAccessible = true
        val list = field.get(instance)
        return list as ArrayList<E>
    }

    fun value(): T {
        return this.instance as T
    }

    // Replaces the first item whose field named subKey equals value; otherwise appends e.
    fun <E> setEntityListItem(key: KMutableProperty1<T, ArrayList<E>>, e: E, subKey: String = "", value: Any? = null) {
        val array = this.getListValue<E>(key.name)
        var has = false
        // With an empty subKey or a null value, no matching is done and e is simply appended.
        if (subKey.isNotEmpty() && value != null) {
            for (item in array) {
                val field = item!!.javaClass.getDeclaredField(subKey)
                field.isAccessible = true
                val data = field.get(item)
                if (data == value) {
                    // The replacement goes to the end rather than the matched slot, so [a, b, c]
                    // with b matching becomes [a, c, e]. The break right after this change stops
                    // iteration over the modified list.
                    array.remove(item)
                    array.add(e)
                    has = true
                    break
                }
            }
            if (!has) {
                array.add(e)
            }
        } else {
            array.add(e)
        }
    }
}
