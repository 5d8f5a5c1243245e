/*
 * Contract for a binary expression operator: its symbol, precedence, associativity and boolean
 * flag, plus lazy evaluation of two EvalEx LazyNumber operands.
 */
package com.lanterex.commerce.Class.evalex;

import com.udojava.evalex.Expression;

public interface LazyOperator {
    String getOper();

    int getPrecedence();

    boolean isLeftAssoc();

    boolean isBooleanOperator();

    Expression.LazyNumber eval(Expression.LazyNumber v1, Expression.LazyNumber v2);
}
