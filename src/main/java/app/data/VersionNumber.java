/*
 * Holds three version parts. toString passes each part to PrintHelper.padWith with width 2 and '0'
 * and joins them with dots; an unset part is padded from the text "null".
 */
package app.data;

import app.common.PrintHelper;

public class VersionNumber {
    public Integer major;
    public Integer minor;
    public Integer release;

    public VersionNumber() {}

    @Override
    public String toString() {
        return PrintHelper.padWith(String.valueOf(this.major), 2, '0') + "." + PrintHelper.padWith(String.valueOf(this.minor), 2, '0') + "." + PrintHelper.padWith(String.valueOf(this.release), 2, '0');
    }
}
