/*
 * Pairs two nullable NavigationModel entries, navigation and banner, with the same shape.
 */
package com.company.transport.bean

data class UserPackageUrlModel(val navigation: NavigationModel?,val banner: NavigationModel?)
