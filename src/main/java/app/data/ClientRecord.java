/*
 * Plain data holder for one client row; the six public fields start at 0 or empty text, and the
 * full constructor stores whatever it is given, null included.
 */
package app.data;

public class ClientRecord {

    public Integer id = 0;
    public Integer qty = 0;
    public Integer rate = 0;
    public Integer sign = 0;
    public String code = "";
    public String label ="";


    public ClientRecord(Integer id, Integer qty, Integer rate, Integer sign, String code,  String label) {
        this.id = id;
        this.qty = qty;
        this.rate = rate;
        this.sign = sign;
        this.code = code;
        this.label = label;
    }

    public ClientRecord() {
    }


}
