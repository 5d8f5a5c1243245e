/*
 * Fills the query screen's choices with report names and shows them in a pick list whose selection
 * goes to QueryOptionClickListener. When the filter's sortOrder is "Çevrimiçi", names come from
 * one of two sources. With the report type box unchecked they come from the BS_TERMINAL_QUERYS
 * table; with it checked they come from the screen's loadQueries list. Any other sortOrder,
 * including null, uses a fixed list of five reports.
 */
package app.ui;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.View;

import com.lanterex.commerce.HomeActivity;
import com.lanterex.commerce.R;
import com.lanterex.commerce.Sorgulama;

import app.data.SalesmanInfo;

import java.util.ArrayList;

public class ReportMenuListener implements View.OnClickListener {
	public final Sorgulama query;

	public ReportMenuListener(Sorgulama query) {
		this.query = query;
	}

	@Override
	public void onClick(View v) {
		Sorgulama q = query;
		boolean online = q.filter.sortOrder != null && q.filter.sortOrder.equals("Çevrimiçi");
		if (online) {
			if (!q.reportTypeCheckBox.isChecked()) {
				SQLiteOpenHelper helper = q.database;
				SalesmanInfo user = HomeActivity.currentUser;
				String code = user.cyphCode;
				// A position of 0 or an empty code lists every row. For example, position 2 with
				// code "A" queries CYPHCODE=? bound to "A".
				Integer eq = user.position;
				// only the user's cypher code queries when the restriction is on and a code is set
				Cursor cursor = helper.getReadableDatabase().query("BS_TERMINAL_QUERYS",
						null,
						!(eq.intValue() == 0 || code.length() == 0) ? "CYPHCODE=?" : null,
						!(eq.intValue() == 0 || code.length() == 0) ? new String[] { code } : null,
						null, null, null);

				// choices is sized to the cursor count before reading, so each trimmed NAME fills
				// the next slot in cursor order.
				int idx = 0;
				q.choices = new String[cursor.getCount()];
				while (cursor.moveToNext()) {
					Integer next = idx + 1;
					q.choices[idx] = cursor.getString(cursor
							.getColumnIndex("NAME")).trim();
					idx = next;
				}
				cursor.close();
			} else {
				ArrayList<Sorgulama.QueryInfo> querys = q.loadQueries();
				int idx = 0;
				q.choices = new String[querys.size()];
				for (Sorgulama.QueryInfo qi : querys) {
					Integer next = idx + 1;
					q.choices[idx] = qi.name;
					idx = next;
				}
			}
		} else {
			// The fixed list always offers these five names in this order.
			String[] choicesArray = new String[5];
			q.choices = choicesArray;
			choicesArray[0] = "Faaliyet Raporu";
			q.choices[1] = "Cari Hesap Hareket Dökümü";
			q.choices[2] = "Ayrıntılı Satış Raporu";
			q.choices[3] = "Stok Durum Raporu";
			q.choices[4] = "Tahsilat Listesi";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(q);
		builder.setTitle("Rapor Seçiniz")
				.setIcon(R.drawable.query)
				.setItems(q.choices, new QueryOptionClickListener(q));
		builder.create().show();
	}
}
