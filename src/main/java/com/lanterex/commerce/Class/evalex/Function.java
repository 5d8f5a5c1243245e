/*
 * An EvalEx LazyFunction that also evaluates eagerly over a list of BigDecimal arguments.
 */
package com.lanterex.commerce.Class.evalex;

import com.udojava.evalex.LazyFunction;

import java.math.BigDecimal;
import java.util.List;

public interface Function extends LazyFunction {
    BigDecimal eval(List<BigDecimal> parameters);
}
