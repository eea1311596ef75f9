/*
 * Estimates a binary column as its byte count plus 4, or only 4 when the value is null.
 */
package com.raltato.spark.driver.types

import org.apache.spark.sql.types.DataTypes
import org.apache.spark.sql.Row

class BinaryTypeWrapper() extends SparkTypeWrapper(DataTypes.BinaryType) {
   
  override def estimateColumnSize(row: Row, columnIndex:Int): Long = {
    if(row.isNullAt(columnIndex)) {
      4
    }
    else {
      val value: Array[Byte] = row.get(columnIndex).asInstanceOf[Array[Byte]]
      value.length + 4
    }
  }
}
