/*
 * Holds a weight with its unit; the constructor's first argument, tag, is stored as label.
 */
package app.data;

public class TaggedValue {
    public float weight;
    public String unit;
    public String label;

    public TaggedValue(String tag, float weight, String unit) {
        this.weight = weight;
        this.unit = unit;
        this.label = tag;
    }
}
