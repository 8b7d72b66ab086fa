/*
 * Immutable row model the adapter binds, with an optional dot color.
 */
package de.brivoto.clippanel

data class SimpleRow(val id: String, val title: String, val subtitle: String, val color: Int?,
                     val locked: Boolean)
