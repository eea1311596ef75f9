/*
 * Lists the lifecycle states of the Spark context, from NotInitialized to Ready.
 */
package com.raltato.spark.driver

object SparkState extends Enumeration {
  type SparkState = Value
  val NotInitialized, Initializing, Deinitiazing, Ready = Value
}
