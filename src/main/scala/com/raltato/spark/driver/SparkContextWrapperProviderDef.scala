/*
 * Factory that builds a Spark wrapper from driver arguments and Hive parameters.
 */
package com.raltato.spark.driver

trait SparkContextWrapperProviderDef {
  def create(args: java.util.Map[String, String], hiveParams: java.util.Map[String, String]): SparkContextWrapperDef
}
