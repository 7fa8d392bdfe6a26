package com.dornenor.novel.utils

// 网络错误数据类
data class NetworkError(
    val type: NetworkErrorType,
    val message: String,
    val userMessage: String
)
