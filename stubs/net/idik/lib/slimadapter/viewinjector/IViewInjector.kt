// Stand-in for net.idik:slimadapter's IViewInjector (not served here): chainable actions on the
// views of one bound row.
package net.idik.lib.slimadapter.viewinjector

import android.view.View
import android.widget.TextView

class IViewInjector(private val row: View) {

    fun interface Action<V : View> {
        fun action(view: V)
    }

    fun text(id: Int, text: CharSequence?) = with<TextView>(id) { it.text = text }

    fun visibility(id: Int, visibility: Int) = with<View>(id) { it.visibility = visibility }

    fun clicked(id: Int, listener: View.OnClickListener) = with<View>(id) { it.setOnClickListener(listener) }

    fun longClicked(id: Int, listener: View.OnLongClickListener) = with<View>(id) { it.setOnLongClickListener(listener) }

    fun <V : View> with(id: Int, action: Action<V>) = apply { action.action(row.findViewById(id)!!) }

    /** Lets `with(id) { it... }` compile without a type argument. */
    @JvmName("withView")
    fun with(id: Int, action: Action<View>) = with<View>(id, action)
}
