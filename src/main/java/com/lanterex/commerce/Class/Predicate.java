/*
 * A single test on a value of type T that returns true on a match.
 */
package com.lanterex.commerce.Class;

public interface Predicate<T> { boolean apply(T type); }
