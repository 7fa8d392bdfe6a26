package callbacks

/**
 * A one-argument callback; ByteHexFormatter formats one byte of the device code with it.
 */
interface IntCallback {
    fun invoke(o: Any?): Any?
}
