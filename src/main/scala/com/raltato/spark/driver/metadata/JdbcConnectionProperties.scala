/*
 * Abstract holder for JDBC connection settings: subclasses supply the URL, and the Properties
 * object starts empty until the setter replaces it.
 */
package com.raltato.spark.driver.metadata

import java.util.Properties

abstract class JdbcConnectionProperties {

  def getUrl: String

  def getConnectionProperties: Properties = connectionProperties

  def setConnectionProperties(connectionProperties: Properties): Unit = this.connectionProperties = connectionProperties

  private var connectionProperties = new Properties

}
