/*
 * Plugin contract whose install hook does nothing unless overridden.
 */
package plugin

import android.content.Context
import app.PluginBase

interface Plugin : PluginBase {

    fun install(context: Context) = Unit
}
