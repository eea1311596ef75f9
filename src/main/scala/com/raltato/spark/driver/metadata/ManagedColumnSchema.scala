/*
 * Copies a SparkFieldSchema's name, type, nullability, length, precision and scale into private
 * fields once, at construction, and exposes them through getters. Equality compares all six copied
 * values, while the hash uses only the name, so equal columns share a hash.
 */
package com.raltato.spark.driver.metadata

import com.raltato.spark.driver.SparkFieldSchema

/**
  * Contains managed column schema
  *
  * @param fieldSchema Managed column schema obtained from the interface
  */
class ManagedColumnSchema(val fieldSchema: SparkFieldSchema) {

  private var fieldName: String = null
  private var fieldType: String = null
  private var _isNullable: Boolean = false
  private var length: Long = 0L
  private var precision = 0
  private var scale = 0

  // Values are read once here, so later changes to fieldSchema do not show through the getters.
  fieldName = fieldSchema.getFieldName
  fieldType = fieldSchema.getFieldType
  _isNullable = fieldSchema.isIsNullable
  length = fieldSchema.getLength
  precision = fieldSchema.getPrecision
  scale = fieldSchema.getScale

  def getFieldName: String = fieldName

  def getFieldType: String = fieldType

  def isNullable: Boolean = _isNullable

  def getLength: Long = length

  def getPrecision: Int = precision

  def getScale: Int = scale

  override def equals(o: Any): Boolean = {
    if (this eq o.asInstanceOf[AnyRef]) return true
    if (!o.isInstanceOf[ManagedColumnSchema]) return false
    val that = o.asInstanceOf[ManagedColumnSchema]
    if (this._isNullable != that._isNullable) return false
    if (this.length != that.length) return false
    if (this.precision != that.precision) return false
    if (this.scale != that.scale) return false
    // Scala's == is null-safe value equality, so two null names or types count as equal.
    if (fieldName != that.fieldName) return false
    fieldType == that.fieldType
  }

  override def hashCode(): Int = fieldName.hashCode

}
