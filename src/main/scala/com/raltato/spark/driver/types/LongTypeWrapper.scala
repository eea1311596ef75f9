/*
 * Wraps Spark's long type: its field schema comes unchanged from the base class, and each value is
 * estimated at 8.
 */
package com.raltato.spark.driver.types

import org.apache.spark.sql.types.{DataTypes, StructField}
import org.apache.spark.sql.Row
import com.raltato.spark.driver.SparkFieldSchema

class LongTypeWrapper() extends SparkTypeWrapper(DataTypes.LongType) {
  
  override def createFieldSchema(field: StructField):SparkFieldSchema = {
      super.createFieldSchema(field)
  }
  
  override def estimateColumnSize(row: Row, columnIndex:Int): Long = {
     8
  }
}
