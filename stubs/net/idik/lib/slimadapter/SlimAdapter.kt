// Stand-in for net.idik:slimadapter's SlimAdapter (not served here): a RecyclerView adapter that picks
// each item's layout and binder by the item's class.
package net.idik.lib.slimadapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import net.idik.lib.slimadapter.viewinjector.IViewInjector

/**
 * Keys each item's view type to the index of the first registered class it is an instance of; that
 * index then chooses both the inflated layout and the injector.
 */
class SlimAdapter private constructor() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    @PublishedApi internal val binders = mutableListOf<Triple<Class<*>, Int, SlimInjector<Any>>>()
    private var items: List<*> = emptyList<Any>()

    @Suppress("UNCHECKED_CAST")
    inline fun <reified T : Any> register(layoutRes: Int, injector: SlimInjector<T>): SlimAdapter =
        apply { binders += Triple(T::class.java, layoutRes, injector as SlimInjector<Any>) }

    fun updateData(data: List<*>): SlimAdapter = apply { items = data; notifyDataSetChanged() }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = binders.indexOfFirst { it.first.isInstance(items[position]) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(binders[viewType].second, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        binders[holder.itemViewType].third.onInject(items[position]!!, IViewInjector(holder.itemView))

    companion object {
        fun create() = SlimAdapter()
    }
}
