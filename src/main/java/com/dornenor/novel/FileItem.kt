/*
 * Holds one entry of a file listing; size is preformatted text that the list shows only for files.
 */
package com.dornenor.novel

import java.io.File

data class FileItem(
    val name: String,
    val isDirectory: Boolean,
    val file: File,
    val size: String
)
