package com.company.core.base

import androidx.lifecycle.ViewModel

/**
 * 泛指 Bean 数据
 */
class ObjectData<T, V : ViewModel>(

    var viewModel: V,

    var success: (T) -> Unit = {},

    var data: T? = null,

    var callback: (Int, String) -> Unit = { i: Int, s: String -> }
)
