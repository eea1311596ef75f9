package com.raltato.spark.driver

/**
  * Dialect version.
  */
object DialectInfo {
  /**
   * Dialect version held as a string ("2.0"), not a number.
   */
  val DIALECT = "2.0"
}
