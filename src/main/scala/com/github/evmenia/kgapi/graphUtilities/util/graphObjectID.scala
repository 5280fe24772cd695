package com.github.evmenia.kgapi.graphUtilities.util

/**
 * graphObject casts this to graphPart, so implementers must also extend graphPart.
 */
trait graphObjectID {
}
