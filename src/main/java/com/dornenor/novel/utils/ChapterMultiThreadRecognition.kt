/*
 * Starts one Default-dispatcher job per chunk, each appending its chapters to the shared list
 * under the mutex, then waits for all of them. The order within the list follows the order in
 * which jobs take the lock.
 */
package com.dornenor.novel.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex

internal suspend fun CoroutineScope.recognizeChunks(
    chunks: List<Triple<String, Int, Int>>,
    mutex: Mutex,
    allChapters: MutableList<ChapterIndex>
) {
    chunks.map { (chunk, offset, _) ->
        async(Dispatchers.Default) {
            parseChunkInto(chunk, mutex, offset, allChapters)
        }
    }.forEach { it.join() }
}
