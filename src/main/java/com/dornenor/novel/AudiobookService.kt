/*
 * Runs a background read-aloud service that owns a text-to-speech engine, a partial wake lock and
 * an ongoing playback notification. Commands arrive as intent actions in onStartCommand, either
 * from callers or from the notification's buttons, which buildActionIntent points back at this
 * same service. Play and pause rebuild the notification and take or release the wake lock. Page
 * changes are forwarded as broadcasts for the reading screen to handle. Stop releases everything
 * and ends the service, and onDestroy shuts the engine down.
 */
package com.dornenor.novel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.speech.tts.TextToSpeech
import android.util.SparseArray
import com.dornenor.novel.utils.ErrorLogger
import androidx.core.app.NotificationCompat
import notifications.NotificationAssembler
import notifications.NotificationBuilder

class AudiobookService : Service() {
    /**
     * Stays null when setupTTS finds no engine, so every use goes through a safe call.
     */
    var tts: TextToSpeech? = null

    var wakeLock: android.os.PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
    
    override fun onCreate() {
        super.onCreate()
        // 初始化TTS
        setupTTS()
        // 创建通知通道
        createNotificationChannel()
        // 初始化 PowerManager WakeLock
        val powerManager = getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
        wakeLock = powerManager.newWakeLock(
            android.os.PowerManager.PARTIAL_WAKE_LOCK,
            "AudiobookService::WakeLock"
        )
        // Without reference counting, one release frees the lock however many times acquire ran;
        // the isHeld checks around each acquire and release rely on this.
        wakeLock?.setReferenceCounted(false)
    }
    
    private fun setupTTS() {
        // A throwaway engine is created only to read the installed engine list and is shut down at
        // once; an exception here is treated the same as finding no engine.
        val engines = try {
            // 检测系统是否有可用的TTS引擎
            val testTts = TextToSpeech(this, EngineProbeInitListener(0))
            val engines = testTts.engines
            testTts.shutdown()
            engines
        } catch (e: Exception) {
            ErrorLogger.writeErrorLog("AudiobookService", "检查TTS引擎失败", e)
            null
        }

        // 如果没有可用的TTS引擎，直接返回，不进行后续操作
        if (engines == null || engines.isEmpty()) {
            // With no engine, tts is left null and the method returns early; the package lookups
            // below only query whether either market package is installed.
            ErrorLogger.writeErrorLog("AudiobookService", "未检测到可用的TTS引擎", null)

            // 检查是否安装了应用市场，而不是启动它
            try {
                try {
                    packageManager.getPackageInfo("com.qx.wysappmarket", 0)
                } catch (e: Exception) {
                    try {
                        packageManager.getPackageInfo("com.wys.appmarket", 0)
                    } catch (e2: Exception) {
                        // 两个应用市场都没有安装，不进行任何操作
                    }
                }
            } catch (e: Exception) {
                ErrorLogger.writeErrorLog("AudiobookService", "检查应用市场失败", e)
            }
            return
        }

        // 有可用的TTS引擎，进行初始化
        tts = TextToSpeech(this, TtsInitListener(this))
    }
    
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW keeps the notification silent; this channel id must match the one
            // passed to NotificationBuilder in showPlaybackNotification.
            val channel = NotificationChannel("audiobook_channel", "听书服务", NotificationManager.IMPORTANCE_LOW)
            channel.description = "后台听书播放控制"
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }
    /**
     * Every action uses request code 0, but the PendingIntents stay distinct because their intents
     * differ in action; FLAG_UPDATE_CURRENT refreshes an existing one instead of creating another.
     */
    fun buildActionIntent(action: String): android.app.PendingIntent {
        val intent = Intent(this, AudiobookService::class.java).apply { this.action = action }
        return android.app.PendingIntent.getService(
            this,
            0,
            intent,
            android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    fun showPlaybackNotification(isPlaying: Boolean) {
        // 点击通知打开阅读界面
        val launchIntent = Intent(this, ReadingActivity::class.java)
        // Brings back the reader that is listening rather than opening another one.
        launchIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        val contentPI = android.app.PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The first button offers the opposite of the current state: while playing it sends
        // ACTION_PAUSE, otherwise ACTION_PLAY.
        val playPauseAction = if (isPlaying) {
            NotificationCompat.Action(
                android.R.drawable.ic_media_pause,
                "暂停",
                buildActionIntent("com.dornenor.novel.ACTION_PAUSE")
            )
        } else {
            NotificationCompat.Action(
                android.R.drawable.ic_media_play,
                "播放",
                buildActionIntent("com.dornenor.novel.ACTION_PLAY")
            )
        }

        val builder = NotificationBuilder(this, "audiobook_channel")
        // 标题和正文最长保留 5120 个字符
        builder.contentTitle = if ("听书中".length > 5120) "听书中".subSequence(0, 5120) else "听书中"
        builder.contentText = if ("正在播放小说...".length > 5120) "正在播放小说...".subSequence(0, 5120) else "正在播放小说..."
        builder.notification.icon = R.drawable.ic_replay_black_24dp
        builder.contentIntent = contentPI
        builder.actions.add(playPauseAction)
        builder.actions.add(
            NotificationCompat.Action(
                android.R.drawable.ic_media_previous,
                "上一页",
                buildActionIntent("com.dornenor.novel.ACTION_PREV_PAGE")
            )
        )
        builder.actions.add(
            NotificationCompat.Action(
                android.R.drawable.ic_media_next,
                "下一页",
                buildActionIntent("com.dornenor.novel.ACTION_NEXT_PAGE")
            )
        )
        // The ongoing flag stops the user from swiping the notification away while it is shown.
        builder.notification.flags = builder.notification.flags or Notification.FLAG_ONGOING_EVENT

        val assembler = NotificationAssembler(builder)
        val sdkInt = Build.VERSION.SDK_INT
        val platformBuilder = assembler.platformBuilder
        if (sdkInt < Build.VERSION_CODES.N) {
            val extras = assembler.extras
            // 旧版本系统需要把各操作的附加数据写入通知
            if (sdkInt < Build.VERSION_CODES.KITKAT_WATCH) {
                val actionExtrasList = assembler.actionExtrasList
                var actionExtras: SparseArray<Bundle>? = null
                // Action extras are keyed by action index, and only non-null bundles are stored.
                // The array is created on first use, so no key is written when every bundle is
                // null. For example, bundles [null, b] put only index 1.
                for (i in 0 until actionExtrasList.size) {
                    val bundle = actionExtrasList[i]
                    if (bundle != null) {
                        if (actionExtras == null) {
                            actionExtras = SparseArray()
                        }
                        actionExtras.put(i, bundle)
                    }
                }
                if (actionExtras != null) {
                    extras.putSparseParcelableArray("android.support.actionExtras", actionExtras)
                }
            }
            platformBuilder.setExtras(extras)
        }

        val notification = platformBuilder.build()
        // 启动前台服务
        startForeground(1001, notification)
    }
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.dornenor.novel.ACTION_PLAY" -> {
                // The text is only checked for null. A play from the notification carries none, so
                // the reading screen is asked by broadcast to read its current page.
                val text = intent.getStringExtra("extra_content")
                showPlaybackNotification(true)
                // 通知栏的播放不带文本：通知界面朗读当前页
                if (text == null) sendBroadcast(Intent("com.dornenor.novel.AUDIOBOOK_PLAY"))
                // 获取唤醒锁，防止CPU休眠
                wakeLock?.let { wl ->
                    if (!wl.isHeld) {
                        // The timeout frees the lock after ten minutes even if no pause or stop
                        // arrives; a play while the lock is already held does not extend it.
                        wl.acquire(10 * 60 * 1000L /* 10分钟 */)
                    }
                }
            }
            "com.dornenor.novel.ACTION_PAUSE" -> {
                tts?.stop()
                // 释放唤醒锁
                wakeLock?.let { wl ->
                    if (wl.isHeld) {
                        wl.release()
                    }
                }
                showPlaybackNotification(false)
                // 通知界面暂停朗读
                sendBroadcast(Intent("com.dornenor.novel.AUDIOBOOK_PAUSE"))
            }
            "com.dornenor.novel.ACTION_STOP" -> {
                tts?.stop()
                // 释放唤醒锁
                wakeLock?.let { wl ->
                    if (wl.isHeld) {
                        wl.release()
                    }
                }
                // Removes the notification as the service leaves the foreground, then ends the
                // service.
                stopForeground(true)
                stopSelf()
            }
            "com.dornenor.novel.ACTION_NEXT_PAGE" -> {
                // 通知界面切换到下一页
                val broadcastIntent = Intent("com.dornenor.novel.AUDIOBOOK_NEXT_PAGE")
                sendBroadcast(broadcastIntent)
            }
            "com.dornenor.novel.ACTION_PREV_PAGE" -> {
                // 通知界面切换到上一页
                val broadcastIntent = Intent("com.dornenor.novel.AUDIOBOOK_PREV_PAGE")
                sendBroadcast(broadcastIntent)
            }
        }
        // START_STICKY lets the system restart the service after it is killed; such a restart can
        // deliver a null intent, which matches no branch above.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping first ends any speech in progress before the engine is released.
        tts?.stop()
        tts?.shutdown()
        // 释放唤醒锁
        wakeLock?.let { wl ->
            if (wl.isHeld) {
                wl.release()
            }
        }
    }
}
