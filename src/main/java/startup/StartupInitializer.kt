/*
 * init has an empty body, so calling it does nothing.
 */
package startup

/**
 * Start-up work that App runs before any screen opens.
 */
object StartupInitializer {
    fun init() {
    }
}
