/*
 * Holds a name, two Double values and a single-character type, all set by the constructor and
 * writable as public fields.
 */
package com.lanterex.commerce.Class;

public class Indirim {
    public String adi ;
    public Double discper;
    public char type;
    public Double netdiscamnt;

    public Indirim(String Adi,Double Dicper,char Type,Double Netdiscamnt)
    {
        adi=Adi;
        discper=Dicper;
        type=Type;
        netdiscamnt=Netdiscamnt;
    }
}
