/*
 * Checks the byte layout Converters uses for decimals, its 28-digit limit and rounding, and that
 * timestamp conversion gives the same result from several threads at once.
 */
package com.raltato.spark.driver.sqlexecutor

import java.math.BigDecimal
import java.sql.Timestamp
import java.util.concurrent.{Callable, Executors, TimeUnit}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ConvertersTest {
  private def layout(value: String): Seq[Int] =
    // Bytes as unsigned values, for easy comparison.
    Converters.bigDecimalToDecimalByteArray(new BigDecimal(value)).map(_ & 0xff).toSeq

  /**
   * Skips the four header bytes and reads the rest as a little-endian unsigned number.
   */
  private def magnitude(bytes: Seq[Int]): BigInt = bytes.drop(4).reverse.foldLeft(BigInt(0))((acc, b) => acc * 256 + b)

  @Test
  def decimalsArePrecisionScaleSignAndALittleEndianMagnitude(): Unit = {
    // 12345 is 0x3039, stored low byte first; 4 header bytes plus 12 magnitude bytes make 16. The
    // fourth byte is 1 here and for zero, 0 for -1.5.
    assertEquals(Seq(5, 3, 0, 1, 0x39, 0x30) ++ Seq.fill(10)(0), layout("12.345"))
    assertEquals(Seq(2, 1, 0, 0, 15) ++ Seq.fill(11)(0), layout("-1.5"))
    assertEquals(1, layout("0")(3))
    // A negative scale is folded into the magnitude: 1.2E+3 travels as 1200 with scale 0.
    val scaledUp = layout("1.2E+3")
    assertEquals((0, BigInt(1200)), (scaledUp(1), magnitude(scaledUp)))
  }

  @Test
  def moreThan28DigitsAreRoundedHalfEvenAndTooManyIntegerDigitsRefused(): Unit = {
    // 5 integer and 25 fraction digits, 30 in all; keeping 28 leaves scale 23, and the dropped 50
    // is an exact half, so the odd last digit 3 rounds to 4.
    val rounded = layout("12345.1234567890123456789012350")
    assertEquals((28, 23), (rounded(0), rounded(1)))
    assertEquals(BigInt("1234512345678901234567890124"), magnitude(rounded))

    val tooBig = assertThrows(classOf[UnsupportedOperationException],
      () => Converters.bigDecimalToDecimalByteArray(new BigDecimal("12345678901234567890123456789")))
    assertEquals("Decimal value too big", tooBig.getMessage)
  }

  @Test
  def timestampsConvertAlikeOnSeveralThreads(): Unit = {
    // Four timestamps one day plus 123 ms apart.
    val times = (0 until 4).map(i => new Timestamp(1000000000000L + i * 86400123L))
    val expected = times.map(t => Converters.dateToLong(t))
    val pool = Executors.newFixedThreadPool(times.size)
    try {
      // Each thread converts its own timestamp 20000 times; any differing result would leave more
      // than one value in the set.
      val results = times.map(t => pool.submit(new Callable[Set[Long]] {
        override def call(): Set[Long] = (1 to 20000).map(_ => Converters.dateToLong(t)).toSet
      }))
      assertEquals(expected.map(Set(_)), results.map(_.get(60, TimeUnit.SECONDS)))
    } finally pool.shutdown()
  }
}
