/*
 * Carries one selectable entry with its reference, name, code, checked flag and amount as public
 * fields; name3 can be read only through its getter.
 */
package com.lanterex.commerce.Class;

public class ItemsInfo {
    public Integer logicalref;
    public String name;
    public String code;
    public Boolean chBox;
    /**
     * The constructor always overwrites this 0.0 default, and it stores null if amount is null.
     */
    public Double Amount =0.0;
    private String name3;

    public  ItemsInfo(Integer _logicalref, String _name, String _code, Boolean isCheck,
                      Double amount, String _name3)
    {
        logicalref = _logicalref;
        name = _name;
        code = _code;
        chBox = isCheck;
        Amount = amount;
        name3 = _name3;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getName3() { return name3; }
}
