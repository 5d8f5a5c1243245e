/*
 * Click handler that clears the shown image by setting a null bitmap and then dismisses the dialog
 * it belongs to. The activity argument is not kept.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import com.lanterex.commerce.MaterialsActivity;

public class ImageClearListener implements View.OnClickListener {
    public final ImageView imageView;
    public final Dialog dialog;

    public ImageClearListener(MaterialsActivity activity, ImageView imageView, Dialog dialog) {
        this.imageView = imageView;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        this.imageView.setImageBitmap(null);
        this.dialog.dismiss();
    }
}
