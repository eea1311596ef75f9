/*
 * Wraps Spark's date type with a fixed column size estimate of 8.
 */
package com.raltato.spark.driver.types

import org.apache.spark.sql.types.DataTypes
import org.apache.spark.sql.Row

class DateTypeWrapper() extends SparkTypeWrapper(DataTypes.DateType) {

  override def estimateColumnSize(row: Row, columnIndex:Int): Long = {
    8
  }
}
