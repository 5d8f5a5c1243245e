/*
 * Maps a numeric code to a fixed set of byte-sized layout values: a format, a column and row
 * count, an offset and two flags. The constructor holds all the logic, and callers read the public
 * fields afterwards. A code that is not listed leaves every field at zero, including code itself.
 */
package app.data;

public class FieldLayout
{
    public byte format = 0;
    public byte code = 0;
    public byte columns = 0;
    public byte rows = 0;
    public byte offset = 0;
    public byte flag = 0;
    public byte extraFlag = 0;

    /**
     * Codes 1 to 3 and 6 to 8 set offset to 30 plus the code, so 7 gives 37. The other cases leave
     * offset and both flags at zero.
     */
    public FieldLayout(int code)
    {
        // Each case writes the code back into a byte field. Every listed code is below 128, so the
        // narrowing keeps its value.
        switch (code)
        {
            case 1:
                this.format = 1;
                this.code = 1;
                this.columns = 1;
                this.rows = 1;
                this.offset = 31;
                this.flag = 1;
                break;
            case 2:
                this.format = 2;
                this.code = 2;
                this.columns = 1;
                this.rows = 1;
                this.offset = 32;
                this.flag = 1;
                this.extraFlag = 1;
                break;
            case 3:
                this.format = 2;
                this.code = 3;
                this.columns = 1;
                this.rows = 1;
                this.offset = 33;
                this.flag = 1;
                this.extraFlag = 1;
                break;
            // Code 6 is the only case that combines a 3 by 4 grid with extraFlag set and flag
            // cleared.
            case 6:
                this.format = 1;
                this.code = 6;
                this.columns = 3;
                this.rows = 4;
                this.offset = 36;
                this.flag = 0;
                this.extraFlag = 1;
                break;
            case 7:
                this.format = 2;
                this.code = 7;
                this.columns = 3;
                this.rows = 4;
                this.offset = 37;
                this.flag = 0;
                break;
            case 8:
                this.format = 2;
                this.code = 8;
                this.columns = 3;
                this.rows = 4;
                this.offset = 38;
                this.flag = 0;
                break;
            // Format 3 cases set only format, code and grid size: 3 by 4 for 11, 12 and 51, 2 by 3
            // for 25, and 1 by 1 for 13, 14 and 50.
            case 11:
                this.format = 3;
                this.code = 11;
                this.columns = 3;
                this.rows = 4;
                break;
            case 12:
                this.format = 3;
                this.code = 12;
                this.columns = 3;
                this.rows = 4;
                break;
            case 13:
                this.format = 3;
                this.code = 13;
                this.columns = 1;
                this.rows = 1;
                break;
            case 14:
                this.format = 3;
                this.code = 14;
                this.columns = 1;
                this.rows = 1;
                break;
            case 25:
                this.format = 3;
                this.code = 25;
                this.columns = 2;
                this.rows = 3;
                break;
            case 26:
                this.format = 1;
                this.code = 26;
                this.columns = 1;
                this.rows = 1;
                break;
            case 50:
                this.format = 3;
                this.code = 50;
                this.columns = 1;
                this.rows = 1;
                break;
            case 51:
                this.format = 3;
                this.code = 51;
                this.columns = 3;
                this.rows = 4;
                break;
            // Codes 61, 62 and 64 assign zeros that equal the field defaults, so they differ from
            // an unknown code only in the stored code.
            case 61:
                this.format = 0;
                this.code = 61;
                this.columns = 0;
                this.rows = 0;
                break;
            case 62:
                this.format = 0;
                this.code = 62;
                this.columns = 0;
                this.rows = 0;
                break;
            case 64:
                this.format = 0;
                this.code = 64;
                this.columns = 0;
                this.rows = 0;
                break;
            // An unrecognised code, including 0 or a negative value, leaves the object all zeros.
            default:
                break;
        }
    }
}
