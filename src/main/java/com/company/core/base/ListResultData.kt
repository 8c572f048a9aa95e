package com.company.core.base

/**
 * Description: 泛指 List 数据
 */
open class ListResultData<T>(
    var success: ArrayData<List<T>>,
)
