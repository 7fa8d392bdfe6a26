/*
 * Casts the target to ClockTextUpdater on every run and shows the time as 24-hour HH:mm in the
 * default locale. Because it reposts itself, the tick keeps repeating until it is removed from the
 * updater's handler.
 */
package tasks

import com.dornenor.novel.utils.ClockTextUpdater
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A posted task; kind 17 is ClockTextUpdater's tick: it shows the time and posts itself again
 * after the updater's interval.
 */
class DispatchRunnable(private val kind: Int, private val target: Any) : Runnable {
    override fun run() {
        val updater = target as ClockTextUpdater
        updater.textView.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        updater.handler.postDelayed(this, updater.intervalMillis)
    }
}
