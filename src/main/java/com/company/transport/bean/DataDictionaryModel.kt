/*
 * Groups a value and label with minLoad and maxLoad, all nullable strings.
 */
package com.company.transport.bean

data class DataDictionaryModel(val value: String?,val label: String?,val minLoad: String?,val maxLoad: String?)
