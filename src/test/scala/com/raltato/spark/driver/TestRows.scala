/*
 * Decodes a FlatBuffers row payload into Scala values so that tests can compare query results.
 * columns walks the Payload's columns and takes each column's row count from its isNull vector.
 * For each row whose null flag is clear, it calls value, which picks the typed array for the
 * column's dataType tag and reads that row.
 */
package com.raltato.spark.driver

import java.nio.ByteBuffer

import Raltato.Provider.Spark.BinaryRowsProtocol._

/**
 * Reads a FlatBuffers Payload back with the generated readers: per column its ColumnArray kind
 * and its values, None where the null flag is set.
 */
object TestRows {
  case class Column(kind: Byte, values: Seq[Option[Any]])

  def columns(rows: ByteBuffer): Seq[Column] = {
    // duplicate leaves the caller's buffer position and limit untouched while the payload is read.
    val payload = Payload.getRootAsPayload(rows.duplicate())
    (0 until payload.dataLength).map { c =>
      val column = payload.data(c)
      // Rows are counted from the null flags, so a column yields one entry per row, with None
      // where the flag is set.
      Column(column.dataType, (0 until column.isNullLength).map(r => if (column.isNull(r)) None else Some(value(column, r))))
    }
  }

  /**
   * A dataType tag with no case here fails with MatchError.
   */
  private def value(column: ColumnData, r: Int): Any = column.dataType match {
    case ColumnArray.BoolArray => column.data(new BoolArray).asInstanceOf[BoolArray].values(r)
    case ColumnArray.ByteArray => column.data(new ByteArray).asInstanceOf[ByteArray].values(r)
    case ColumnArray.ShortArray => column.data(new ShortArray).asInstanceOf[ShortArray].values(r)
    case ColumnArray.IntArray => column.data(new IntArray).asInstanceOf[IntArray].values(r)
    case ColumnArray.LongArray => column.data(new LongArray).asInstanceOf[LongArray].values(r)
    case ColumnArray.FloatArray => column.data(new FloatArray).asInstanceOf[FloatArray].values(r)
    case ColumnArray.DoubleArray => column.data(new DoubleArray).asInstanceOf[DoubleArray].values(r)
    case ColumnArray.StringArray => column.data(new StringArray).asInstanceOf[StringArray].values(r)
    case ColumnArray.BinaryArray =>
      val bytes = column.data(new BinaryArray).asInstanceOf[BinaryArray].values(r)
      (0 until bytes.bytesLength).map(i => bytes.bytes(i).toByte)
  }
}
