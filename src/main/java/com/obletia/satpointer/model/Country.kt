/*
 * Holds a country's id and name, plus two private name fields that have no public accessors.
 */
package com.obletia.satpointer.model

data class Country(var id: String? = null,
                   var name: String? = null,
                   private var shortName: String? = null,
                   private var longName: String? = null)
