/*
 * Wraps Spark's decimal type: field schemas carry the column's own precision and scale, and each
 * value is estimated at 20.
 */
package com.raltato.spark.driver.types

import org.apache.spark.sql.types.{DataTypes, StructField, DecimalType}
import org.apache.spark.sql.Row
import com.raltato.spark.driver.SparkFieldSchema

class DecimalTypeWrapper() extends SparkTypeWrapper(DataTypes.createDecimalType()) {
   
  override def createFieldSchema(field: StructField):SparkFieldSchema = {
     val decimalType = field.dataType.asInstanceOf[DecimalType]
     
     var scale = decimalType.scale
     // Negative scales are clamped to 0, so precision 5 with scale -2 is reported as scale 0.
     if(scale < 0)
     {
       scale = 0
     }
     new SparkFieldSchema(field.name,"decimal",field.nullable,0,decimalType.precision,scale)
  }
  
  override def estimateColumnSize(row: Row, columnIndex:Int): Long = {
  
      20
    }
}
