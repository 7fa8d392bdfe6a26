/*
 * Holds the entries in a LinkedHashMap, so iterating over values follows insertion order.
 */
package app.extras

/**
 * Extras kept in a [values] map; [Extras] copies another instance's entries into its own.
 */
public open class BaseExtras {
    public val values: MutableMap<Any, Any?> = LinkedHashMap()
}
