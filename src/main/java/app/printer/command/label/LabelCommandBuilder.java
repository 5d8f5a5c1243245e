package app.printer.command.label;

public class LabelCommandBuilder
{
    public boolean enabled;
    public StringBuffer buffer;

    public LabelCommandBuilder()
    {
        buffer = new StringBuffer();
    }

    /**
     * Add Barcode
     * <br><br>
     * @param vertical 1 for vertical, otherwise horizontal
     * @param type 	   Bar code type
     * @param x        x position
     * @param y        y position
     * @param height   Bar code height
     * @param n        narrow width
     * @param w        Wide width
     * @param data     Bar code data
     * @param count    Printing count
     */
    public void addBarcode (int vertical, String type, int x, int y, int height, int n, int w, String data, int count)
    {
        // Only exactly 1 selects "VB"; any other value gives "B".
        String verticalMode;
        if (vertical == 1) verticalMode = "VB";
        else verticalMode = "B";

        // Fields are space-separated and each line ends in CRLF, e.g. (0, "128", 10, 20, 50, 1, 2,
        // "ABC", 3) gives "B 128 10 20 50 1 2 ABC", then "COUNT 3", then "BARCODE-TEXT OFF".
        buffer.append(verticalMode);
        buffer.append(" ");
        buffer.append(type);
        buffer.append(" ");
        buffer.append(x);
        buffer.append(" ");
        buffer.append(y);
        buffer.append(" ");
        buffer.append(height);
        buffer.append(" ");
        buffer.append(n);
        buffer.append(" ");
        buffer.append(w);
        buffer.append(" ");
        buffer.append(data);
        buffer.append("\r\n");

        // A count of 1 or less writes no COUNT line.
        if (count > 1)
        {
            buffer.append("COUNT");
            buffer.append(" ");
            buffer.append(count);
            buffer.append("\r\n");
        }

        buffer.append("BARCODE-TEXT OFF");
        buffer.append("\r\n");
    }

    /**
     * Add Text
     * <br><br>
     * @param rotation 0, 1, 2 or 3 for 0, 90, 180 or 270 degrees
     * @param x        x position
     * @param y        y position
     * @param id       font id
     * @param exp      x expansion
     * @param data     printing data
     * @param count    printing count
     */
    public void addText (int rotation, int x, int y, int id, int exp, String data, int count)
    {
        // Rotation values outside 0-3 fall back to plain "T"; e.g. (1, 5, 6, 4, 1, "HI", 1) gives
        // "T90 5 6 4 1 HI" and no COUNT line.
        String rt = "T";
        if(rotation == 0)      rt = "T";
        else if(rotation == 1) rt = "T90";
        else if(rotation == 2) rt = "T180";
        else if(rotation == 3) rt = "T270";

        buffer.append(rt);
        buffer.append(" ");
        buffer.append(x);
        buffer.append(" ");
        buffer.append(y);
        buffer.append(" ");
        buffer.append(id);
        buffer.append(" ");
        buffer.append(exp);
        buffer.append(" ");
        buffer.append(data);
        buffer.append("\r\n");

        if (count > 1)
        {
            buffer.append("COUNT");
            buffer.append(" ");
            buffer.append(count);
            buffer.append("\r\n");
        }
    }
}
