package com.company.core.base

import androidx.lifecycle.ViewModel
import com.google.gson.JsonObject

/**
 * 泛指 JsonObject 数据
 */
class JsonObjectData<V : ViewModel>(
    var viewModel: V,
    var success: (JsonObject) -> Unit = {},
    var data: JsonObject = JsonObject(),
    var callback: (Int, String) -> Unit = { i: Int, s: String -> }
)
