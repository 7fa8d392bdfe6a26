package com.dornenor.novel.utils

/**
 * 网络错误类型
 */
enum class NetworkErrorType {
    /**
     * Reordering entries changes their ordinal values.
     */
    NO_INTERNET,        // 无网络连接
    TIMEOUT,            // 请求超时
    UNKNOWN_HOST,       // 无法解析域名
    SERVER_ERROR,       // 服务器错误
    PARSE_ERROR,        // 数据解析错误
    UNKNOWN             // 未知错误
}
