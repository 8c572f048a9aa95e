/*
 * Pairs an integer tag with a selected value kept as a String.
 */
package com.company.transport.user

class ItemEntity(var tag:Int,var selected:String)
