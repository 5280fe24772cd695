/*
 * Empty trait declaring no members.
 */
package com.github.evmenia.kgapi.graphUtilities.util

trait graphScope {
}
