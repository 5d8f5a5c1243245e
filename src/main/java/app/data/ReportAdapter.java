/*
 * Binds a list of ClientRecord items to rows that show each record's code and an icon, reusing row
 * views through a holder stored in the view tag. The icon comes from a second lookup through
 * MenuManager by the item's id. That record's label is resolved as a drawable resource name.
 */
package app.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanterex.commerce.R;

import java.util.List;

public class ReportAdapter extends ArrayAdapter<ClientRecord> {

    public Context context;
    public List<ClientRecord> items;
    public LayoutInflater inflater;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewholder;

        // Only new rows are inflated and have their child views found; recycled rows take the
        // cached holder from their tag.
        if (convertView == null) {
            // Elemanlarimizi yukleyerek view i olusturuyoruz
            viewholder = new ViewHolder();
            convertView = inflater.inflate(R.layout.listview_with_text_image, parent, false);

            viewholder.name = (TextView) convertView.findViewById(R.id.tvName);
            viewholder.icon = (ImageView) convertView.findViewById(R.id.ivMain);
            convertView.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) convertView.getTag();
        }

        String name = this.items.get(position).code;
        viewholder.name.setText(name);
        ClientRecord mci = new MenuManager().findById(items.get(position).id);
        // Cleared first so a recycled row never keeps the previous item's icon when no record or
        // label is found.
        viewholder.icon.setImageDrawable(null);
        if (mci != null) {
            if (mci.label != null) {
                // Finds a drawable whose resource name equals the label; a name with no match
                // yields 0.
                int iconResOld = this.context.getResources().getIdentifier(mci.label, "drawable", this.context.getPackageName());
                viewholder.icon.setImageResource(iconResOld);
            }
        }

        return convertView;
    }

    public ReportAdapter(Context context, List<ClientRecord> items)
    {
        super(context, R.layout.listview_with_text_image, items);
        this.context = context;
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }


    public final class ViewHolder {
        public ImageView icon;
        public TextView name;
    }

}
