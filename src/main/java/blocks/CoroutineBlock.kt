/*
 * Each step is handed the caller's scope, so any coroutine it launches in that scope belongs to
 * the caller.
 */
package blocks

import kotlinx.coroutines.CoroutineScope

/**
 * One step of a load or save, run inside a coroutine.
 */
interface CoroutineBlock {
    suspend fun invoke(scope: CoroutineScope)
}
