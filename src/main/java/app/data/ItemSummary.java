/*
 * Plain data holder for an item's code, name, price, rate and unit; the constructor sets all five,
 * null included.
 */
package app.data;

public class ItemSummary {

    public String code  = "";
    public String name  = "";
    public Double price  = 0.0;
    public Double rate = 0.0;
    public String unit = "";

    public ItemSummary(String code, String name, Double price, Double rate, String unit) {
        this.code = code;
        this.name = name;
        this.price = price;
        this.rate = rate;
        this.unit = unit;
    }

}
