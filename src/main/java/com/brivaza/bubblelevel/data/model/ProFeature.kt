/*
 * Describes one pro switch: preference key, label string resource and optional toggle action.
 */
package com.brivaza.bubblelevel.data.model

data class ProFeature(val key: String, val title: Int, val onToggle: ((Boolean) -> Unit)? = null)
