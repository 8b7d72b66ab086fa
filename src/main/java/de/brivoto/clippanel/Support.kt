package de.brivoto.clippanel

import android.content.Context

/**
 * n is passed twice: once to pick the plural form, once to fill the format placeholder.
 */
fun Context.count(res: Int, n: Int) = resources.getQuantityString(res, n, n)
