/*
 * Wraps Spark's float type with a fixed column size estimate of 4.
 */
package com.raltato.spark.driver.types

import org.apache.spark.sql.types.DataTypes
import org.apache.spark.sql.Row

class FloatTypeWrapper() extends SparkTypeWrapper(DataTypes.FloatType) {

  override def estimateColumnSize(row: Row, columnIndex:Int): Long = {
    4
  }
}
