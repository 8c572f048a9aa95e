package com.company.transport.util

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Exact decimal arithmetic for money and distances: the operands are read as decimals (empty text
 * counts as 0) and the result is rounded half up to scale places, e.g. multiply("12.5", "40", 2)
 * gives "500.00" and divide("2000", "8", 2) gives "250.00".
 */
object DoubleUtils {

    private fun decimal(value: String): BigDecimal = if (value.isBlank()) BigDecimal.ZERO else BigDecimal(value.trim())

    fun multiply(v1: String, v2: String, scale: Int): String =
        decimal(v1).multiply(decimal(v2)).setScale(scale, RoundingMode.HALF_UP).toPlainString()

    /** A zero divisor gives 0 at the scale. */
    fun divide(v1: String, v2: String, scale: Int): String {
        val divisor = decimal(v2)
        if (divisor.signum() == 0) {
            return BigDecimal.ZERO.setScale(scale).toPlainString()
        }
        return decimal(v1).divide(divisor, scale, RoundingMode.HALF_UP).toPlainString()
    }

    fun divide(v1: Double, v2: Double, scale: Int): String = divide(v1.toString(), v2.toString(), scale)
}
