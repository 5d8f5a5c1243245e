/*
 * Pairs an integer id with a display name. toString returns the name, so ArrayAdapter-based lists
 * show the name.
 */
package com.lanterex.commerce.Class;

public class Kart {
    private int ID;
    private String strProdName;

    /**
     * Leaves the id at 0 and the name at null, so toString returns null.
     */
    public Kart() {
    }

    public Kart(int id, String name) {
        this.ID = id;
        this.strProdName = name;

    }

    public int getID() {
        return ID;
    }

    public String getNAME() {
        return strProdName;
    }

    @Override
    public String toString() {
        return this.strProdName;
    }
}
