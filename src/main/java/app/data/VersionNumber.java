package app.data;

import app.common.PrintHelper;

public class VersionNumber {
    public Integer day;
    public Integer month;
    public Integer year;

    public VersionNumber() {}

    @Override
    public String toString() {
        return PrintHelper.padLeft(String.valueOf(this.day), 2, '0') + "." + PrintHelper.padLeft(String.valueOf(this.month), 2, '0') + "." + PrintHelper.padLeft(String.valueOf(this.year), 2, '0');
    }
}
