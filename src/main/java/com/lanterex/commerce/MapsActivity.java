package com.lanterex.commerce;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import app.ui.DbHelper;

/**
 * The customer's place on a map, opened with clcard_logicalref. A map service can't be had in this
 * build, so a plain stand-in takes the map's place: it shows the address the app holds for the
 * customer (CLCARD ADDR1, ADDR2, CITY).
 */
public class MapsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps);
		int clientRef = getIntent().getIntExtra("clcard_logicalref", 0);
		StringBuilder address = new StringBuilder();
		Cursor c = DbHelper.getInstance(this).queryWritableCursor("SELECT ADDR1, ADDR2, CITY FROM CLCARD WHERE LOGICALREF=?",
				new String[] { String.valueOf(clientRef) });
		if (c.moveToFirst()) {
			for (int i = 0; i < 3; i++) {
				if (c.getString(i) != null && c.getString(i).trim().length() != 0)
					address.append(address.length() == 0 ? "" : "\n").append(c.getString(i).trim());
			}
		}
		c.close();
		((TextView) findViewById(R.id.tvMapAddress)).setText(address.toString());
	}
}
