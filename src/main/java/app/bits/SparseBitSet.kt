package app.bits

import okhttp3.Headers
import okhttp3.internal.addHeaderLenient
import okio.BufferedSource
import java.io.EOFException

/**
 * A bit set made of linked 64-bit segments; bits at index 64 and above live in the [next] segment.
 *
 * When built with a source it works as a header reader instead, with [bits] holding the
 * remaining read limit.
 */
public class SparseBitSet {

    /** 0 for a bit set, 1 for a header reader. */
    public val mode: Int

    /** The current 64-bit segment, or the remaining read limit in header mode. */
    public var bits: Long

    /** The next segment, or the source being read in header mode. */
    public var next: Any? = null

    public constructor() {
        mode = 0
        bits = 0L
    }

    public constructor(source: BufferedSource) {
        mode = 1
        next = source
        // Read limit of 262144 (256 * 1024) characters, shared across all header lines.
        bits = 262144L
    }

    /**
     * Clears the bit at the specified index.
     * @param index The bit index.
     */
    public infix fun clear(index: Int) {
        // With no next segment nothing happens, since bits past 63 already read as 0.
        if (index >= 64) (next as SparseBitSet?)?.clear(index - 64)
        else
            bits = bits and (0b1L shl index).inv()
    }

    /**
     * Calculates the rank (number of set bits) strictly before the given [index].
     */
    public fun countBitsBefore(index: Int): Int {
        val following = next as SparseBitSet?
        return if (following == null) {
            // Example: bits = 0b1011, index 2 gives mask 0b11 and a count of 2.
            if (index >= 64) bits.countOneBits()
            else (bits and (1L shl index) - 1L).countOneBits()
        } else {
            // A higher index adds this whole segment's count to the rank in the following
            // segments.
            if (index >= 64) following.countBitsBefore(index - 64) + bits.countOneBits()
            else (bits and ((0b1L shl index) - 1L)).countOneBits()
        }
    }

    /**
     * Ensures the next segment exists.
     */
    public fun ensureNext() { if (next==null) next = SparseBitSet() }

    /**
     * Checks if the bit at the specified index is set.
     * Creates the next segment when the index lies beyond this one.
     *
     * @param index The bit index.
     * @return True if the bit is 1, False if 0.
     */
    public operator fun get(index: Int): Boolean {
        return if (index >= 64) {
            ensureNext()
            (next as SparseBitSet)[index - 64]
        } else (bits and (0b1L shl index)) != 0L
    }

    /**
     * Inserts a bit at the specified index, shifting the higher bits up by one.
     *
     * The bit pushed out of position 63 is inserted at index 0 of the next segment,
     * which happens whenever that bit was set or a next segment already exists.
     *
     * @param index The insertion position.
     * @param value The boolean value to insert.
     */
    public fun insert(index: Int, value: Boolean) {
        if (index >= 64) {
            ensureNext()
            (next as SparseBitSet).insert(index - 64, value)
            return
        }
        // Example: bits = 0b1011, index 1, value false gives lower 0b1 and upper 0b10100, so the
        // result is 0b10101.
        val lowMask = (1L shl index) - 1L
        val lowerBits = bits and lowMask
        val upperBits = (bits and lowMask.inv()) shl 1
        // Taken before the shift, because shl drops bit 63.
        val carryOut = bits and Long.MIN_VALUE != 0L
        bits = upperBits or lowerBits

        if (value) this set index else clear(index)
        // An existing chain keeps shifting to its end even when the carry is 0.
        if (carryOut || next != null) {
            ensureNext()
            (next as SparseBitSet).insert(0, carryOut)
        }
    }

    /**
     * Reads header lines from the source until an empty line.
     *
     * Each line is split at the first colon after its first character. A line without
     * such a colon is added with an empty name, without its leading colon if it has one.
     */
    @Throws(EOFException::class)
    public fun readHeaders(): Headers {
        val headers = Headers.Builder()
        while (true) {
            var line = (next as BufferedSource).readUtf8LineStrict(bits)
            // Each line's length is charged against the limit, so the limit covers all lines
            // together.
            bits-=line.length.toLong()
            if (line.isEmpty()) break
            // The search starts at 1, so a leading colon is kept in the name: ":path:/a" gives
            // ":path" and "/a". The value is not trimmed, so "Host: x" gives " x".
            val separateIndex = line.indexOf(':', 1)
            if (separateIndex != -1) {
                val headerName = line.substring(0, separateIndex)
                val headerValue = line.substring(separateIndex + 1)
                addHeaderLenient(headers, headerName, headerValue)
            } else {
                // line[0] is safe because an empty line has already ended the loop.
                if (line[0]==':') line = line.substring(1)
                addHeaderLenient(headers, "", line)
            }
        }
        return headers.build()
    }

    /**
     * Removes the bit at the specified index, shifting the higher bits down by one.
     * Bit 0 of the next segment, if there is one, moves into position 63.
     *
     * @param index The bit index to remove.
     * @return The boolean value of the removed bit.
     */
    public fun remove(index: Int): Boolean {
        if (index >= 64) {
            ensureNext()
            return (next as SparseBitSet).remove(index - 64)
        }
        // Example: bits = 0b10110, index 2 returns true and leaves 0b1010.
        val mask = 1L shl index
        val value = (bits and mask) != 0L
        val maskLow = mask - 1L
        bits = bits and mask.inv()
        // The bit that wraps into position 63 is always 0, because the removed bit and the bits
        // below it are masked out. Bit 63 is then free for the carry from next.
        bits = bits and maskLow or (bits and maskLow.inv()).rotateRight(1)
        val following = next as SparseBitSet?
        if (following != null) {
            if (following[0]) set(63)
            following.remove(0)
        }
        return value
    }

    /**
     * Clears all bits in this segment and the following ones.
     */
    public fun reset() { bits = 0L; (next as SparseBitSet?)?.reset() }

    /**
     * Sets the bit at the specified index to 1.
     *
     * @param index The bit index.
     */
    public infix fun set(index: Int) {
        if (index >= 64) {
            ensureNext()
            (next as SparseBitSet).set(index - 64)
        } else
            bits = bits or (0b1L shl index)
    }

    /**
     * Returns a human-readable representation of the bit set chain.
     */
    public override fun toString(): String {
        return when (mode) {
            // Higher segments print first, joined by "xx", each without leading zeros: next 1 and
            // this 0b101 give "1xx101".
            0 -> if (next == null) java.lang.Long.toBinaryString(bits)
            else "$next" + "xx" + java.lang.Long.toBinaryString(bits)
            else -> super.toString()
        }
    }
}
