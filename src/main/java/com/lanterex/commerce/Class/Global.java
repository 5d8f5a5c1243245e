/*
 * Collects app-wide enums and small lookup lists: document kinds, date formats, table names tagged
 * with integers, approval states and program kinds. reportName and orderStatus build Kart lists of
 * id and label pairs, and getPenny returns a fixed 2. Each instance also carries its own online
 * flag, which is false until setOnline is called; unlike everything else here, this flag is not
 * static.
 */
package com.lanterex.commerce.Class;

import java.util.ArrayList;
import java.util.List;

public class Global {

	public static enum docType {
        Order,
        other
    }
    public static enum dateFormat {
        def,
        tr,
        en
    }
    public static enum cekSenet {
        cek,
        senet
    }
    public static enum dateView {
        lng,
        shrt
    }
    public static enum sec {
        Kasa,
        isyeri,
        ambar,
        krediKart,
        Dept,
        Period,
        OdemePlan,
        Doviz
    }
    /**
     * Each table name carries an integer from 0 to 5 that many names share, and getValue returns
     * it; for example, CLCARD gives 2 and ORFICHE gives 0.
     */
    public static enum TableNames{
        ITEMS(1),
        VARIANT(1),
        PRCLIST(1),
        UNITBARCODE(1),
        ITMUNITA(1),
        INVDEF(1),
        CRDACREF(1),
        BANKACC(1),
        KSCARD(1),
        SHIPINFO(1),
        CLCARD(2),
        PAYPLANS(3),
        PAYLINES(3),
        UNITSETF(3),
        UNITSETL(3),
        ROUTE(3),
        ROUTETRS(3),
        SPECODES(3),
        ACCCODES(3),
        SLSCLREL(3),
        DECARDS(3),
        CAMPAIGN(3),
        CMPGNLINE(3),
        LG_SLSMAN(4),
        L_CURRENCYLIST(4),
        L_DAILYEXCHANGES(4),
        L_CAPIFIRM(4),
        L_CAPIPERIOD(4),
        L_CAPIDRIGHT(4),
        L_CAPIWHOUSE(4),
        L_CAPIDIV(4),
        L_CAPIDEPT(4),
        L_CAPIUSER(4),
        L_TRADGRP(4),
        GNTOTCL(5),
        GNTOTST(5),
        CLTOTFIL(5),
        CLRNUMS(5),
        ORFICHE(0),
        ORFLINE(0),
        KSLINES(0),
        CLFLINE(0),
        PAYTRANS(0),
        CLFICHE(0),
        CSROLL(0),
        CSCARD(0),
        CSTRANS(0),
        INVOICE(0),
        STLINE(0),
        STFICHE(0),
        SERILOTN(0),
        SLTRANS(0),
        BSVISIT(0),
        BSVISITLINE(0);


        private int value;

        TableNames(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
    public static enum varType{
        Integer,
        Short,
        Double,
        String
    }
    /**
     * Unlike TableNames, each constant here has its own value, 0 to 5 in declaration order, so
     * fromInt can map a number back to exactly one constant.
     */
    public static enum eTableName {
        ORFICHE(0),
        KSLINES(1),
        CLFICHE(2),
        CSROLL(3),
        INVOICE(4),
        STFICHE(5);

        private int _value;
        eTableName(int Value) {
            this._value = Value;
        }

        public int getValue() {
            return _value;
        }
        /**
         * Scans the constants in order and returns the first whose value equals i; any number
         * outside 0 to 5, such as 6, yields null, so callers must check.
         */
        public static eTableName fromInt(int i) {
            for (eTableName _docType : eTableName.values()) {
                if (_docType.getValue() == i) {
                    return _docType;
                }
            }
            return null;
        }
    }


    /**
     * Each approval state maps to a fixed code through getOnay: 0, 1 or 2 in declaration order.
     */
    public static enum OnayDurum{
        Onaylandı(0),
        Bekliyor(1),
        Rededildi(2);
        private int durum;
        OnayDurum(int Depo){
            this.durum=Depo;
        }
        public int getOnay(){
            return durum;
        }

    }
    /**
     * GO maps to 1 and TIGER maps to 2 through getValue.
     */
    public static enum eLogoProgram{
        GO(1),
        TIGER(2);
        private int value;
        eLogoProgram(int Value){
            this.value=Value;
        }
        public int getValue(){
            return value;
        }

    }

    /**
     * A new list is built on each call, so callers may change it freely. The ids 0 to 5 equal the
     * eTableName values in the same order; for example, id 4 lines up with INVOICE.
     */
    public static List<Kart> reportName(){
        List<Kart> knames = new ArrayList<>();

        knames.add(new Kart(0, "Siparişler"));
        knames.add(new Kart(1, "Kasa İşlemleri"));
        knames.add(new Kart(2, "Cari Fişleri"));
        knames.add(new Kart(3, "Çek/Senet Bordroları "));
        knames.add(new Kart(4, "Faturalar"));
        knames.add(new Kart(5, "İrsaliyeler/Talep/Sayım"));

        return knames;
    }

    /**
     * The list starts with id -1, followed by ids 1 to 3, and a new list is built on every call.
     */
    public static List<Kart> orderStatus(){
        List<Kart> knames = new ArrayList<>();

        knames.add(new Kart(-1, "Tümü"));
        knames.add(new Kart(1, "Bekleyen Sip."));
        knames.add(new Kart(2, "Sevkedilmiş Sip."));
        knames.add(new Kart(3, "Çek/Senet Bordroları "));

        return knames;
    }

    /**
     * Returns the constant 2 on every call, whatever the settings.
     */
    public static int getPenny(){
        return 2;

    }

    /**
     * This is an instance field, not a static one, so each Global object keeps its own flag,
     * starting at false.
     */
    private boolean online_ = false;
    public  boolean getOnline(){
        return online_;
    }
    public void setOnline(boolean Durum){
        online_ = Durum;
    }
}
