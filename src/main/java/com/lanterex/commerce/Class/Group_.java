/*
 * Holds a group label plus a final list of child strings that starts empty.
 */
package com.lanterex.commerce.Class;

import java.util.ArrayList;
import java.util.List;

/**
 * Group information.
 */
public class Group_{
    public String string;
    public final List<String> children = new ArrayList<>();

    public Group_(String string) {
        this.string = string;
    }
};
