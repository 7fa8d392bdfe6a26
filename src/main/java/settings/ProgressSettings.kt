/*
 * Reads one flag from the shared app_settings preferences on every call, with nothing cached.
 */
package settings

import android.content.Context

object ProgressSettings {
    /**
     * Whether leaving the reader saves the reading progress; on unless turned off.
     */
    fun isAutoSaveEnabled(context: Context): Boolean =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("auto_save_progress", true)
}
