/*
 * Splits dotted names into database and table parts with backticks removed, through an implicit
 * String conversion; the class adds a case-insensitive array lookup.
 */
package com.raltato.spark.driver.infrastructure

class StringExtensions {
  def containsCaseInsensitive(s: String, l: Array[String]): Boolean = {
    // The return inside the lambda leaves the whole method at the first match.
    l.foreach(ls => if (ls.equalsIgnoreCase(s)) return true)
    false
  }
}

object StringExtensions {

  implicit def tableAwareString(name: String): TableAwareString = new TableAwareString(name)

  class TableAwareString(name: String) {
    def getDbName: String = {
      val fullName: String = name
      if (fullName.isEmpty) return ""

      val parts = fullName.split('.')
      // For "`sales`.orders" the db is "sales" and the table "orders"; a bare "orders" has db ""
      // and table "orders". Parts after the second are ignored.
      if (parts.length == 1)
        ""
      else
        parts(0).stripPrefix("`").stripSuffix("`")
    }

    def getTableName: String = {
      val fullName: String = name
      if (fullName.isEmpty) return ""

      val parts = fullName.split('.')
      if (parts.length == 1)
        parts(0).stripPrefix("`").stripSuffix("`")
      else
        parts(1).stripPrefix("`").stripSuffix("`")
    }
  }

}
