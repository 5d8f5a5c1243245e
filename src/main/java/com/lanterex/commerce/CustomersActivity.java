/*
 * Shows active customer cards from the local CLCARD table in a paged, searchable, sortable list,
 * and lets the user open documents for a card from a context menu. queryCustomers builds one page
 * from the shared offset, pageSize, searchText and sortColumn fields. onCreate, the search box and
 * the sort spinner each reset paging to offset 0 and install a fresh CustomerAdapter, while
 * onScroll starts a CustomerLoadTask that appends the next page when the bottom of the list is
 * reached. Each row shows a code, a name, an address and, outside select mode, a balance that
 * getBakiye builds from GNTOTCL.
 */
package com.lanterex.commerce;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.common.PrintHelper;
import app.data.ClientRecord;
import app.data.MenuManager;
import app.data.Predicate;
import app.data.RecordRow;
import app.ui.CustomerItemClickListener;
import app.ui.DbHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as its list's scroll listener, so reaching the last visible row can trigger the
 * next page load.
 */
public class CustomersActivity extends Activity implements AbsListView.OnScrollListener {
	
	/**
	 * Both flags come from the starting Intent. selectMode (extra SelectFor) blanks the balance
	 * text and skips context actions, and fastButtonMode (extra fastButton) shows the per-row icon
	 * that opens the action menu.
	 */
	public boolean selectMode=false,fastButtonMode=false;
	public DbHelper database;
	/**
	 * offset is the first row of the next query and is recomputed only where pageIndex changes.
	 * For example, pageIndex 2 gives offset 300, so the LIMIT clause reads 300,150 and returns at
	 * most rows 301 to 450 in sort order.
	 */
	public int pageSize = 150, pageIndex = 0, offset= pageSize * pageIndex;
	/**
	 * The current filter text and ORDER BY column, read by queryCustomers, by the row count in
	 * onScroll and by background page loads, so they must match the adapter on screen.
	 */
	public String searchText="",sortColumn="DEFINITION_";
	public ListView listView ;
	/**
	 * The latest page load; onScroll starts another only when this one is not running.
	 */
	public AsyncTask<Integer, Void, ArrayList<RecordRow>> loadTask;
	/**
	 * Loading row shown under the list; it is hidden once every matching card is displayed.
	 */
	public View footerView;
	public ArrayAdapter adapter;
	/**
	 * False when work setting 81 contains HAYIR; it then hides the balance view in rendered rows.
	 */
	public boolean showBalance=false;
	/**
	 * Adapter position whose action menu was last opened; it is -1 until a row is picked.
	 */
	public Integer selectedRow=-1;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customers);
		database = DbHelper.getInstance(CustomersActivity.this);
		PrintHelper.styleActionBar(this.getActionBar(), "");
		selectMode =this.getIntent().getBooleanExtra("SelectFor", false);
		fastButtonMode=this.getIntent().getBooleanExtra("fastButton", false);
		listView = (ListView)findViewById(R.id.list);
		footerView=getLayoutInflater().inflate(R.layout.loading_layout, null);
		listView.addFooterView(footerView);
		
		// offset is still 0 here, so the first page holds rows 1 to 150 with no filter.
		adapter=new CustomerAdapter<RecordRow>(this, queryCustomers("",sortColumn),R.layout.list_row_customer);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(new CustomerItemClickListener(this));

		
		Button btnRefreshData=(Button)findViewById(R.id.btnCustomerRefresh);
		btnRefreshData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The totals refresh runs only while the settings flag is enabled; otherwise a
				// toast reports the device as offline.
				if(!MyApplication.settings.enabled){
					Toast.makeText(CustomersActivity.this, "Cihaz Çevrimdışı", Toast.LENGTH_LONG).show();
				}
				else{
					// Reloads the GNTOTCL totals that getBakiye reads for every row balance.
					database.refreshTotalsTable(CustomersActivity.this,"LV_FFF_DD_GNTOTCL");
				}
			}
		});
		btnRefreshData.getBackground().setColorFilter(Color.parseColor(HomeActivity.appColor),PorterDuff.Mode.SRC_ATOP);
		
		
		showBalance=true;
		if(database.getWorkInfoValue(81).contains("HAYIR")){
			showBalance=false;	
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			// A long press on a list row supplies its position; otherwise selectedRow keeps the
			// value that the row icon's click handler sets.
			selectedRow = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		}
		menu.setHeaderTitle("İşlemler");
		// Only the default menu entries whose ids appear in the predicate are offered. Each menu
		// item id is the entry id, so onContextItemSelected can pass it straight to
		// MenuManager.openDocument, and each title is the entry code.
		List<ClientRecord> clients=new MenuManager().createDefaultMenus();
		List<ClientRecord> filteredList = PrintHelper.filterList(clients, new Predicate<ClientRecord>() {
			@Override
			public boolean test(ClientRecord c) {
				return  c.id.equals(21) || c.id.equals(22) || c.id.equals(19) || c.id.equals(20) || c.id.equals(17) || c.id.equals(35)||c.id.equals(29) || c.id.equals(32);
			}
		});
		for (int i = 0; i < filteredList.size(); i++) {
			menu.add(0, filteredList.get(i).id, 0,filteredList.get(i).code);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.customers, menu);
		final MenuItem searchMenuItem = menu.findItem(R.id.ara);
		MenuItem sortMenüItem=menu.findItem(R.id.menu_Sort);
		Spinner spinnerSort =(Spinner)sortMenüItem.getActionView();
		// The spinner's first entry sorts by DEFINITION_ and its Kod entry by CODE.
		if(spinnerSort instanceof Spinner){
			String[] items=new String[]{"Açıklama","Kod"};
			spinnerSort.setAdapter(new ArrayAdapter(CustomersActivity.this, R.layout.spinner_item, R.id.tvCust, items));
			spinnerSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Changing the sort column restarts paging from offset 0 and reloads the list,
					// so later pages follow the same order.
					if(parent.getItemAtPosition(position).toString().contains("Kod")){
						sortColumn="CODE";	
					}
					else{
						sortColumn="DEFINITION_";
					}
					pageIndex=0;
					offset= pageSize * pageIndex;
					adapter=new CustomerAdapter<RecordRow>(CustomersActivity.this, queryCustomers(searchText,sortColumn),R.layout.list_row_customer);
					listView.setAdapter(adapter);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
				
		final SearchView searchView;
		searchView = (SearchView) searchMenuItem.getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				// Submitting only hides the keyboard and drops focus, because filtering already
				// happened as each character was typed.
				if (searchView != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
					}
					searchView.clearFocus();
				}
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Each keystroke restarts at the first page and uses the new text as a LIKE filter
				// on the sort column.
				pageIndex=0;
				offset= pageSize * pageIndex;
				searchText=newText;
				footerView.setVisibility(View.VISIBLE);
				// The footer is removed and added back only for an empty query, so a filtered list
				// shows no loading row.
				if(listView.getFooterViewsCount()>0){
					listView.removeFooterView(footerView);	
				}
				if(searchText.length()==0){
					listView.addFooterView(footerView);
				}
				adapter=new CustomerAdapter<RecordRow>(CustomersActivity.this, queryCustomers(searchText,sortColumn),R.layout.list_row_customer);
				listView.setAdapter(adapter);
				return true;
			}
		});
		

		// Both callbacks return true, so the search item can expand and collapse normally.
		MenuItem.OnActionExpandListener expandListener = new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				return true;
			}
		};
		searchMenuItem.setOnActionExpandListener(expandListener);
		
		return super.onCreateOptionsMenu(menu);
	}

	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		// True when the last adapter row, footer included, is on screen.
		if (totalItemCount == firstVisibleItem + visibleItemCount) {
			
			// Before loading more rows, this counts every card matching the same filters. When the
			// list already holds that many rows (the footer not counted), the footer is hidden and no
			// further page is requested.
			String cyphCodes= database.getAccessKeys(26, HomeActivity.currentUser.userId);
			SQLiteDatabase localDb = database.getReadableDatabase();
			String whereClause = "AND "+ (sortColumn.length()==0 ? "DEFINITION_" : sortColumn) + " LIKE ? ";
			String[] whereArgs = new String[]{"%" + searchText + "%"};
			int x = 0;
			// With empty search text the LIKE filter and its argument are dropped, so the count
			// matches the unfiltered page query.
			if (searchText.length() == 0) { whereClause = ""; whereArgs = null; }
			
			// The user's CYPHCODE access keys are spliced in as an IN list, the same restriction
			// that queryCustomers applies.
			if (cyphCodes.length() != 0) {
				whereClause = whereClause + "AND (CYPHCODE IN (" + cyphCodes + ") ) ";
			}
			String countSql = "SELECT LOGICALREF FROM CLCARD WHERE ACTIVE=0 AND CARDTYPE<>22 AND CARDTYPE<>4 "+whereClause;
			Cursor cursor =localDb.rawQuery(countSql, whereArgs);
			if(cursor.moveToFirst()){
				x = cursor.getCount();
			}
			cursor.close();
			// For example, with 300 rows loaded plus the footer, totalItemCount is 301. If 300
			// cards match, 301 - 1 >= 300 holds and loading stops.
			if(totalItemCount-listView.getFooterViewsCount()>=x){
				footerView.setVisibility(View.GONE);
				listView.refreshDrawableState();
				return;
			}
			// Only one page load runs at a time. pageIndex advances before the task starts, and
			// the task derives its offset from that field.
			if ((loadTask == null || loadTask.getStatus() != AsyncTask.Status.RUNNING)) {
				pageIndex++;
				
				loadTask=new CustomerLoadTask().execute(pageIndex);
				
			}
		}
	}
	
	/**
	 * Loads the next page off the main thread and appends it to the adapter that was current when
	 * the task was created.
	 */
	public class CustomerLoadTask extends AsyncTask<Integer, Void, ArrayList<RecordRow>> {
		// The list this page belongs to; a new search or sort replaces it.
		public ArrayAdapter target=adapter;
		@Override
		public ArrayList<RecordRow> doInBackground(Integer... params) {
			try {Thread.sleep(1000);
		} catch (Exception e) { e.printStackTrace(); }
			// Set just before querying because queryCustomers reads the shared offset field rather
			// than taking it as an argument.
			offset= pageIndex * pageSize;
			ArrayList<RecordRow> customers=queryCustomers(searchText, sortColumn);

			return customers;
		}
		@Override
		public void onPostExecute(ArrayList<RecordRow> customers) {
			// ArrayAdapter appends to the same list CustomerAdapter.items refers to, so getCount
			// grows with each page. A page of a list replaced meanwhile is dropped.
			if(target==adapter){
				adapter.addAll(customers);
			}
		}
	}
	/**
	 * Returns one page of active cards, excluding CARDTYPE 22 and 4, as RecordRow(LOGICALREF,
	 * DEFINITION_, ADDR1, CODE). The search text is bound as a %text% parameter, while the column
	 * name, access keys and LIMIT are concatenated into the SQL. An empty sortColumn filters on
	 * NAME but orders by DEFINITION_. No match gives an empty list.
	 */
	public ArrayList<RecordRow> queryCustomers(String searchText,String sortColumn) {
		String sql;
		String CyphCodes = database.getAccessKeys(26, HomeActivity.currentUser.userId);
		// LIMIT in offset,count form; offset 0 gives 0,150.
		String s1 = String.valueOf(offset) + "," + String.valueOf(pageSize);
		

		SQLiteOpenHelper helper = database;
		SQLiteDatabase localDb = helper.getReadableDatabase();
		
		String whereClause="";
		String[] whereArgs=null;
		if(searchText.length()!=0){
			whereClause="AND "+ (sortColumn.length()==0 ? "NAME" : sortColumn) + " LIKE ? ";
			whereArgs=new String[]{"%" + searchText + "%"};
		}
		
		if (CyphCodes.length()!=0) {
			whereClause = whereClause + "AND (CYPHCODE IN ("+ CyphCodes + ") ) ";
		}
		
		if(sortColumn.length()==0){
			sortColumn="DEFINITION_";
		}
		sql = "SELECT LOGICALREF, DEFINITION_, ADDR1, CODE FROM CLCARD WHERE ACTIVE=0 AND CARDTYPE<>22 AND CARDTYPE<>4 "+whereClause+" ORDER BY "+ sortColumn + " LIMIT " + s1;

		ArrayList<RecordRow> customers= new ArrayList<RecordRow>();
		Cursor cursor = localDb.rawQuery(sql, whereArgs);
		// Each cursor row becomes one RecordRow, and the cursor is closed before the list is
		// returned.
		if (cursor.moveToFirst()) {
			do {
				customers.add(new RecordRow(cursor.getInt(0),cursor.getString(1), cursor.getString(2), cursor.getString(3)));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return customers;
	}
	@Override
	public void onBackPressed() {
		// Backing out returns RESULT_OK with an empty clcard_definition_ extra, so a caller
		// waiting for a result gets an empty selection instead of a cancel.
		Intent data = new Intent();
		data.putExtra("clcard_definition_","");
		setResult(RESULT_OK, data);
		finish();
		super.onBackPressed();
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(!selectMode){
			// selectedRow is the position recorded when the row's menu was opened (icon tap or long press).
			RecordRow model=(RecordRow)adapter.getItem(selectedRow);
			MenuManager menuManager=new MenuManager();
			// The menu item id chosen in onCreateContextMenu and the card's LOGICALREF decide
			// which document opens.
			menuManager.openDocument(CustomersActivity.this,item.getItemId(),model.id);
		}
		
		return true;
	}
	/**
	 * Caches the four text views of a row, so recycled rows skip findViewById.
	 */
	public static class CustomerRowHolder {
		public TextView codeView;
		public TextView definitionView;
		public TextView addressView;
		public TextView balanceView;
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	/**
	 * getCount, getItem and getView all read items directly, and getItemId is simply the position.
	 */
	public class CustomerAdapter<E> extends ArrayAdapter<E> {
		public Context context;
		public int layoutRes;
		public List<E> items;

		public CustomerAdapter(Context context, List<E> items,int layoutRes) {
			super(context, layoutRes, items);
			this.items = items;
			this.context = context;
			this.layoutRes = layoutRes;
		}
		@Override
		public int getCount() {

			return items.size();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View rowView;
			CustomerRowHolder viewHolder;
			// A row is inflated and its icon wired only when no recycled view is offered; recycled
			// views reuse the holder stored in their tag.
			if(convertView==null){
				LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
				rowView = inflater.inflate(layoutRes, parent, false);
				viewHolder = new CustomerRowHolder();
				viewHolder.codeView=(TextView)rowView.findViewById(R.id.tvCode);
				viewHolder.definitionView=(TextView)rowView.findViewById(R.id.Definition_);
				viewHolder.addressView=(TextView)rowView.findViewById(R.id.Addr1);
				viewHolder.balanceView=(TextView)rowView.findViewById(R.id.tvBakiye);
				final ImageView ivReportRectan=(ImageView)rowView.findViewById(R.id.ivReportRectan);
				ivReportRectan.setColorFilter(Color.parseColor(HomeActivity.appColor),PorterDuff.Mode.SRC_ATOP);
				// The handler is attached once per inflated view, so it resolves the row position
				// at click time through getPositionForView instead of capturing position, which
				// changes as views are recycled.
				ivReportRectan.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(fastButtonMode){
							registerForContextMenu(listView);
							openContextMenu(ivReportRectan);
						}
						selectedRow=listView.getPositionForView(v);
					}
				});
				// Without fast buttons the icon stays in the layout but is invisible, which keeps
				// the row spacing.
				if (!fastButtonMode) {
					ivReportRectan.setVisibility(View.INVISIBLE);
				}
			rowView.setTag(viewHolder);
			}
			else{
				rowView=convertView;
				viewHolder=(CustomerRowHolder)rowView.getTag();
			}
			
			RecordRow p =(RecordRow)items.get(position);
			viewHolder.codeView.setText(p.label);
			viewHolder.definitionView.setText(p.subtitle);
			viewHolder.addressView.setText(p.description);
			
			
			if(!showBalance){
				viewHolder.balanceView.setVisibility(View.INVISIBLE);
			}
			
			// Select mode leaves the balance empty and skips the GNTOTCL query for that row.
			if(!selectMode){
				viewHolder.balanceView.setText("Bakiye :" +getBakiye(p.id));
			}
			else{
				viewHolder.balanceView.setText("");
			}
			
			return rowView;
		}
		@Override
		public E getItem(int position) {

			return items.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home returns to HomeActivity with the back stack cleared. Search is consumed because its
		// action view handles input, and adding a customer requires user right 52.
		switch (item.getItemId()) {
		case android.R.id.home:
			PrintHelper.startActivityClearTop(this,HomeActivity.class);
			return true;
		case  R.id.ara:
			return true;
		case R.id.addNewCustomer:
			if (database.hasUserRight(HomeActivity.currentUser.code, 52, 0)){
				Intent newIntent = new Intent(this.getApplicationContext(),NewClientActivity.class);
				startActivity(newIntent);
			} else {
				PrintHelper.showToast(CustomersActivity.this, "Kayıt Ekleme Yetkiniz Bulunmamaktadır. !!!");
			}
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// With no logged-in user code, the screen sends the user back to HomeActivity.
		if(HomeActivity.currentUser.code==null){
			PrintHelper.startActivityClearTop(this,HomeActivity.class);
		}
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Builds the balance text from GNTOTCL for one card. Each TOTTYP group from the cursor is
	 * read.
	 */
	public String getBakiye(final Integer cardId) {
		// One row per TOTTYP, holding the card's summed debit and credit.
		String query =new StringBuilder("SELECT TOTTYP, SUM(DEBIT) AS DEBIT, SUM(CREDIT) AS CREDIT FROM GNTOTCL WHERE CARDREF = ").append(String.valueOf(cardId)).append(" GROUP BY TOTTYP").toString();
		Cursor cursor;
		String localBalance = "";
		String reportingPart = "";
		try {
			cursor = database.queryWritableCursor(query, null);
			if (cursor.moveToFirst()) {
				// Once any group exists, both parts start as zero text, so a missing type still
				// shows 0.00.
				String localPart = "Ypb 0.00";
				reportingPart = "Rd 0.00";
				do {
				double debit = 0.0d;
				double credit = 0.0d;
				int totalType = 0;
				try {
					debit = cursor.getDouble(cursor.getColumnIndex("DEBIT"));
					credit = cursor.getDouble(cursor.getColumnIndex("CREDIT"));
					totalType = cursor.getInt(cursor.getColumnIndex("TOTTYP"));
				} catch (Exception e) {
					// values that could not be read stay at zero
				}
				try {
					// The larger sum decides the marker: a debit excess ends with (B) and a credit
					// excess with (A), while equal sums leave the part unchanged. For type 1 with
					// debit 150 and credit 100, the local part becomes Ypb, then formatCurrency of
					// 50, then (B). In this branch any type other than 2 resets the reporting part
					// to Rd 0.00.
					if (debit > credit) {
						if (totalType == 1)
							localPart = "Ypb " + PrintHelper.formatCurrency((debit - credit), false) + " (B)";
						if (totalType == 2)
							reportingPart = "Rd " + PrintHelper.formatCurrency((debit - credit), false) + " (B)";
						else
							reportingPart = "Rd 0.00";
						
					}
					if (credit > debit) {
						if (totalType == 1)
							localPart = "Ypb " + PrintHelper.formatCurrency((credit - debit), false) + " (A)";
						if (totalType == 2)
							reportingPart = "Rd " + PrintHelper.formatCurrency((credit - debit), false) + " (A)";
					}
				} catch (Exception e) {
					// A formatting failure makes the whole balance empty.
					return "";
				}
				} while (cursor.moveToNext());
				localBalance = localPart;
			}
			try {
				cursor.close();
			} catch (Exception e) {
			}
		} catch (Exception e) {
			// the query failed; an empty balance is shown
		}
		// With no groups both parts are empty, so the result is a single space; otherwise the
		// parts are joined as local  /  reporting.
		return ((new StringBuilder())).append(localBalance).append(reportingPart.isEmpty() ? " " : "  /  ").append(reportingPart).toString();
	}
}
