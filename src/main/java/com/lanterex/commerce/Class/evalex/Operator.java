/*
 * Adds eager evaluation of two BigDecimal operands to LazyOperator.
 */
package com.lanterex.commerce.Class.evalex;

import java.math.BigDecimal;

public interface Operator extends LazyOperator {
    BigDecimal eval(BigDecimal v1, BigDecimal v2);
}
