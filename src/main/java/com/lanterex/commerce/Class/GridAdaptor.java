/*
 * Feeds a list of MenuClass entries into a list or grid view, with one inflated row layout per
 * entry. getView reuses recycled rows through a ViewHolder stored in the view's tag and sets the
 * entry's text. It then asks IconClass for the menu entry with the same id and turns that entry's
 * image name into a drawable resource id in the app's package.
 */
package com.lanterex.commerce.Class;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanterex.commerce.R;

import java.util.List;

public class GridAdaptor extends ArrayAdapter<MenuClass> {

    private Context context;
    private List<MenuClass> listStorage;
    private LayoutInflater layoutinflater;

    public GridAdaptor(Context context, List<MenuClass> customizedListView) {
        super(context, R.layout.listview_with_text_image, customizedListView);
        this.context = context;
        layoutinflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listStorage = customizedListView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder listViewHolder;
        // The row is inflated and its text and image views are looked up only when no recycled row
        // is given; a recycled row already carries its holder in the tag, which avoids repeating
        // findViewById.
        if (convertView == null) {
            listViewHolder = new ViewHolder();
            convertView = layoutinflater.inflate(R.layout.listview_with_text_image, parent, false);
            listViewHolder.textInListView = (TextView) convertView.findViewById(R.id.tvName);
            listViewHolder.imageInListView = (ImageView) convertView.findViewById(R.id.ivMain);
            convertView.setTag(listViewHolder);
        } else {
            listViewHolder = (ViewHolder) convertView.getTag();
        }
        String tmpString = listStorage.get(position).getExplain();
        listViewHolder.textInListView.setText(tmpString);

        // A new IconClass is created on every call to find the icon entry for this entry's id.
        MenuClass ic = new IconClass().getMenu(listStorage.get(position).getId());

        // When there is no icon entry or no image name, the image is cleared so that a recycled
        // row does not keep an earlier entry's picture.
        if (ic != null && ic.getImageResource() != null) {
            int imageResourceId = context.getResources().getIdentifier(ic.getImageResource(),
                    "drawable", context.getPackageName());
            listViewHolder.imageInListView.setImageResource(imageResourceId);
        } else {
            listViewHolder.imageInListView.setImageDrawable(null);
        }
        return convertView;
    }

    final class ViewHolder {
        TextView textInListView;
        ImageView imageInListView;
    }

}
