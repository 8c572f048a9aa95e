package com.company.core.base

import androidx.lifecycle.ViewModel

/**
 * Description: 列表数据
 */
class ListData<T, V : ViewModel>(

    var viewModel: V,

    var success: (List<T>) -> Unit = {},

    var data: List<T> = ArrayList<T>(),

    var callback: (Int, String) -> Unit = { i: Int, s: String -> }
)
