/*
 * Plain data holder for one document description; fields start at 0, empty text, true or 0.0, and
 * the constructor overwrites all six, null included.
 */
package app.data;

public class DocumentInfo2 {

    public Integer number = 0;
    public String title = "";
    public String docCode = "";
    public Boolean enabled = true;
    public Double rate = 0.0;
    public String note = "";

    public DocumentInfo2(Integer number, String title,  String docCode, Boolean enabled, Double rate, String note) {
        this.number = number;
        this.title = title;
        this.docCode = docCode;
        this.enabled = enabled;
        this.rate = rate;
        this.note = note;
    }

}
