/*
 * A plain holder for a reference number, code, definition and first address line, all filled by
 * the constructor.
 */
package com.lanterex.commerce.Class;

public class ClcardInfo {

    public Integer   logicalref;
    public String Code;
    public String Definition_;
    public String Addr1;

    /**
     * The arguments come in the order reference, definition, address, code, which differs from the
     * field order, so callers must match it.
     */
    public ClcardInfo(Integer _logicalref, String _Definition_, String _Addr1, String _Code){
        logicalref = _logicalref;
        Code = _Code;
        Definition_ = _Definition_;
        Addr1 = _Addr1;
    }
}
