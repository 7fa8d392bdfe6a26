package com.dornenor.novel.utils

/**
 * 文本行数据类
 */
data class Line(
    val text: String,        // 行文本内容
    val x: Float,            // 行X位置
    val baselineY: Float     // 基线Y位置
)
