/*
 * Keeps one shared wrapper per supported Spark data type and looks them up by the runtime class of
 * a DataType. The companion object builds thirteen wrappers once and registers each under the
 * class of its own data type. fromDataType then maps a column's type to its wrapper, or throws for
 * anything unregistered. Each wrapper turns a StructField into a SparkFieldSchema and estimates
 * one column's size in a Row, and every subclass must supply that estimate.
 */
package com.raltato.spark.driver.types

import org.apache.spark.sql.types._
import java.util.HashMap
import com.raltato.spark.driver.SparkFieldSchema
import org.apache.spark.sql.Row
import org.apache.log4j.LogManager
import org.apache.log4j.Logger

object SparkTypeWrapper {
  
  /**
   * Keyed by class rather than by instance, so every DecimalType, whatever its precision and
   * scale, finds the same entry.
   */
  val SparkTypeWrappers: HashMap[Class[_ <: DataType],SparkTypeWrapper] = new HashMap()
  
  private val BinaryTypeWrapper = new BinaryTypeWrapper()
  private val BooleanTypeWrapper = new BooleanTypeWrapper()
  private val ByteTypeWrapper = new ByteTypeWrapper()
  private val DateTypeWrapper = new DateTypeWrapper()
  private val  DecimalTypeWrapper = new DecimalTypeWrapper()
  private val DoubleTypeWrapper = new DoubleTypeWrapper()
  private val FloatTypeWrapper = new FloatTypeWrapper()
  private val LongTypeWrapper = new LongTypeWrapper()
  private val IntegerTypeWrapper = new IntegerTypeWrapper()
  private val NullTypeWrapper = new NullTypeWrapper()
  private val ShortTypeWrapper = new ShortTypeWrapper()
  private val StringTypeWrapper = new StringTypeWrapper()
  private val TimestampTypeWrapper = new TimestampTypeWrapper()
  
  // These puts run once, when the object first initialises. They must follow the wrapper vals
  // above, because Scala initialises vals in order and an earlier put would see null.
  SparkTypeWrappers.put(BinaryTypeWrapper.getDataType.getClass ,BinaryTypeWrapper)
  SparkTypeWrappers.put(BooleanTypeWrapper.getDataType.getClass ,BooleanTypeWrapper)
  SparkTypeWrappers.put(ByteTypeWrapper.getDataType.getClass ,ByteTypeWrapper)
  SparkTypeWrappers.put(DateTypeWrapper.getDataType.getClass ,DateTypeWrapper)
  SparkTypeWrappers.put(DecimalTypeWrapper.getDataType.getClass ,DecimalTypeWrapper)
  SparkTypeWrappers.put(DoubleTypeWrapper.getDataType.getClass ,DoubleTypeWrapper)
  SparkTypeWrappers.put(FloatTypeWrapper.getDataType.getClass ,FloatTypeWrapper)
  SparkTypeWrappers.put(IntegerTypeWrapper.getDataType.getClass ,IntegerTypeWrapper)
  SparkTypeWrappers.put(LongTypeWrapper.getDataType.getClass ,LongTypeWrapper)
  SparkTypeWrappers.put(NullTypeWrapper.getDataType.getClass ,NullTypeWrapper)
  SparkTypeWrappers.put(ShortTypeWrapper.getDataType.getClass ,ShortTypeWrapper)
  SparkTypeWrappers.put(StringTypeWrapper.getDataType.getClass ,StringTypeWrapper)
  SparkTypeWrappers.put(TimestampTypeWrapper.getDataType.getClass ,TimestampTypeWrapper)
  
  def fromDataType(dataType: DataType):SparkTypeWrapper = {
    
    val sparkTypeWrapper = SparkTypeWrappers.get(dataType.getClass)
    
    // Types with no entry, such as arrays, maps or structs, fail here.
    if(sparkTypeWrapper == null) {
      val typeName = dataType.typeName  
      throw new RuntimeException(s"A type '$typeName' is not supported.")
    }
    
    sparkTypeWrapper
    
  }
  
}

abstract class SparkTypeWrapper(var _dataType:DataType) {
  
  private var _typeName: String = null
  
  protected var log: Logger = LogManager.getLogger(this.getClass)
  
  _typeName = _dataType.typeName  

  def getTypeName = {
    _typeName
  }
  
  def getDataType = {
     _dataType 
  }
  
  /**
   * The default schema uses the type's simple string and zero for all three numeric fields; the
   * decimal wrapper overrides this.
   */
  def createFieldSchema(field: StructField):SparkFieldSchema = {
    
    new SparkFieldSchema(field.name,field.dataType.simpleString,field.nullable,0,0,0)
  }
  
  def estimateColumnSize(sparkRow: Row, columnIndex:Int): Long

}
