package app.extras

/**
 * A concrete implementation of [BaseExtras] that stores extras in a [values] map.
 *
 * @param initialExtras The [BaseExtras] to pre-populate this instance with.
 */
public class Extras(initialExtras: BaseExtras) : BaseExtras() {
    init {
        // Entries are copied once; later changes to initialExtras are not seen here.
        values.putAll(initialExtras.values)
    }
}
