/*
 * This computes a pixel width for each table column so that both the header and every cell fit.
 * The header paint measures each item's code, and the cell paint measures each row's value stored
 * under that item's title. The larger width is kept and a padding margin is added. The results are
 * held in columns, indexed like items, and extraWidth is left unset.
 */
package app.ui;

import android.graphics.Paint;

import app.data.DocumentInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TableMeasure {
    public class ColumnSpec {
        public Integer width;
        public Integer extraWidth;
    }

    public final List items;
    public final JSONArray rows;

    public ColumnSpec[] columns;

    public TableMeasure(Paint paintHeader, Paint paintCell, List items, JSONArray rows) {
        super();

        this.items = items;
        this.rows = rows;
        this.columns = null;

        final int columnsCount = items.size();

        this.columns = new ColumnSpec[columnsCount];

        // Each column is as wide as its widest header or cell text, plus some padding.
        for (int cc = 0; cc < items.size(); cc++) {
            this.columns[cc] = new TableMeasure.ColumnSpec();

            this.columns[cc].width = (int)paintHeader.measureText(((DocumentInfo) items.get(cc)).code);
            for (int rc = 0; rc < rows.length(); ++rc) {
                String cellValue = "";
                try {
                    // A row without the title key throws, so cellValue stays "" and measures as
                    // zero.
                    cellValue = this.rows.getJSONObject(rc).getString(((DocumentInfo) items.get(cc)).title).trim();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                int w = (int) paintCell.measureText(cellValue.trim());
                if (this.columns[cc].width < w) {
                    this.columns[cc].width = w;
                }
            }

            // Padding equals the measured width of "12345" in the cell paint.
            this.columns[cc].width += (int) paintCell.measureText("12345");
        }
    }
}
