/*
 * Holds named validation rules, each linking a JSON-valued LiveData to a Check that shows or hides
 * an error. Subclasses register rules through add, then call check for all rules or check with
 * keys for a subset. Both paths run checkIt on each rule.
 */
package com.company.core.component

import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject

open class Validate {

    private val map = HashMap<String, ValidateItem<MutableLiveData<JsonObject>>>()

    open fun initValidate() {}

    fun add(key: String, target: MutableLiveData<JsonObject>, checker: Check, request: (value: String) -> String = {""}, condition: () -> Boolean = {true}, fixShow : Boolean = false, isCheck : Boolean = true) {
        map[key] = ValidateItem(checker, target, request, condition, fixShow, isCheck)
    }

    fun check(showError: Boolean = true): Boolean {
        // With no rules registered, the form counts as invalid.
        if (map.size == 0) return false
        var b = true
        for (key in map.keys) {
            val item = map[key]!!
            var k = key
            // These keys are stored under their own names but read from the JSON as "name" and
            // "phone".
            if(key == "name_load_link_man"){
                k = "name"
            }else if(key == "phone_load_link_man"){
                k = "phone"
            }
            // every item is checked so that all errors are shown
            val result = checkIt(item, k, showError)
            if (!(b && result)) b = false
        }
        return b
    }

    private fun checkIt(item: ValidateItem<MutableLiveData<JsonObject>>, key: String, showError : Boolean): Boolean{
        if (item.condition()) {
            // The target's value must be non-null, or the !! throws. A key that is absent, JSON
            // null or an empty string takes the else branch.
            if (item.target.value!!.has(key) && !item.target.value!!.get(key).isJsonNull && !item.target.value!!.get(key).asString.isNullOrEmpty()) {
                val tip = item.request(item.target.value!!.get(key).asString)
                if (tip.isNotEmpty()) {
                    if(showError || item.fixShow){
                        item.checker.showError(tip)
                    }
                    // A non-empty tip fails the rule only when isCheck is true; otherwise the tip
                    // is a warning and the rule passes.
                    return !item.isCheck
                } else {
                    item.checker.hideError()
                }
            } else {
                if(showError){
                    item.checker.showError("${item.checker.getTitle()}不能为空")
                }
                if (item.fixShow){
                    val tip = item.request("")
                    if (tip.isNotEmpty()) {
                        item.checker.showError(tip)
                    }
                }
                // An empty value fails whenever condition holds; fixShow only adds the request
                // tip.
                return false
            }
        } else {
            item.checker.hideError()
        }
        return true
    }

    fun checkNotError(): Boolean {
        return check(false)
    }

    /**
     * Checks only the named keys, with errors hidden and without the key renaming. An unregistered
     * key returns false at once, and passing no keys returns true.
     */
    fun check(vararg keys: String): Boolean {
        var b = true
        for (key in keys) {
            if(!map.containsKey(key)) return false
            val item = map[key]!!
            val result = checkIt(item, key, false)
            if (!(b && result)) b = false
        }
        return b
    }
}
