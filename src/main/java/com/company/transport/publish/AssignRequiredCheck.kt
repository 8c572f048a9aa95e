/*
 * Required-field check: empty input gives an error message, otherwise an empty string.
 */
package com.company.transport.publish

internal object AssignRequiredCheck:(String) -> String{
    override fun invoke(it: String): String {
        return if (it.isEmpty()) "请选择车队或个人" else ""
    }

}
