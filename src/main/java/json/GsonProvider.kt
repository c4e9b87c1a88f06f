/*
 * One Gson with default settings, shared by all callers; Gson instances can be used from several
 * threads.
 */
package json

import com.google.gson.Gson

object GsonProvider {
    @JvmStatic
    val gson: Gson = Gson()
}
