/*
 * getLocale reads the default locale anew on each call.
 */
package config

import java.util.Locale

object LocaleProvider {
    fun getLocale(): Locale = Locale.getDefault()

    /** BCP 47 tag of [locale], e.g. "en-US". */
    @JvmStatic
    fun localeTag(locale: Locale): String = locale.toLanguageTag()
}
