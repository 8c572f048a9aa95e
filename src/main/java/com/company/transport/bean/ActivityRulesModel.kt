/*
 * Holds one nullable content string; data class supplies equals and copy.
 */
package com.company.transport.bean

data class ActivityRulesModel(val content: String?)
