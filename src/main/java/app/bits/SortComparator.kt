/*
 * Orders views, files, bookshelf entries or int arrays by the rule picked with kind, so callers
 * must pass only the element type that kind expects.
 */
package app.bits

import android.os.Build
import android.view.View
import com.dornenor.novel.data.Bookshelf
import java.io.File
import java.util.Locale

/**
 * 按 kind 选择排序规则的比较器
 */
class SortComparator(val kind: Int) : Comparator<Any> {

    override fun compare(o1: Any, o2: Any) = when(kind) {
        1 -> (o1 as View).top - (o2 as View).top
        // Names are lowercased with the root locale, so the order ignores case and does not change
        // with the device language.
        2 -> compareValues((o1 as File).name.lowercase(Locale.ROOT), (o2 as File).name.lowercase(Locale.ROOT))
        3 -> compareValues((o1 as File).name.lowercase(Locale.ROOT), (o2 as File).name.lowercase(Locale.ROOT))
        // Arguments are swapped so the larger readTime sorts first.
        4 -> compareValues((o2 as Bookshelf).readTime, (o1 as Bookshelf).readTime)
        // Only element 0 counts, e.g. [3, 9] sorts before [5, 1].
        5 -> (o1 as IntArray)[0]-(o2 as IntArray)[0]
        else -> {
            val view = o1 as View
            val other = o2 as View
            // Below Lollipop every z is 0, so all views compare equal.
            val z = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) androidx.core.view.ViewCompat.getZ(view) else 0.0F
            val otherZ = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) androidx.core.view.ViewCompat.getZ(other) else 0.0F
            // Higher z first.
            if (z > otherZ) -1 else if (z < otherZ) 1 else 0
        }
    }
}
