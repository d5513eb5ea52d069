// Stand-in for net.idik:slimadapter's SlimInjector (not served here): binds one item to its row.
package net.idik.lib.slimadapter

import net.idik.lib.slimadapter.viewinjector.IViewInjector

fun interface SlimInjector<T> {
    fun onInject(data: T, injector: IViewInjector)
}
