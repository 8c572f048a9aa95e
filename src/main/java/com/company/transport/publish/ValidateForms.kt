package com.company.transport.publish

import android.view.View
import androidx.lifecycle.MutableLiveData
import com.company.core.component.Check
import com.company.core.component.Validate
import com.google.gson.JsonObject

// The two other shapes in which the publish forms register their rules on Validate; both hand
// over to Validate.add (key, target, checker, request, condition, fixShow, isCheck).

/**
 * The form of SourcePublishStep1/3: condition gives the message for a value ("" when valid),
 * visible says whether the rule applies now, required = false lets an empty value pass, and
 * strict = false shows the message without failing the check.
 */
fun Validate.add(
    key: String,
    target: MutableLiveData<JsonObject>,
    checker: Check,
    condition: (String) -> String = { "" },
    visible: () -> Boolean = { true },
    required: Boolean = true,
    strict: Boolean = true
) {
    val applies = if (required) visible else {
        { visible() && target.value?.get(key)?.let { !it.isJsonNull && it.asString.isNotEmpty() } == true }
    }
    add(key, target, checker, condition, applies, false, strict)
}

/**
 * The form of SourcePublishStep2 and FreightPublishActivity: the checker is the form view itself
 * (given as a type argument where it comes from findViewById) and a null condition means the rule
 * always applies.
 */
fun <T> Validate.add(
    key: String,
    target: MutableLiveData<JsonObject>,
    checker: T,
    request: (String) -> String = { "" },
    condition: (() -> Boolean)? = null,
    fixShow: Boolean = false
) where T : View, T : Check {
    add(key, target, checker as Check, request, condition ?: { true }, fixShow)
}
