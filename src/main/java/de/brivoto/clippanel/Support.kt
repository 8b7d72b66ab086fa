/*
 * Formats a quantity string; n both picks the plural form and fills the format argument.
 */
package de.brivoto.clippanel

import android.content.Context

fun count(ctx: Context, res: Int, n: Int) = ctx.resources.getQuantityString(res, n, n)
