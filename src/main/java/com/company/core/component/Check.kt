/*
 * Contract for a field that reports a title and shows or hides error text.
 */
package com.company.core.component

interface Check {
    fun getTitle(): String
    fun showError(text: String)
    fun hideError()
}
