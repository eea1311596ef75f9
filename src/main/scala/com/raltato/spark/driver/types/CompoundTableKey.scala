/*
 * A positive id nulls the name, so such keys compare by id alone.
 */
package com.raltato.spark.driver.types

case class CompoundTableKey(id: Int, var name: String) {
  if (id > 0) {
    name = null
  }

  def hasRealId: Boolean = id > 0

}
