// Host stand-in: the plug-in contract, the scope that keeps what plug-ins register, and a plug-in's lifetime.
package fleet.kernel.plugins

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext

/** A plug-in the host loads: [load] registers its parts in a ContributionScope. */
interface Plugin<T> {
  val key: Key<T>

  fun ContributionScope.load(pluginScope: PluginScope): T

  interface Key<T>
}

/** What plug-ins registered, by kind and id, such as "formatter stylelint". */
class ContributionScope {
  val contributions = mutableMapOf<String, Any>()
}

/** Lives as long as the plug-in stays loaded. */
class PluginScope(override val coroutineContext: CoroutineContext) : CoroutineScope
