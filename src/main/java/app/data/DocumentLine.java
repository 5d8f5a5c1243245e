/*
 * Plain data holder for one document line, with a per-line list of LinePart entries and a helper
 * that gives the remaining quantity.
 */
package app.data;

import java.util.ArrayList;

public class DocumentLine {

    public Integer lineId = 0;
    public Integer rowNo = 0;
    public String description = "";
    public String unit = "";
    public Integer quantity = 0;
    public Integer delivered = 0;
    public Double unitPrice = 0.0;
    public Double netPrice = 0.0;
    public Double vatAmount = 0.0;
    public Integer startQty = 0;
    public Integer endQty = 0;
    public Integer lineType = 0;

    /**
     * Created empty by the constructor, so callers can add parts without a null check.
     */
    public ArrayList<LinePart> parts;

    public DocumentLine(Integer lineId, Integer rowNo,  String description, String unit, Integer quantity, Integer delivered,  Double unitPrice, Double netPrice, Double vatAmount, Integer startQty, Integer endQty, Integer lineType) {
        this.lineId = lineId;
        this.rowNo = rowNo;
        this.description = description;
        this.unit = unit;
        this.quantity = quantity;
        this.delivered = delivered;
        this.unitPrice = unitPrice;
        this.netPrice = netPrice;
        this.vatAmount = vatAmount;
        this.startQty = startQty;
        this.endQty = endQty;
        this.lineType = lineType;

        this.parts = new ArrayList<>();
    }

    /**
     * Returns endQty minus startQty, so a start of 3 and an end of 10 give 7; a null endQty gives
     * 0.
     */
    public Integer getRemaining(){
        if(endQty!=null){
            return endQty - startQty;
        }
        return 0;
    }
}
