package com.raltato.spark.driver.sqlexecutor

import java.math.{BigDecimal, BigInteger}
import java.sql.{Date, Timestamp}
import java.util._

object Converters {

  def dateToLong(date: Date) = getDateInTimeZone(date.getTime)
  def dateToLong(date: Timestamp) = getDateInTimeZone(date.getTime)

  /**
   * Reads the wall-clock fields in the default zone and rebuilds them as UTC; 10:00 local in UTC+2
   * (08:00 UTC) yields the millis of 10:00 UTC.
   */
  private def getDateInTimeZone(time: Long): Long = {

    // One calendar a call, so conversions on several threads never share it.
    val calendar: Calendar = new GregorianCalendar(TimeZone.getDefault)
    calendar.setTimeInMillis(time)
    val cal = Calendar.getInstance
    cal.setTimeZone(TimeZone.getTimeZone("UTC"))
    cal.set(Calendar.YEAR, calendar.get(Calendar.YEAR))
    cal.set(Calendar.MONTH, calendar.get(Calendar.MONTH))
    cal.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH))
    cal.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY))
    cal.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE))
    cal.set(Calendar.SECOND, calendar.get(Calendar.SECOND))
    cal.set(Calendar.MILLISECOND, calendar.get(Calendar.MILLISECOND))
    val utilDate = cal.getTime
    utilDate.getTime
  }

  def bigDecimalToDecimalByteArray(decimalArg: BigDecimal): Array[Byte] = {

    var decimal = decimalArg
    var precision = decimal.precision
    var scale = decimal.scale
    val integerScale = precision - scale

    // Precision is limited to 28 digits; values with more integer digits are rejected.
    if (integerScale > 28) {
      throw new UnsupportedOperationException("Decimal value too big")
    }
    if (precision > 28) {
      precision = 28
    }
    // Over 28 digits, fractional digits are rounded half-even; 30 digits with 5 integer digits
    // gives scale 23.
    if (scale + integerScale > precision) {
      scale = precision - integerScale
      decimal = rescaleDecimal(decimal, scale)
      precision = decimal.precision
    }
    var unscaledValue = decimal.unscaledValue.abs

    // If there's a negative scale, we need to multiply the unscaled value
    // to come up with an equivalent representation with positive scale.
    if (scale < 0) {
      // 1.2E+3 has unscaled 12, scale -2, which becomes 1200 with scale 0.
      unscaledValue = unscaledValue.multiply(BigInteger.valueOf(10).pow(-scale))
      precision -= scale
      scale = 0
    }
    val bytes = unscaledValue.toByteArray
    // Layout is precision, scale, reserved, sign, then 12 little-endian magnitude bytes; only the
    // low 12 bytes are copied.
    val decimalValue = new Array[Byte](1 + 1 + 2 + 12)
    decimalValue(0) = precision.toByte // precision

    decimalValue(1) = scale.toByte // scale

    decimalValue(2) = 0 // reserved high

    // Zero is written with sign 1, the same as positive values.
    decimalValue(3) = (if (decimal.signum < 0) 0
    else 1).toByte // sign

    val decimalSize = if (bytes.length > 12) 12
    else bytes.length
    var i = 0
    while (i < decimalSize) {
      decimalValue(i + 4) = bytes(bytes.length - i - 1) // The value is written little endian.

      i += 1
    }
    decimalValue
  }

  def rescaleDecimal(decimal: BigDecimal, scale: Int): BigDecimal = { // Shave the scale down to an allowable value.
    decimal.setScale(scale, BigDecimal.ROUND_HALF_EVEN)

  }
}
