/*
 * Two page size choices, a4 and a3.
 */
package com.lanterex.commerce.Class;

public enum SayfaYapisi {
    a4,
    a3
}
