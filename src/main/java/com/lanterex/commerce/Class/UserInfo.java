/*
 * Mutable user fields with defaults of zero and empty strings; Numberofpennies starts at 2.
 */
package com.lanterex.commerce.Class;

public class UserInfo {
    public int Id = 0;
    public  String Code = "";
    public  int userId = 0;
    public String CyphCode = "";
    public int Position = 0;
    public byte Numberofpennies = 2;
}
