/*
 * Holds fixed addresses as top-level values: the request base URL, three agreement page URLs, and
 * two order share links, which are vars rather than constants and so can be reassigned at runtime.
 */
package com.company.core.config

/**
 * @Describe:请求地址
 */

const val URL = "https://api.company.example/"

const val user_AgreeMent = "https://contract.company.example/%E7%94%A8%E6%88%B7%E6%9C%8D%E5%8A%A1%E5%8D%8F%E8%AE%AE2021.7.5.html"
const val transaction_Rule = "https://contract.company.example/%E5%B9%B3%E5%8F%B0%E4%BA%A4%E6%98%93%E8%A7%84%E5%88%99.html"
const val user_Private = "https://contract.company.example/%E9%9A%90%E7%A7%81%E5%8D%8F%E8%AE%AE.html"

//分享链接
var SHARE_PRODUCT ="https://app-download.company.example/#/order?orderId=订单号&psn=号码"

var SHARE_FREIGHT ="https://app-download.company.example/#/order?orderId=订单号&tlId=号码"
