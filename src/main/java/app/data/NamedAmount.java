/*
 * Pairs a name with an amount; the constructor overwrites both default values.
 */
package app.data;

public class NamedAmount {

    public String name = "";
    public Double amount = 0d;

    public NamedAmount(String name, Double amount){
        this.name = name;
        this.amount = amount;
    }
}
