/*
 * Marker trait for the ways a part's value can be sourced.
 */
package com.github.evmenia.kgapi.graphUtilities.util

trait graphMapping {
}
