/*
 * Holds one rule, as registered by Validate.add and read by checkIt.
 */
package com.company.core.component

class ValidateItem<T>(
    val checker: Check,
    val target: T,
    val request: (value: String) -> String,
    val condition: () -> Boolean = {true},
    val fixShow : Boolean,
    val isCheck : Boolean)
