// Stand-in for androidx.core's ContextCompat (androidx is not served here): only getColor.
package androidx.core.content

import android.content.Context

object ContextCompat {
    @JvmStatic
    fun getColor(context: Context, id: Int): Int = context.getColor(id)
}
