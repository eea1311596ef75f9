/*
 * Serializes a batch of Spark rows column by column into one FlatBuffers payload, using the Spark
 * type of each wrapper in sparkTypeWrappers to pick how a column is encoded. mapRowsBinary walks
 * the wrappers in order and calls a per-type builder for each column. Each builder writes a values
 * vector and then an isNull vector through generateIsNullVector, and combines them into a
 * ColumnData table. The offsets of those tables go into the Payload data vector. All helpers share
 * the single FlatBufferBuilder created per call, so every child object must be finished before the
 * table or vector that refers to it is started. estimateRowSize sums the size estimates of the
 * same wrappers for one row.
 */
package com.raltato.spark.driver.sqlexecutor

import java.nio.ByteBuffer
import java.util

import Raltato.Provider.Spark.BinaryRowsProtocol._
import com.google.flatbuffers.FlatBufferBuilder
import com.raltato.spark.driver.types._
import com.raltato.spark.driver.RaltatoSparkException
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.{DataTypes, DecimalType}

/**
 * Column i of every row is read with the wrapper at position i of sparkTypeWrappers, so the list
 * order must match the row schema order.
 */
class OutputRowMapper(var sparkTypeWrappers: util.ArrayList[SparkTypeWrapper]) {

  /**
   * Returns a finished FlatBuffers buffer; each call starts a new builder, so calls share only
   * sparkTypeWrappers. An empty rows list still yields one zero-length column per supported type.
   */
  def mapRowsBinary(rows: java.util.List[Row], throwOverflowException:Boolean) : ByteBuffer = {
    import collection.JavaConversions._
    // Builder grows as needed; nothing is written outside it, and its buffer is what this method
    // returns.
    val builder = new FlatBufferBuilder()

    // Collects the ColumnData offsets in wrapper order; they become the Payload data vector.
    val columnsDataList = new util.ArrayList[Int]()
    //Serilalize each column separately
    val sparkTypeIterator = sparkTypeWrappers.iterator()
    // Tracks the row position of the current wrapper, separate from the position in
    // columnsDataList.
    var columnIndex :Int  = 0
    while (sparkTypeIterator.hasNext){

      val currentType = sparkTypeIterator.next()
      val dataType = currentType.getDataType
      // Stateless Spark types are matched by equality with the DataTypes singletons, while any
      // DecimalType matches whatever its precision and scale.
      val columnData: Option[Int] = dataType match {
        case DataTypes.IntegerType => Some(generateColumnDataForInteger(rows, builder, columnIndex))

        case DataTypes.LongType => Some(generateColumnDataForLong(rows, builder, columnIndex))

        case DataTypes.ShortType => Some(generateColumnDataForShort(rows, builder, columnIndex))

        case DataTypes.ByteType => Some(generateColumnDataForByte(rows, builder, columnIndex))

        case DataTypes.FloatType => Some(generateColumnDataForFloat(rows, builder, columnIndex))

        case DataTypes.DoubleType => Some(generateColumnDataForDouble(rows, builder, columnIndex))

        case DataTypes.BooleanType => Some(generateColumnDataForBoolean(rows, builder, columnIndex))

        case DataTypes.StringType => Some(generateColumnDataForString(rows, builder, columnIndex))

        case DataTypes.BinaryType => Some(generateColumnDataForBinary(rows, builder, columnIndex))

        case decimalType:DecimalType => Some(generateColumnDataForDecimal(rows, builder, columnIndex))

        case DataTypes.DateType => Some(generateColumnDataForDate(rows, builder, columnIndex))

        case DataTypes.TimestampType => Some(generateColumnDataForTimestamp(rows, builder, columnIndex))

        // A NullType column reads no row data, so it needs no column index.
        case DataTypes.NullType => Some(generateColumnDataForNull(rows, builder))

        // Types not listed here add no entry, so the payload then holds fewer columns than there
        // are wrappers.
        case _ => None
      }

      columnData match {
        case Some(data) => columnsDataList.add(data)
        case None =>
      }
      // Advanced for skipped columns too, so later columns still read their own row positions.
      columnIndex = columnIndex + 1
    }

    // The JavaConversions import lets the Java list be iterated here to build an Array[Int] for
    // the vector helper.
    val columnsDataArray = (for (x <- columnsDataList) yield x).toArray
    // The data vector is created only after every ColumnData table is finished, because
    // FlatBuffers cannot nest object creation inside an open vector.
    val payloadDataVector = Payload.createDataVector(builder, columnsDataArray)
    val payload = Payload.createPayload(builder, payloadDataVector)
    builder.finish(payload)
    // The returned buffer starts at the first byte of the finished payload, not at index zero of
    // the backing array.
    return builder.dataBuffer()
  }

  /**
   * Fills a bool vector of rows.size() false placeholders for a column whose values are all null.
   */
  private def generateValuesVectorForNull(rows: java.util.List[Row], builder: FlatBufferBuilder) :Int = {
    var rowIndex = rows.size() - 1
    BoolArray.startValuesVector(builder, rows.size())
    while (rowIndex >= 0) {
      builder.addBoolean(false)
      rowIndex = rowIndex - 1
    }
    return builder.endVector()
  }

  /**
   * Builds a NullType column where every value is false and every isNull flag is true. For three
   * rows it gives values [false,false,false] and isNull [true,true,true].
   */
  private def generateColumnDataForNull(rows: java.util.List[Row],builder: FlatBufferBuilder) :Int = {
    val valuesVector = generateValuesVectorForNull(rows, builder)

    //Wrap it in array flatbuffers object
    val boolArrayObj = BoolArray.createBoolArray(builder, valuesVector)

    // Started only after the BoolArray table is created, so no two vectors or tables are open at
    // once.
    ColumnData.startIsNullVector(builder, rows.size())
    var rowIndex = rows.size()-1
    while (rowIndex >= 0){
      //Add isNull flag
      builder.addBoolean(true)
      rowIndex = rowIndex - 1
    }
    val isNullArrayObj = builder.endVector()

    // Parent table is created last, after both child offsets exist.
    val columnData = ColumnData.createColumnData(builder, ColumnArray.BoolArray, boolArrayObj, isNullArrayObj)
    return columnData
  }

  /**
   * FlatBuffers vectors are prepended, so walking rows from last to first leaves the vector in row
   * order. For rows [t0, null, t2] the loop adds t2, 0, t0 and the vector reads [t0, 0, t2].
   */
  private def generateValuesVectorForTimestamp(rows: java.util.List[Row], builder: FlatBufferBuilder, columnIndex: Int) :Int = {
    var rowIndex = rows.size - 1
    LongArray.startValuesVector(builder, rows.size())

    while (rowIndex >= 0) {
      val row = rows.get(rowIndex)
      val isNull = row.isNullAt(columnIndex)
      var rowValue: Long = 0L

      if (!isNull) {
        // Read with a generic get and a cast to java.sql.Timestamp, so any other runtime class
        // makes the cast fail.
        val timestamp = row.get(columnIndex).asInstanceOf[java.sql.Timestamp]
        rowValue = Converters.dateToLong(timestamp)
      }

      // A null row still adds a 0 placeholder so that vector positions stay aligned with row
      // positions; the isNull vector tells it apart from a real zero.
      builder.addLong(rowValue)
      rowIndex = rowIndex - 1
    }
    return builder.endVector()
  }

  /**
   * Timestamps travel as longs inside a LongArray, so readers use the isNull vector, not the
   * value, to spot nulls.
   */
  private def generateColumnDataForTimestamp(rows: java.util.List[Row],builder: FlatBufferBuilder, columnIndex: Int) :Int = {
    val valuesVector = generateValuesVectorForTimestamp(rows, builder, columnIndex)

    //Wrap it in array flatbuffers object
    val longArrayObj = LongArray.createLongArray(builder, valuesVector)

    // Built after the LongArray table is finished, as the builder allows only one open object at a
    // time.
    val isNullArrayObj = generateIsNullVector(rows, builder, columnIndex)

    val columnData = ColumnData.createColumnData(builder, ColumnArray.LongArray, longArrayObj, isNullArrayObj)
    return columnData
  }

  /**
   * Same reverse walk as the timestamp helper, but it reads through Row.getDate and converts with
   * the same Converters call.
   */
  private def generateValuesVectorForDate(rows: java.util.List[Row], builder: FlatBufferBuilder, columnIndex: Int) :Int = {
    var rowIndex = rows.size - 1
    LongArray.startValuesVector(builder, rows.size())

    while (rowIndex >= 0) {
      val row = rows.get(rowIndex)
      val isNull = row.isNullAt(columnIndex)
      var rowValue: Long = 0L
      if (!isNull) {
        val dateTime = row.getDate(columnIndex)
        rowValue = Converters.dateToLong(dateTime)
      }
      builder.addLong(rowValue)
      rowIndex = rowIndex - 1
    }
    return builder.endVector()
  }

  /**
   * Date columns share the LongArray layout with timestamps and longs; only the ColumnData
   * position tells them apart.
   */
  private def generateColumnDataForDate(rows: java.util.List[Row],builder: FlatBufferBuilder, columnIndex: Int) :Int = {
    val valuesVector = generateValuesVectorForDate(rows, builder, columnIndex)

    //Wrap it in array flatbuffers object
    val longArrayObj = LongArray.createLongArray(builder, valuesVector)

    val isNullArrayObj = generateIsNullVector(rows, builder, columnIndex)

    val columnData = ColumnData.createColumnData(builder, ColumnArray.LongArray, longArrayObj, isNullArrayObj)
    return columnData
  }

  /**
   * Each decimal becomes a BinaryObj table holding the bytes from Converters. The table offsets
   * are gathered first and turned into a vector afterwards, since tables cannot be built inside an
   * open vector.
   */
  private def generateValuesVectorForDecimal(rows: java.util.List[Row], builder: FlatBufferBuilder, columnIndex: Int) :Int = {
    var rowIndex = rows.size - 1
    // Indexed by row position, not loop step, so offsets(r) always belongs to row r.
    val offsets = Array.ofDim[Int](rows.size())

    while (rowIndex >= 0) {
      val row = rows.get(rowIndex)
      val isNull = row.isNullAt(columnIndex)
      var rawBytes:Array[Byte]=null

      if (isNull){
        //Create empty object if value is null
        rawBytes = Array[Byte]()
      }
      else {
        val decimal = row.getDecimal(columnIndex)
        // Only UnsupportedOperationException is translated here; any other exception from the
        // conversion propagates unchanged.
        try {
          rawBytes = Converters.bigDecimalToDecimalByteArray(decimal)
        }
        catch {
          // Rethrown as RaltatoSparkException carrying the original message, which stops the whole
          // batch.
          case e: UnsupportedOperationException => {
            val ex = new RaltatoSparkException
            ex.ExceptionMessage = e.getMessage
            throw ex
          }
        }
      }

      // A null row gets an empty byte vector, so every row has a BinaryObj.
      val bytesVector = BinaryObj.createBytesVector(builder, rawBytes)
      val binaryObj = BinaryObj.createBinaryObj(builder, bytesVector)
      offsets(rowIndex) = binaryObj
      rowIndex = rowIndex - 1
    }

    // The generated vector helper adds the offsets itself, so passing them in row order gives a
    // vector in row order.
    return BinaryArray.createValuesVector(builder, offsets)
  }

  /**
   * Decimal columns travel as BinaryArray and share that layout with binary columns.
   */
  private def generateColumnDataForDecimal(rows: java.util.List[Row],builder: FlatBufferBuilder, columnIndex: Int) :Int = {
    val valuesVector = generateValuesVectorForDecimal(rows, builder, columnIndex)

    //Wrap it in array flatbuffers object
    val binaryArrayObj = BinaryArray.createBinaryArray(builder, valuesVector)

    val isNullArrayObj = generateIsNullVector(rows, builder, columnIndex)

    val columnData = ColumnData.createColumnData(builder, ColumnArray.BinaryArray, binaryArrayObj, isNullArrayObj)

    return columnData
  }

  /**
   * Same offset-gathering scheme as decimals, but the bytes are the row value itself.
   */
  private def generateValuesVectorForBinary(rows: java.util.List[Row], builder: FlatBufferBuilder, columnIndex: Int) :Int = {
    var rowIndex = rows.size - 1
    val offsets = Array.ofDim[Int](rows.size())

    while (rowIndex >= 0) {
      val row = rows.get(rowIndex)
      val isNull = row.isNullAt(columnIndex)
      var bytes:Array[Byte]=null

      if (isNull){
        //Create empty object if value is null
        bytes = Array[Byte]()
      }
      else {
        val value = row.get(columnIndex)
        // Checked explicitly so that a non-binary value fails with a clear message instead of a
        // ClassCastException.
        if(!value.isInstanceOf[Array[Byte]]) {
          throw new IllegalArgumentException("Row doesn't contain binary data")
        }

        bytes = value.asInstanceOf[Array[Byte]]
      }

      val bytesVector = BinaryObj.createBytesVector(builder, bytes)

      //Wrap
      val binaryObj = BinaryObj.createBinaryObj(builder, bytesVector)
      // Stored at the row position so that createValuesVector yields them in row order.
      offsets(rowIndex) = binaryObj
      rowIndex = rowIndex - 1
    }

    return BinaryArray.createValuesVector(builder, offsets)
  }

  /**
   * Binary column: BinaryArray of per-row byte objects plus the usual isNull vector.
   */
  private def generateColumnDataForBinary(rows: java.util.List[Row],builder: FlatBufferBuilder, columnIndex: Int):Int = {
    val valuesVector = generateValuesVectorForBinary(rows, builder, columnIndex)

    //Wrap it in array flatbuffers object
    val binaryArrayObj = BinaryArray.createBinaryArray(builder, valuesVector)

    val isNullArrayObj = generateIsNullVector(rows, builder, columnIndex)

    val columnData = ColumnData.createColumnData(builder, ColumnArray.BinaryArray, binaryArrayObj, isNullArrayObj)

    return columnData
  }

  /**
   * Strings are created as separate FlatBuffers objects before the vector, so offsets are gathered
   * in an array first, like binary values.
   */
  private def generateValuesVectorForString(rows: java.util.List[Row], builder: FlatBufferBuilder, columnIndex: Int):Int = {
    var rowIndex = rows.size - 1
    val offsets = Array.ofDim[Int](rows.size())

    while (rowIndex >= 0) {
      val row = rows.get(rowIndex)
      var isNull = row.isNullAt(columnIndex)
      // Null rows are written as an empty string; only the isNull flag tells them apart from a
      // real empty value.
      var rowValue:String = ""
      if (!isNull){
        rowValue = row.getString(columnIndex)
        // A null returned while isNullAt is false is also written as an empty string, but its
        // isNull flag stays false.
        if(rowValue == null)
          rowValue = ""
      }
      val stringObj = builder.createString(rowValue)

      offsets(rowIndex) = stringObj
      rowIndex = rowIndex - 1
    }

    // Every row, null or not, has a string offset, so the vector length always equals rows.size().
    return StringArray.createValuesVector(builder, offsets)
  }

  /**
   * String column: StringArray of per-row strings plus the isNull vector.
   */
  private def generateColumnDataForString(rows: java.util.List[Row],builder: FlatBufferBuilder, columnIndex: Int):Int = {
    val valuesVector = generateValuesVectorForString(rows, builder, columnIndex)

    //Wrap it in array flatbuffers object
    val stringArrayObj = StringArray.createStringArray(builder, valuesVector)

    val isNullArrayObj = generateIsNullVector(rows, builder, columnIndex)

    val columnData = ColumnData.createColumnData(builder, ColumnArray.StringArray, stringArrayObj, isNullArrayObj)

    return columnData
  }
  private def generateValuesVectorForBoolean(rows: java.util.List[Row], builder: FlatBufferBuilder, columnIndex: Int):Int = {
    var rowIndex = rows.size - 1
    BoolArray.startValuesVector(builder, rows.size())

    while (rowIndex >= 0) {
      val row = rows.get(rowIndex)
      val isNull = row.isNullAt(columnIndex)

      // False stands in for nulls; readers must check isNull.
      var rowValue = false

      if (!isNull){
        rowValue = row.getBoolean(columnIndex)
      }

      builder.addBoolean(rowValue)
      rowIndex = rowIndex - 1
    }
    return builder.endVector()
  }

  /**
   * Boolean column; for rows [true, null] values read [true,false] and isNull [false,true].
   */
  private def generateColumnDataForBoolean(rows: java.util.List[Row],builder: FlatBufferBuilder, columnIndex: Int):Int = {
    val valuesVector = generateValuesVectorForBoolean(rows, builder, columnIndex)

    //Wrap it in array flatbuffers object
    val boolArrayObj = BoolArray.createBoolArray(builder, valuesVector)

    val isNullArrayObj = generateIsNullVector(rows, builder, columnIndex)

    val columnData = ColumnData.createColumnData(builder, ColumnArray.BoolArray, boolArrayObj, isNullArrayObj)
    return columnData
  }

  private def generateValuesVectorForDouble(rows: java.util.List[Row], builder: FlatBufferBuilder, columnIndex: Int):Int = {
    var rowIndex = rows.size - 1
    DoubleArray.startValuesVector(builder, rows.size())

    while (rowIndex >= 0) {
      val row = rows.get(rowIndex)
      val isNull = row.isNullAt(columnIndex)

      // Zero placeholder for null rows keeps positions aligned.
      var rowValue:Double = 0

      if (!isNull){
        rowValue = row.getDouble(columnIndex)
      }

      builder.addDouble(rowValue)
      rowIndex = rowIndex - 1
    }
    return builder.endVector()
  }

  /**
   * Double column built like the other fixed-width types: values vector, array table, isNull
   * vector, ColumnData.
   */
  private def generateColumnDataForDouble(rows: java.util.List[Row],builder: FlatBufferBuilder, columnIndex: Int):Int = {
    val valuesVector = generateValuesVectorForDouble(rows, builder, columnIndex)

    //Wrap it in array flatbuffers object
    val doubleArrayObj = DoubleArray.createDoubleArray(builder, valuesVector)

    val isNullArrayObj = generateIsNullVector(rows, builder, columnIndex)

    val columnData = ColumnData.createColumnData(builder, ColumnArray.DoubleArray, doubleArrayObj, isNullArrayObj)
    return columnData
  }

  /**
   * Same reverse fill as the other scalar helpers, using addFloat.
   */
  private def generateValuesVectorForFloat(rows: java.util.List[Row], builder: FlatBufferBuilder, columnIndex: Int):Int = {
    var rowIndex = rows.size - 1
    FloatArray.startValuesVector(builder, rows.size())

    while (rowIndex >= 0) {
      val row = rows.get(rowIndex)
      val isNull = row.isNullAt(columnIndex)

      var rowValue:Float = 0

      if (!isNull){
        rowValue = row.getFloat(columnIndex)
      }

      builder.addFloat(rowValue)
      rowIndex = rowIndex - 1
    }
    return builder.endVector()
  }

  /**
   * Float column wrapped in FloatArray.
   */
  private def generateColumnDataForFloat(rows: java.util.List[Row],builder: FlatBufferBuilder, columnIndex: Int):Int = {
    val valuesVector = generateValuesVectorForFloat(rows, builder, columnIndex)

    //Wrap it in array flatbuffers object
    val floatArrayObj = FloatArray.createFloatArray(builder, valuesVector)

    val isNullArrayObj = generateIsNullVector(rows, builder, columnIndex)

    val columnData = ColumnData.createColumnData(builder, ColumnArray.FloatArray, floatArrayObj, isNullArrayObj)
    return columnData
  }

  /**
   * Reverse fill of single bytes; a null row adds 0.
   */
  private def generateValuesVectorForByte(rows: java.util.List[Row], builder: FlatBufferBuilder, columnIndex: Int):Int = {
    var rowIndex = rows.size - 1
    ByteArray.startValuesVector(builder, rows.size())

    while (rowIndex >= 0) {
      val row = rows.get(rowIndex)
      val isNull = row.isNullAt(columnIndex)

      var rowValue:Byte = 0

      if (!isNull){
        rowValue = row.getByte(columnIndex)
      }

      builder.addByte(rowValue)
      rowIndex = rowIndex - 1
    }
    return builder.endVector()
  }

  /**
   * Byte column wrapped in ByteArray.
   */
  private def generateColumnDataForByte(rows: java.util.List[Row],builder: FlatBufferBuilder, columnIndex: Int):Int = {
    val valuesVector = generateValuesVectorForByte(rows, builder, columnIndex)

    //Wrap it in array flatbuffers object
    val byteArrayObj = ByteArray.createByteArray(builder, valuesVector)

    val isNullArrayObj = generateIsNullVector(rows, builder, columnIndex)

    val columnData = ColumnData.createColumnData(builder, ColumnArray.ByteArray, byteArrayObj, isNullArrayObj)
    return columnData
  }

  /**
   * Reverse fill of shorts; a null row adds 0.
   */
  private def generateValuesVectorForShort(rows: java.util.List[Row], builder: FlatBufferBuilder, columnIndex: Int):Int = {
    var rowIndex = rows.size - 1
    ShortArray.startValuesVector(builder, rows.size())

    while (rowIndex >= 0) {
      val row = rows.get(rowIndex)
      val isNull = row.isNullAt(columnIndex)

      var rowValue:Short = 0

      if (!isNull){
        rowValue = row.getShort(columnIndex)
      }

      builder.addShort(rowValue)
      rowIndex = rowIndex - 1
    }
    return builder.endVector()
  }

  /**
   * Short column wrapped in ShortArray.
   */
  private def generateColumnDataForShort(rows: java.util.List[Row],builder: FlatBufferBuilder, columnIndex: Int):Int = {
    val valuesVector = generateValuesVectorForShort(rows, builder, columnIndex)

    //Wrap it in array flatbuffers object
    val shortArrayObj = ShortArray.createShortArray(builder, valuesVector)

    val isNullArrayObj = generateIsNullVector(rows, builder, columnIndex)

    val columnData = ColumnData.createColumnData(builder, ColumnArray.ShortArray, shortArrayObj, isNullArrayObj)
    return columnData
  }

  /**
   * Reverse fill of longs; a null row adds 0.
   */
  private def generateValuesVectorForLong(rows: java.util.List[Row], builder: FlatBufferBuilder, columnIndex: Int):Int = {
    var rowIndex = rows.size - 1
    LongArray.startValuesVector(builder, rows.size())

    while (rowIndex >= 0) {
      val row = rows.get(rowIndex)
      val isNull = row.isNullAt(columnIndex)

      var rowValue:Long = 0

      if (!isNull){
        rowValue = row.getLong(columnIndex)
      }

      builder.addLong(rowValue)
      rowIndex = rowIndex - 1
    }
    return builder.endVector()
  }

  /**
   * Long column shares the LongArray layout with date and timestamp columns.
   */
  private def generateColumnDataForLong(rows: java.util.List[Row],builder: FlatBufferBuilder, columnIndex: Int):Int = {
    val valuesVector = generateValuesVectorForLong(rows, builder, columnIndex)

    //Wrap it in array flatbuffers object
    val longArrayObj = LongArray.createLongArray(builder, valuesVector)

    val isNullArrayObj = generateIsNullVector(rows, builder, columnIndex)

    val columnData = ColumnData.createColumnData(builder, ColumnArray.LongArray, longArrayObj, isNullArrayObj)
    return columnData
  }

  /**
   * Reverse fill of ints. For rows [5, null, 7] it adds 7, 0, 5, and the vector reads [5, 0, 7].
   */
  private def generateValuesVectorForInteger(rows: java.util.List[Row], builder: FlatBufferBuilder, columnIndex: Int):Int = {
    var rowIndex = rows.size - 1
    IntArray.startValuesVector(builder, rows.size())

    while (rowIndex >= 0) {
      val row = rows.get(rowIndex)
      val isNull = row.isNullAt(columnIndex)

      var rowValue:Int = 0

      if (!isNull){
        rowValue = row.getInt(columnIndex)
      }

      builder.addInt(rowValue)
      rowIndex = rowIndex - 1
    }
    return builder.endVector()
  }

  /**
   * Integer column wrapped in IntArray; with the rows above isNull reads [false, true, false].
   */
  private def generateColumnDataForInteger(rows: java.util.List[Row],builder: FlatBufferBuilder, columnIndex: Int):Int = {
    val valuesVector = generateValuesVectorForInteger(rows, builder, columnIndex)

    //Wrap it in array flatbuffers object
    val intArrayObj = IntArray.createIntArray(builder, valuesVector)

    val isNullArrayObj = generateIsNullVector(rows, builder, columnIndex)

    val columnData = ColumnData.createColumnData(builder, ColumnArray.IntArray, intArrayObj, isNullArrayObj)
    return columnData
  }

  /**
   * Shared by every type except NullType. It must be called only after the caller's values vector
   * and array table are finished, because it opens a new vector.
   */
  private def generateIsNullVector(rows: java.util.List[Row], builder: FlatBufferBuilder, columnIndex: Int):Int = {

    ColumnData.startIsNullVector(builder, rows.size())
    var rowIndex = rows.size()-1
    while (rowIndex >= 0){
      val row = rows.get(rowIndex)
      // Asks the row again rather than reusing the values pass, so the flags come straight from
      // isNullAt.
      val isNull = row.isNullAt(columnIndex)

      //Add isNull flag
      builder.addBoolean(isNull)
      rowIndex = rowIndex - 1
    }
    // Length equals rows.size(), which matches the values vector, so index r in both refers to row
    // r.
    return builder.endVector()
  }

  /**
   * Adds up each wrapper's estimate for its own column position, so an empty wrapper list gives 0.
   * The sum is kept as a Long so that many columns don't overflow an Int.
   */
  def estimateRowSize(sparkRow: org.apache.spark.sql.Row):Long = {
    var totalSize:Long = 0

    var i: Int = 0
    while (i < sparkTypeWrappers.size()) {
      val typeWrapper = sparkTypeWrappers.get(i)

      // The wrapper decides how big column i of this row is; this method adds nothing of its own.
      val columnSize: Long = typeWrapper.estimateColumnSize(sparkRow, i)
      totalSize += columnSize

      i += 1
    }

    // Sizes are summed with no per-row overhead added.
    return totalSize
  }
}
