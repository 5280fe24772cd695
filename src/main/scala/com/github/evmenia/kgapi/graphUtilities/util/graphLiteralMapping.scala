package com.github.evmenia.kgapi.graphUtilities.util

//These graphMapping traits are what allow a graph object to know what to do when they encounter a dataframe
//If the spec for a field from the dataframe is a graphLiteralMapping, then they know to take the literalMapping value
//as their value, for example.
case class graphLiteralMapping[T](value: T) extends graphMapping
