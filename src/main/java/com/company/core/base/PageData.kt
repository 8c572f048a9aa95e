/*
 * Sets a page with its page size and reports the current page.
 */
package com.company.core.base

/**
 * 分页数据定义
 */
interface PageData {

    fun setPage(page: Int, pageSize:Int)

    fun getCurrentPage(): Int

}
