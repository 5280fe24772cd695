/*
 * Prints one greeting line to standard output when run as a program.
 */
package com.github.evmenia.kgapi.graphUtilities

object Main extends App {
  println("Hello from main scala object")
}
