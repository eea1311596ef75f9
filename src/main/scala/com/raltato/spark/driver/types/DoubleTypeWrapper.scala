/*
 * Wraps Spark's double type, and estimates each column value at 8.
 */
package com.raltato.spark.driver.types

import org.apache.spark.sql.types.DataTypes
import org.apache.spark.sql.Row

class DoubleTypeWrapper() extends SparkTypeWrapper(DataTypes.DoubleType) {

  override def estimateColumnSize(row: Row, columnIndex:Int): Long = {
     8
  }
}
