/*
 * Produces a context whose resources resolve in a requested language. It reads the current locale
 * from the configuration through the N+ locale list or the older single locale field. It changes
 * that locale only when a language is given and differs. It then wraps a configuration context
 * built from it.
 */
package com.weldalia.mykispot

import android.annotation.TargetApi
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.Build
import java.util.Locale

/**
 * Wraps LocaleContext with correct language, necessary to modify resources
 */
class MyContextWrapper(base: Context) : ContextWrapper(base) {

    companion object {

        @Suppress("NAME_SHADOWING")
        fun wrap(ctx: Context, language: String): ContextWrapper {

            val resources = ctx.resources
            val configuration= resources.configuration
            val systemLocale: Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                getSystemLocale(configuration)
            } else {
                getSystemLocaleLegacy(configuration)
            }

            // An empty language, or one equal to the current one (e.g. "en" when already English),
            // leaves the configuration untouched. The wrapper is still built either way.
            if ((language != "")&&(systemLocale.language != language)) {
                val locale = Locale(language)
                // Also changes the process-wide default locale, which affects formatting
                // elsewhere.
                Locale.setDefault(locale)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setSystemLocale(configuration, locale)
                } else {
                    setSystemLocaleLegacy(configuration, locale)
                }

            }

            // The configuration must be changed before this call for the new context to use the
            // chosen locale.
            return MyContextWrapper(ctx.createConfigurationContext(configuration))

        }

        @Suppress("DEPRECATION")
        private fun getSystemLocaleLegacy(config: Configuration): Locale{
            return config.locale
        }

        @TargetApi(Build.VERSION_CODES.N)
        fun getSystemLocale(config: Configuration): Locale{
            return config.locales[0]
        }


        @Suppress("DEPRECATION")
        private fun setSystemLocaleLegacy(config: Configuration, locale: Locale){
            config.locale = locale
        }

        @TargetApi(Build.VERSION_CODES.N)
        fun setSystemLocale(config: Configuration, locale: Locale){
            config.setLocale(locale)
        }

    }
}
