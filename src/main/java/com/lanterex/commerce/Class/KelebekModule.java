/*
 * Records one packet's serial number and packet number together with a master id. The constructor
 * sets all three through the setters, and each value can be changed later through them.
 */
package com.lanterex.commerce.Class;

public class KelebekModule {
    private Integer MasterId;
    private String SerialNumber;
    private Integer PacketNumber;

    /**
     * Values are stored exactly as given, including nulls, because the setters do no checks.
     */
    public KelebekModule( Integer _MasterId , String _SerialNumber , Integer _PacketNumber) {
        setMasterId(_MasterId);
        setSerialNumber(_SerialNumber);
        setPacketNumber(_PacketNumber);
    }

    public Integer getPacketNumber() {
        return PacketNumber;
    }

    public String getSerialNumber() {
        return SerialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        SerialNumber = serialNumber;
    }

    public void setPacketNumber(Integer packetNumber) {
        PacketNumber = packetNumber;
    }

    public Integer getMasterId() {
        return MasterId;
    }

    public void setMasterId(Integer masterId) {
        MasterId = masterId;
    }
}
