package com.ixmezo.rtu5024.i18n

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import java.util.Locale

/**
 * The locale the app shows: the one chosen in the app (LanguageCard, stored through
 * AppCompatDelegate), else the one of the system configuration.
 */
fun appLocale(context: Context): Locale =
    AppCompatDelegate.getApplicationLocales()[0]
        ?: context.resources.configuration.locales[0]
        ?: Locale.getDefault()

/** Same as [appLocale] for this context. */
@JvmName("appLocaleOf")
fun Context.appLocale(): Locale = appLocale(this)

/** Left-to-right isolate (LRI) … pop directional isolate (PDI). */
private const val LRI = '\u2066'
private const val PDI = '\u2069'

/**
 * Marks [text] (a number, code or phone number) to read left to right, also inside
 * right-to-left text, without changing the direction of the text around it.
 */
fun ltr(text: String): String = "$LRI$text$PDI"

/** Same as [ltr] for this string. */
@JvmName("ltrOf")
fun String.ltr(): String = ltr(this)
