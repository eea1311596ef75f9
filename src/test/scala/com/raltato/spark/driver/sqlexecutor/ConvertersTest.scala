package com.raltato.spark.driver.sqlexecutor

import java.math.BigDecimal

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ConvertersTest {
  private def layout(value: String): Seq[Int] =
    Converters.bigDecimalToDecimalByteArray(new BigDecimal(value)).map(_ & 0xff).toSeq

  private def magnitude(bytes: Seq[Int]): BigInt = bytes.drop(4).reverse.foldLeft(BigInt(0))((acc, b) => acc * 256 + b)

  @Test
  def decimalsArePrecisionScaleSignAndALittleEndianMagnitude(): Unit = {
    assertEquals(Seq(5, 3, 0, 1, 0x39, 0x30) ++ Seq.fill(10)(0), layout("12.345"))
    assertEquals(Seq(2, 1, 0, 0, 15) ++ Seq.fill(11)(0), layout("-1.5"))
    assertEquals(1, layout("0")(3))
    // A negative scale is folded into the magnitude: 1.2E+3 travels as 1200 with scale 0.
    val scaledUp = layout("1.2E+3")
    assertEquals((0, BigInt(1200)), (scaledUp(1), magnitude(scaledUp)))
  }

  @Test
  def moreThan28DigitsAreRoundedHalfEvenAndTooManyIntegerDigitsRefused(): Unit = {
    val rounded = layout("12345.1234567890123456789012350")
    assertEquals((28, 23), (rounded(0), rounded(1)))
    assertEquals(BigInt("1234512345678901234567890124"), magnitude(rounded))

    val tooBig = assertThrows(classOf[UnsupportedOperationException],
      () => Converters.bigDecimalToDecimalByteArray(new BigDecimal("12345678901234567890123456789")))
    assertEquals("Decimal value too big", tooBig.getMessage)
  }
}
