/*
 * Holds a code, a description, two Double values and a detail string as public fields, all
 * assigned by the constructor in that order.
 */
package com.lanterex.commerce.Class;

public class KontrolluMalGirCik {

   public String Kodu;
   public String Aciklama;
   public Double GirMiktar;
   public Double SipMiktar;
   public String Detay;

   public KontrolluMalGirCik(String _Kodu,String _Aciklama,Double _GirMiktar,Double _SipMiktar,String _Detay)
    {
        Kodu = _Kodu;
        Aciklama = _Aciklama;
        GirMiktar = _GirMiktar;
        SipMiktar = _SipMiktar;
        Detay = _Detay;
    }
}
