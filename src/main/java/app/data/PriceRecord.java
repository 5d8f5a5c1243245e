/*
 * Plain data holder for a named price with a one-character code and a discount, all set by the
 * constructor.
 */
package app.data;

public class PriceRecord {

    public String name = "";
    public Double price = 0.0;
    public char code = 0;
    public Double discount = 0.0;

    public PriceRecord(String pName, Double pPrice, char pCode, Double pDiscount) {
        name = pName;
        price = pPrice;
        code = pCode;
        discount = pDiscount;
    }
}
