/*
 * Stateless helpers: environment-variable expansion that fails on unresolved placeholders, SHA-256
 * hashing of text, Base64 encoding of bytes, UTF-8 file writing and quiet file deletion. The hash
 * bytes from calculateSha256Hash can be turned into text with encodeWithBase64.
 */
package com.raltato.spark.driver.infrastructure

import java.io.{BufferedWriter, File, FileOutputStream, OutputStreamWriter}
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.TreeMap
import java.util.regex.Pattern

import com.google.common.io.BaseEncoding
import org.apache.commons.io.FileUtils
import org.apache.commons.lang3.text.StrSubstitutor

import scala.collection.JavaConverters._

object Utils {

  /**
   * Reads the system property on every call.
   */
  def newLine: String = System.getProperty("line.separator")
  
  def expandEnvVars(text: String): String = {
    if(text == null)
      return null

    // The case-insensitive ordering lets ${path} resolve the variable PATH.
    val environment = new TreeMap[String, String](String.CASE_INSENSITIVE_ORDER)
    environment.putAll(System.getenv)

    val res = StrSubstitutor.replace(text, environment)
    // A placeholder left after substitution refers to an undefined variable
    val expr = Pattern.compile("\\$\\{([A-Za-z0-9]+)\\}")
    val matcher = expr.matcher(res)

    // Only letters and digits are matched inside the braces, so an unresolved ${MY_VAR} is
    // returned unchanged instead of raising.
    if (matcher.find) {
      // The message lists variable names sorted, never their values.
      throw new IllegalArgumentException(s"String '$text' was not successfully expanded, available variables: \r\n${environment.asScala.toSeq.sortBy(_._1).map(_._1).mkString("\r\n")}")
    }

    res
  }

  def calculateSha256Hash(content: String): Array[Byte] = {
    // Null or empty input yields an empty array, not the hash of an empty string.
    if(content == null || content.isEmpty) {
      return Array[Byte]()
    }

    val digest = MessageDigest.getInstance("SHA-256")

    digest.digest(content.getBytes(StandardCharsets.UTF_8))
  }

  def encodeWithBase64(content: Array[Byte]) : String = {
    BaseEncoding.base64().encode(content)
  }

  def writeFile(filePath: String, content: String) = {
    val file = new File(filePath)
    var writer : java.io.Writer = null

    try {
      // Passing false to FileOutputStream truncates an existing file instead of appending.
      writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false), "utf-8"))
      writer.write(content)
    }
    finally {
      // The writer stays null if opening the stream threw, so close is skipped.
      if (writer != null)
        writer.close()
    }
  }

  def removeFileSafe(filePath: String) = {
    // Returns false instead of throwing when deletion fails or the file is absent.
    FileUtils.deleteQuietly(new File(filePath))
  }
}
