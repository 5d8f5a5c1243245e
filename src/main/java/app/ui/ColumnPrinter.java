/*
 * Draws one table row on a canvas as soon as it is constructed, placing each DocumentInfo item's
 * code at the x position of the matching column.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.data.DocumentInfo;

import java.util.List;

public class ColumnPrinter {

    public final List items;

    public ColumnPrinter(Paint paint, Canvas canvas, int top, TableMeasure tableMeasure, List alig) {
        this.items = alig;
        for (int i = 0; i < this.items.size(); i++) {
            // Item i uses column i, so the table needs at least as many columns as there are
            // items. Active items are right-aligned at that x and others left-aligned, and the
            // paint keeps the last alignment afterwards.
            if (((DocumentInfo)this.items.get(i)).active) {
                paint.setTextAlign(Paint.Align.RIGHT);
            } else {
                paint.setTextAlign(Paint.Align.LEFT);
            }
            canvas.drawText(((DocumentInfo)this.items.get(i)).code, tableMeasure.columns[i].extraWidth.intValue(), top, paint);
        }
    }
}
