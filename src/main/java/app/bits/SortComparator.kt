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
        // Entries without a view sort last, then pinned before unpinned, then higher priority
        // first, then lower position first.
        0 -> (o1 as ListEntry).run o@ {(o2 as ListEntry).run {
            if (this@o.view==null!=(view==null)) return@run if (this@o.view==null) 1 else -1
            if (this@o.pinned != pinned) return@run if (this@o.pinned) -1 else 1
            (priority-this@o.priority).takeIf {p -> p!=0} ?:
            (this@o.position-position).takeIf {p -> p!=0} ?: 0
        } }
        1 -> (o1 as View).top - (o2 as View).top
        // Names are lowercased with Locale.ROOT, so the order does not depend on the device
        // locale. Kind 3 is the same.
        2 -> com.bumptech.glide.c_2.g((o1 as File).name.lowercase(Locale.ROOT), (o2 as File).name.lowercase(Locale.ROOT))
        3 -> com.bumptech.glide.c_2.g((o1 as File).name.lowercase(Locale.ROOT), (o2 as File).name.lowercase(Locale.ROOT))
        // Operands are swapped compared with kinds 2 and 3, which reverses the order by readTime.
        4 -> com.bumptech.glide.c_2.g((o2 as Bookshelf).readTime, (o1 as Bookshelf).readTime)
        5 -> (o1 as IntArray)[0]-(o2 as IntArray)[0]
        6 -> com.bumptech.glide.c_2.g((o1 as okio.internal.b).a, (o2 as okio.internal.b).a)
        else -> {
            val view = o1 as View
            val other = o2 as View
            // Below API 21 every z is 0, so all views compare equal.
            val z = if (Build.VERSION.SDK_INT >= 21) androidx.core.view.K_2.m(view) else 0.0F
            val otherZ = if (Build.VERSION.SDK_INT >= 21) androidx.core.view.K_2.m(other) else 0.0F
            // Higher z first.
            if (z > otherZ) -1 else if (z < otherZ) 1 else 0
        }
    }
}
