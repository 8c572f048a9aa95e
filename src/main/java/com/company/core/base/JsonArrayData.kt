package com.company.core.base

import androidx.lifecycle.ViewModel
import com.google.gson.JsonArray

/**
 * 泛指 JsonArray 数据
 */
class JsonArrayData<V : ViewModel>(
    var viewModel: V,
    var success: (JsonArray) -> Unit = {},
    var data: JsonArray = JsonArray(),
    var callback: (Int, String) -> Unit = { i: Int, s: String -> }
)
