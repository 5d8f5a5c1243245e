package com.lanterex.commerce;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.common.PrintHelper;
import app.ui.OrderListener;
import app.ui.DbHelper;

public class OrderEnterActivity extends Activity implements View.OnClickListener, OrderListener {
	public boolean readOnly;
	public DbHelper database;
	public String docClass;
	public Integer amountRef;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem i = menu.findItem(R.id.docSave);
		if (this.readOnly)
			i.setVisible(false);
		// The order service entry is only offered for order fiches when the service mode is set
		i = menu.findItem(R.id.orderService);
		// docClass and the serviceMode value must be set before the menu is prepared, or this
		// check throws.
		if (!docClass.equals("ORFICHE") || database.getDbVersion().serviceMode.intValue() == 0)
			i.setVisible(false);
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Only runs on return from a stopped state, so refresh is not called on first start.
		this.refresh();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without an active session, go back to the home screen
		if (HomeActivity.currentUser.session == null) {
			PrintHelper.startActivityClearTop(this, HomeActivity.class);
			return;
		}
	}
}
