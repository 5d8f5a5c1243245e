/*
 * Plain holder for a document's code, title, count, active flag and note, all set in one
 * constructor call and open to direct change.
 */
package app.data;

public class DocumentInfo {
    public String code;
    public String title;
    public Integer count;
    public boolean active;
    public String note;

    public DocumentInfo(String code, String title, Integer count, boolean active, String note) {
        this.code = code;
        this.title = title;
        this.count = count;
        this.active = active;
        this.note = note;
    }
}
