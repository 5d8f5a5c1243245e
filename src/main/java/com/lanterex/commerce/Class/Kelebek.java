/*
 * Describes one item line: its references, code, name, unit and tax values, an amount and a packet
 * count, plus a list of KelebekModule packets added after construction. The constructor passes
 * every argument through its setter and starts the packet list empty. addPacket appends to that
 * list, and getPackets hands out the live list itself. getFark reports the difference between the
 * packet count and the amount.
 */
package com.lanterex.commerce.Class;

import java.util.ArrayList;

public class Kelebek {
    private Integer ItemRef;
    private Integer Variantref;
    private Integer Id;
    private String itemCode;
    private String itemName;
    private Integer unitsetf;
    private Integer unitlineref;
    private Double sellvat;
    private Double uinfo1;
    private Double uinfo2;
    /**
     * Both counts are Integer objects, so either one may be null; getFark depends on which of them
     * is null.
     */
    private Integer Amount;
    private Integer PacketCount;
    private ArrayList<KelebekModule> KelebekModules ;

    public Kelebek(Integer _Id , Integer _ItemRef , String _itemCode , String _itemName ,
                   Integer _unitsetf , Integer _unitlineref , Double _sellvat ,
                   Double _uinfo1 , Double _uinfo2 , Integer _Amount , Integer _PacketCount,
                   Integer _Variantref)
    {

        // Kelebeklere Ait Cekme İşlemleri
            setId(_Id);
            setItemRef(_ItemRef);
            setItemCode(_itemCode);
            setItemName(_itemName);
            setUnitsetf(_unitsetf);
            setUnitlineref(_unitlineref);
            setSellvat(_sellvat);
            setUinfo1(_uinfo1);
            setUinfo2(_uinfo2);
            setAmount(_Amount);
            setPacketCount(_PacketCount);
            setVariantref(_Variantref);
            // The list is created after the setters run; addPacket and getPackets rely on it being
            // non-null.
            KelebekModules = new ArrayList<KelebekModule>();
    }
    public void addPacket(KelebekModule KelebekModule)
    {
        // There is no duplicate check, so adding the same module twice stores it twice.
        KelebekModules.add(KelebekModule);
    }

    public ArrayList<KelebekModule> getPackets(){
        // Returns the internal list rather than a copy, so changes made by callers show up in this
        // object.
        return KelebekModules;
    }

    /**
     * Returns PacketCount minus Amount, or 0 when PacketCount is null. For example, 5 packets with
     * amount 3 give 2, and 3 packets with amount 5 give -2. A null Amount with a non-null
     * PacketCount throws a NullPointerException when it is unboxed.
     */
    public Integer getFark(){
        Integer iReturn = 0;
        if(PacketCount != null)
            iReturn = PacketCount - Amount;
        return iReturn;
    }

    public Integer getItemRef() {
        return ItemRef;
    }

    public void setItemRef(Integer itemRef) {
        ItemRef = itemRef;
    }

    public Integer getId() {
        return Id;
    }

    public void setId(Integer id) {
        Id = id;
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public Integer getUnitsetf() {
        return unitsetf;
    }

    public void setUnitsetf(Integer unitsetf) {
        this.unitsetf = unitsetf;
    }

    public Integer getUnitlineref() {
        return unitlineref;
    }

    public void setUnitlineref(Integer unitlineref) {
        this.unitlineref = unitlineref;
    }

    public Double getSellvat() {
        return sellvat;
    }

    public void setSellvat(Double sellvat) {
        this.sellvat = sellvat;
    }

    public Double getUinfo1() {
        return uinfo1;
    }

    public void setUinfo1(Double uinfo1) {
        this.uinfo1 = uinfo1;
    }

    public Double getUinfo2() {
        return uinfo2;
    }

    public void setUinfo2(Double uinfo2) {
        this.uinfo2 = uinfo2;
    }

    public Integer getAmount() {
        return Amount;
    }

    public void setAmount(Integer amount) {
        Amount = amount;
    }

    public Integer getPacketCount() {
        return PacketCount;
    }

    public void setPacketCount(Integer packetCount) {
        PacketCount = packetCount;
    }

    public Integer getVariantref() {
        return Variantref;
    }

    public void setVariantref(Integer variantref) {
        Variantref = variantref;
    }
}
