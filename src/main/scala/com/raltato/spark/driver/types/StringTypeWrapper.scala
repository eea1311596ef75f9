/*
 * Estimates a string column as its character count plus 4, or 4 when null, so "abc" gives 7.
 */
package com.raltato.spark.driver.types

import org.apache.spark.sql.types.DataTypes
import org.apache.spark.sql.Row

class StringTypeWrapper() extends SparkTypeWrapper(DataTypes.StringType) {

  override def estimateColumnSize(row: Row, columnIndex:Int): Long = {
    
    if(row.isNullAt(columnIndex)) {
      4
    }
    else {
      val value = row.getString(columnIndex)
      return value.length + 4
    }
    
  }
}
