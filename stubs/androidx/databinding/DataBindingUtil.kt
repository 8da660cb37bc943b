// Stand-in for androidx.databinding:databinding-runtime's DataBindingUtil (not served on Maven
// Central): sets the layout and returns the app's binding class that the naming rule gives it.
package androidx.databinding

import android.app.Activity
import android.view.View

object DataBindingUtil {
    @Suppress("UNCHECKED_CAST")
    fun <T> setContentView(activity: Activity, layoutId: Int): T {
        activity.setContentView(layoutId)
        val layout = activity.resources.getResourceEntryName(layoutId)
        val name = layout.split('_').joinToString("") { it.replaceFirstChar(Char::uppercaseChar) } + "Binding"
        val root = activity.findViewById<View>(android.R.id.content)
        return Class.forName("${activity.packageName}.databinding.$name")
            .getConstructor(View::class.java).newInstance(root) as T
    }
}
