/*
 * Wraps Spark's null type with a fixed column size estimate of 1 per value.
 */
package com.raltato.spark.driver.types

import org.apache.spark.sql.types.DataTypes
import org.apache.spark.sql.Row

object NullTypeWrapper

class NullTypeWrapper() extends SparkTypeWrapper(DataTypes.NullType) {
   
  override def estimateColumnSize(row: Row, columnIndex:Int): Long = {
     1
  }
}
