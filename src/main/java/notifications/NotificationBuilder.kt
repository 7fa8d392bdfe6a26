/*
 * A mutable holder that callers fill before handing it to NotificationAssembler, which reads it
 * once. Actions keep their insertion order, and the post time is the clock reading taken when the
 * holder is created.
 */
package notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat

/**
 * Collects a notification's parts before NotificationAssembler turns them into a platform
 * Notification.Builder. The icon, flags and post time live on [notification].
 */
class NotificationBuilder(val context: Context, val channelId: String) {
    var contentTitle: CharSequence? = null
    var contentText: CharSequence? = null
    var contentIntent: PendingIntent? = null
    val actions = ArrayList<NotificationCompat.Action>()
    val notification = Notification().apply { `when` = System.currentTimeMillis() }
}
