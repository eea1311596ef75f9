/*
 * Wraps a Thrift table schema in a mutable driver-side record whose names, cache flag and size are
 * copied from the Thrift object at construction and can later be overwritten through setters. The
 * wrapped Thrift object stays the source for partitioning, table id and version, while each Thrift
 * column is wrapped once into a ManagedColumnSchema list. Equality comes in two forms:
 * equalsIgnoreIsCached compares identity, connection, names, partitioning and columns, and equals
 * adds the cache flag on top. Import errors, size, statistics flag and version take no part in
 * either comparison.
 */
package com.raltato.spark.driver.metadata

import java.util

import com.raltato.spark.driver.SparkTableSchema

import scala.collection.JavaConversions._

class ManagedTableSchema(val thriftTableSchema: SparkTableSchema) {

  // TODO Make it somehow immutable...
  private var connectionProperties: JdbcConnectionProperties = _

  private var sparkRegisteredTableName: String = _
  private var raltatoVirtualTableName: String = _

  private var _isCached: Boolean = false
  private var importError: Exception = _
  private var tableSizeBytes: Option[Long] = _
  private val columns: util.List[ManagedColumnSchema] = new util.ArrayList[ManagedColumnSchema]
  private var _hasStatisticsPopulated: Boolean = false

  sparkRegisteredTableName = thriftTableSchema.getSparkRegisteredTableName
  raltatoVirtualTableName = thriftTableSchema.getRaltatoVirtualTableName
  _isCached = thriftTableSchema.isCached
  tableSizeBytes = Option(thriftTableSchema.getTableSizeBytes)

  // Columns keep the Thrift order, which matters because columnsAreEqual compares them position by
  // position.
  thriftTableSchema.getColumns.foreach({fieldSchema =>
    val columnSchema: ManagedColumnSchema = new ManagedColumnSchema(fieldSchema)
    columns.add(columnSchema)
  })

  /**
   * Runs the primary constructor first, so every field copied from the Thrift object is set before
   * the connection properties are attached; the one-argument form leaves them null.
   */
  def this(
            thriftTableSchema: SparkTableSchema,
            connectionProperties: JdbcConnectionProperties) {

    this(thriftTableSchema)
    this.connectionProperties = connectionProperties

  }

  /**
   * Ids of zero or below all collapse to 0, so a Thrift id of -5 and one of 0 compare as equal
   * here.
   */
  private val tableId: Int = if (thriftTableSchema.tableId > 0) thriftTableSchema.tableId else 0

  private val version: Int = thriftTableSchema.getVersion

  def getTableId: Int = tableId

  def getVersion: Int = version

  def getThriftTableSchema: SparkTableSchema = thriftTableSchema

  def getSparkRegisteredTableName: String = {
    sparkRegisteredTableName
  }

  def setSparkRegisteredTableName(sparkTempTableName: String) {
    this.sparkRegisteredTableName = sparkTempTableName
  }

  /**
   * Builds a short label such as "7 (sales)" for id 7 and name "sales"; a null registered name
   * gives "7 ()".
   */
  def introduceTableByString: String = {
    getTableId +
      " (" +
      (if (sparkRegisteredTableName == null) "" else sparkRegisteredTableName) +
      ")"
  }

  def getRaltatoVirtualTableName: String = {
    raltatoVirtualTableName
  }

  def setRaltatoVirtualTableName(raltatoVirtualTableName: String) {
    this.raltatoVirtualTableName = raltatoVirtualTableName
  }

  def isCached: Boolean = _isCached

  def setIsCached(isCached: Boolean) {
    this._isCached = isCached
  }

  def hasStatisticsPopulated: Boolean = _hasStatisticsPopulated

  /**
   * Pairs with the getter above so callers can write schema.hasStatisticsPopulated = true.
   */
  def hasStatisticsPopulated_=(value: Boolean) {
    this._hasStatisticsPopulated = value
  }

  def getTableSizeBytes: Option[Long] = tableSizeBytes

  def setTableSizeBytes(tableSizeBytes: Option[Long]) {
    this.tableSizeBytes = tableSizeBytes
  }

  def getConnectionProperties: JdbcConnectionProperties = connectionProperties

  def setConnectionProperties(connectionProperties: JdbcConnectionProperties) {
    this.connectionProperties = connectionProperties
  }

  def setImportError(importError: Exception) {
    this.importError = importError
  }

  def getImportError: Exception = importError

  def getColumns: util.List[ManagedColumnSchema] = columns

  /**
   * Two schemas are equal only when equalsIgnoreIsCached holds and their cache flags match.
   */
  override def equals(o: Any): Boolean = {
    if(equalsIgnoreIsCached(o)){
      val that = o.asInstanceOf[ManagedTableSchema]
      return isCached == that.isCached
    }
    false
  }

  def equalsIgnoreIsCached(o: Any): Boolean = {

    // A null argument fails this identity test and the type test below, so it yields false.
    if (this eq o.asInstanceOf[AnyRef]) return true

    if (!o.isInstanceOf[ManagedTableSchema]) return false

    val that = o.asInstanceOf[ManagedTableSchema]

    if (tableId != that.tableId) return false

    // Scala's != is null-aware, so two missing connection property sets count as equal.
    if (connectionProperties != that.connectionProperties) return false

    if (sparkRegisteredTableName != that.sparkRegisteredTableName) return false

    if (raltatoVirtualTableName != that.raltatoVirtualTableName) return false

    if (!partitioningIsEqual(that)) return false

    if (!columnsAreEqual(that)) return false

    true

  }

  /**
   * Both sides lacking a partitioning configuration counts as equal, while only one side lacking
   * it counts as unequal; otherwise each kind that is set must be set on both sides with matching
   * settings.
   */
  private def partitioningIsEqual(that: ManagedTableSchema): Boolean = {
    val myPartitioningConf = thriftTableSchema.partitioningConfiguration
    if (myPartitioningConf == null) {
      if (that.thriftTableSchema.partitioningConfiguration != null) return false
    } else {
      val otherPartitioningConf = that.thriftTableSchema.partitioningConfiguration
      if (otherPartitioningConf == null) return false
      // Each kind set on this side is checked below; a kind set on the other side alone makes the
      // two unequal too.
      if (!myPartitioningConf.isSetRandomRepartitioning && otherPartitioningConf.isSetRandomRepartitioning ||
        !myPartitioningConf.isSetLinear && otherPartitioningConf.isSetLinear ||
        !myPartitioningConf.isSetPredicates && otherPartitioningConf.isSetPredicates) return false
      if (myPartitioningConf.isSetRandomRepartitioning) {
        if (!otherPartitioningConf.isSetRandomRepartitioning) return false
        if (otherPartitioningConf.getRandomRepartitioning.getPartitionCount != myPartitioningConf.getRandomRepartitioning.getPartitionCount) return false
      }
      if (myPartitioningConf.isSetLinear) {
        if (!otherPartitioningConf.isSetLinear) return false
        val myLinear = myPartitioningConf.getLinear
        val otherLinear = otherPartitioningConf.getLinear
        if (myLinear.column != otherLinear.column) return false
        if (myLinear.minValue != otherLinear.minValue) return false
        if (myLinear.maxValue != otherLinear.maxValue) return false
        if (myLinear.partitionCount != otherLinear.partitionCount) return false
      }
      if (myPartitioningConf.isSetPredicates) {
        if (!otherPartitioningConf.isSetPredicates) return false
        val myPredicates = myPartitioningConf.getPredicates.getSparkSQLPredicates
        val otherPredicates = otherPartitioningConf.getPredicates.getSparkSQLPredicates
        // Predicates must match in count and in order, so the same predicates listed in a
        // different order make the schemas unequal.
        if (myPredicates.length != otherPredicates.length) return false

        for (i <- 0 until myPredicates.length) {
          val my = myPredicates.get(i)
          val other = otherPredicates.get(i)
          if (my != other) return false
        }

      }
    }
    true
  }

  /**
   * Compares sizes first so the indexed loop never reads past the end of the other list.
   */
  private def columnsAreEqual(that: ManagedTableSchema): Boolean = {
    if (columns.size != that.columns.size) return false
    var i = 0
    while (i < columns.size) {
      val myColumn = columns.get(i)
      val otherColumn = that.columns.get(i)
      if (myColumn != otherColumn) return false

      i += 1;

    }
    true
  }

  /**
   * Uses only the id and registered name, both of which equalsIgnoreIsCached compares, so schemas
   * that are equal in either sense always share a hash; a null name contributes 0.
   */
  override def hashCode(): Int = {
    var result: Int = 23
    result = 31 * result + tableId.hashCode
    result = 31 * result + (sparkRegisteredTableName match {
      case null => 0
      case a => a.hashCode()
    })
    result
  }
}
