/*
 * Two page orientation choices for printing: vertical or horizontal.
 */
package com.lanterex.commerce.Class;

public enum  PrintOrientation {
    Vertical,
    Horizontal
}
