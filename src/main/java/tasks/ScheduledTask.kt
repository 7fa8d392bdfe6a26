/*
 * The flag check comes before the turn, so clearing autoTurning stops the chain at its next run,
 * and a null autoTurnHandler ends it after one turn. An interval of 5 reposts after 5000 ms.
 */
package tasks

import com.dornenor.novel.ReadingActivity

/**
 * A repeating task; kind 3 is the reader's auto page turn: while auto-turning is on, it turns a
 * page and runs again after interval seconds.
 */
class ScheduledTask(private val interval: Int, private val kind: Int, private val target: Any) : Runnable {
    override fun run() {
        val activity = target as ReadingActivity
        if (!activity.autoTurning) return
        activity.turnToNextPage()
        activity.autoTurnHandler?.postDelayed(this, interval * 1000L)
    }
}
