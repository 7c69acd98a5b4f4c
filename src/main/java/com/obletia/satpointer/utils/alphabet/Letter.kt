/*
 * One list entry: the index reported on click, its shown text and a mutable selection flag.
 */
package com.obletia.satpointer.utils.alphabet

class Letter(val index: Int, val word: String, var selected: Boolean)
