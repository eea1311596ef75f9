/*
 * Gives the rows of a DataFrame as a Java iterator via toLocalIterator.
 */
package com.raltato.spark.driver.sqlexecutor

import java.util

import org.apache.spark.sql.{DataFrame, Row}

trait QueryExecutionServiceBase {
  def getRowIteratorForFrame(dataFrame: DataFrame): util.Iterator[Row] = dataFrame.toLocalIterator()
}
