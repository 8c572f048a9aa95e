/*
 * Generic wrapper that holds a mutable SimpleData payload in its success property.
 */
package com.company.core.base

open class SimpleResultData<T>(var success: SimpleData<T>)
