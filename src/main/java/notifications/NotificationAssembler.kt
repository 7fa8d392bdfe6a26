/*
 * Copies the collected parts onto a platform builder in a single pass during construction.
 * Afterwards, platformBuilder is ready to build, and actionExtrasList holds one entry per action
 * in the order the actions were added.
 */
package notifications

import android.app.Notification
import android.os.Build
import android.os.Bundle

/**
 * Builds the platform Notification.Builder from a NotificationBuilder. The extras and the
 * per-action extras are kept apart for the caller, which copies them onto the platform builder on
 * older systems.
 */
class NotificationAssembler(builder: NotificationBuilder) {
    val platformBuilder: Notification.Builder
    val extras = Bundle()
    val actionExtrasList = ArrayList<Bundle?>()

    init {
        val notification = builder.notification
        // Channels exist only from API 26; older systems ignore the channel id.
        platformBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(builder.context, builder.channelId)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(builder.context)
        }
        // The post time comes from the Notification held by NotificationBuilder, which is stamped
        // when that builder is created.
        platformBuilder.setWhen(notification.`when`)
            .setSmallIcon(notification.icon)
            .setOngoing(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
            .setContentTitle(builder.contentTitle)
            .setContentText(builder.contentText)
            .setContentIntent(builder.contentIntent)
        for (action in builder.actions) {
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                // From API 20, each action is built with Action.Builder, which also attaches its
                // extras.
                platformBuilder.addAction(
                    Notification.Action.Builder(action.icon, action.title, action.actionIntent)
                        .addExtras(action.extras)
                        .build()
                )
            } else {
                // Before API 20, the three-argument addAction has no place for extras, so they
                // survive only in actionExtrasList.
                platformBuilder.addAction(action.icon, action.title, action.actionIntent)
            }
            // This runs on both branches, so index i always matches the i-th action.
            actionExtrasList.add(action.extras)
        }
    }
}
