/*
 * Holds one price-list entry: references, currency, priority, order number, VAT flag, client
 * filter codes and the price. The constructor fills only these fields.
 */
package com.lanterex.commerce.Class;

public class PrcList {
    public Integer LOGICALREF;
    public Integer PAYPLANREF;
    public Integer UOMREF;
    public Integer CURRENCY;
    public Short   PRIORITY;
    public Short   ORDERNR;
    public Short   INCVAT;
    public String  CLSPECODE;
    public String  CLCYPHCODE;
    public String  CLIENTCODE;
    public Double PRICE;

    /**
     * The flags and COUNT are never set by the constructor; they start at false and 0 and are left
     * for the code holding the object to change.
     */
    public Boolean ECLSPECODE = false;
    public Boolean ECLCYPHCODE = false;
    public Boolean ECLIENTCODE = false;
    public Boolean EPAYPLANREF = false;
    public Boolean EUOMREF = false;

    public Integer COUNT = 0;

    public PrcList(int LOGICALREF, Integer PAYPLANREF, Integer UOMREF, Integer CURRENCY, Short PRIORITY,
                   Short ORDERNR, Short INCVAT, String CLSPECODE, String CLCYPHCODE, String CLIENTCODE, Double PRICE) {
        this.LOGICALREF = LOGICALREF;
        this.PAYPLANREF = PAYPLANREF;
        this.UOMREF = UOMREF;
        this.CURRENCY = CURRENCY;
        this.PRIORITY = PRIORITY;
        this.ORDERNR = ORDERNR;
        this.INCVAT = INCVAT;
        this.CLSPECODE = CLSPECODE;
        this.CLCYPHCODE = CLCYPHCODE;
        this.CLIENTCODE = CLIENTCODE;
        this.PRICE = PRICE;
    }
}
