/*
 * Row holder with an id, label, subtitle and description; the constructor's last argument, tag,
 * becomes label.
 */
package app.data;

public class RecordRow {
    public Integer id;
    public String label;
    public String subtitle;
    public String description;

    public RecordRow(Integer id, String subtitle, String description, String tag) {
        this.id = id;
        this.label = tag;
        this.subtitle = subtitle;
        this.description = description;
    }
}
