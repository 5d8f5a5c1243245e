/*
 * On click, loads a picture for the given reference into the dialog's ivReportRectan view. It
 * builds a query for LDATA from the firm document table, filtered by the reference and fixed type
 * values, and runs it through a QueryTask. The task's callback reads the stored text back from
 * TEMP_FIRMDOC, decodes it from Base64 and shows the resulting bitmap.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import app.util.StringUtils;

import com.lanterex.commerce.MaterialsActivity;
import com.lanterex.commerce.R;

public class ReportImageLoader implements View.OnClickListener {
    public final MaterialsActivity activity;
    public final Dialog dialog;
    public final Integer reference;

    public ReportImageLoader(MaterialsActivity activity, Dialog dialog, Integer reference) {
        this.activity = activity;
        this.dialog = dialog;
        this.reference = reference;
    }

    @Override
    public void onClick(View v) {
        // The view is looked up when the click happens and is captured by the callback, so the
        // dialog's layout must contain it.
        ImageView imageView = (ImageView) dialog.findViewById(R.id.ivReportRectan);

        StringBuilder sb = StringUtils.newBuilder("SELECT LDATA FROM ");
        StringUtils.append(activity.db, sb, ".dbo.LG_FFF_FIRMDOC ITMSM WITH (NOLOCK) WHERE INFOTYP=20 AND DOCTYP=0 AND DOCNR=11 AND INFOREF=");
        // The reference is placed straight into the SQL text; a null reference becomes the text
        // "null".
        sb.append(reference);
        String query = sb.toString();
        // The query result is written to the TEMP_FIRMDOC table of the main database (the picture
        // as Base64 text), and the callback then reads it from there.
        QueryTask task = new QueryTask(activity, query, "TEMP_FIRMDOC", true);
        task.execute();
        task.callback = new QueryTask.Callback() {
            @Override
            public void onResult(boolean ready) {
                if (ready) {
                    // Base64.decode throws IllegalArgumentException on malformed text.
                    byte[] data = Base64.decode(activity.db.queryString("TEMP_FIRMDOC", "LDATA", "", null), Base64.DEFAULT);
                    Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // decodeByteArray returns null when the bytes are not a valid image, and the
                    // view then keeps its current picture.
                    if (image != null)
                        imageView.setImageBitmap(image);
                }
            }
        };
    }
}
