/*
 * Plain data holder for one part of a document line: an ordinal, a label and a count.
 */
package app.data;

public class LinePart {

    public Integer ordinal = 0;
    public String label = "";
    public Integer count = 0;

    public LinePart(Integer ordinal, String label, Integer count) {
        this.ordinal = ordinal;
        this.label = label;
        this.count = count;
    }
}
