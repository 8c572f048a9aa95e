/*
 * Holds nullable title, pic and route strings, reused for both UserPackageUrlModel fields.
 */
package com.company.transport.bean

data class NavigationModel(val title: String?,val pic: String?,val route: String?)
