/*
 * Shows a salesman's orders from a chosen start date, filtered by the spinner choice between all
 * orders, those with open lines, or those without. The query button builds one SQL statement that
 * joins order fiches with client cards and restricts it by the current user's salesman reference,
 * the access codes from DbHelper and, optionally, a subquery over order lines. QueryTask runs the
 * statement and stores the rows in the local table TEMP_TEMPS. Its callback reads that table back
 * into the shared orders list and binds a new OrderAdapter to the list view.
 */
package com.lanterex.commerce;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.common.PrintHelper;
import app.ui.DbHelper;
import app.ui.OrderRowsItemClickListener;
import app.ui.QueryTask;
import app.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class OrderStatusActivity extends Activity {
	public TextView dateText;
	public ListView ordersList;
	/**
	 * Holds the text of the selected spinner entry; the query button matches it by label, so it
	 * must already be set by onItemSelected.
	 */
	public String status;
	public DbHelper dbHelper;
	public OrderAdapter adapter = null;
	public ArrayList<Order> orders;
	public ArrayList<OrderLine> orderLines;
	/**
	 * Filled with today's date on each tap of the date text, so the picker opens on the current
	 * day rather than on the date already shown.
	 */
	public int year, month, day;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_status);
		dbHelper = DbHelper.getInstance(this);
		PrintHelper.styleActionBar(getActionBar(),"Siparişler");
		orders = new ArrayList<Order>();
		orderLines = new ArrayList<OrderLine>();
		
		// These labels are later compared as text with status, so changing their wording changes
		// which filter the query applies.
		String types[] = new String[]{"Tümü","Bekleyenler","Sevk Edilenler"};
		
		Spinner spListTypeFromGlobal = (Spinner) findViewById(R.id.spListTypeFromGlobal);
		ArrayAdapter a = new ArrayAdapter(this, android.R.layout.simple_spinner_item, types);
		a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spListTypeFromGlobal.setAdapter(a);
		spListTypeFromGlobal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				 status = parent.getAdapter().getItem(position).toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		dateText = (TextView) findViewById(R.id.tvSorguTarih);
		// Starts with today in dd/MM/yyyy, the same layout the picker writes back, because the
		// text is handed as-is to PrintHelper.toSqlDate.
		dateText.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date()));
		dateText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				final Calendar c = Calendar.getInstance();
			      year  = c.get(Calendar.YEAR);
			      month = c.get(Calendar.MONTH);
			      day = c.get(Calendar.DAY_OF_MONTH);
			      DatePickerDialog.OnDateSetListener listener=new DatePickerDialog.OnDateSetListener()
			        {
			            @Override
			            public void onDateSet(DatePicker view, int y, int m, int d)
			            {
			            	// The picker's month is zero-based, so 1 is added, and day and month
			            	// are padded to two digits: day 7 in month index 0 becomes "07/01/"
			            	// followed by the year.
			            	dateText.setText(PrintHelper.padLeftZeros(String.valueOf(d),2)
			                        + "/" + PrintHelper.padLeftZeros(String.valueOf(m + 1),2) + "/" + y);
			            }
			        };

			        DatePickerDialog od=new DatePickerDialog(OrderStatusActivity.this, listener, year, month, day);
			        od.show();
			}
		});
		

		Button btnOrdersQuery = (Button)findViewById(R.id.btnOrdersQuery);
		btnOrdersQuery.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				String cyphCodes = dbHelper.getAccessKeys(26, HomeActivity.currentUser.userId);
				
				String keyFilterClause = "";
						
				// The access-key filter is added only when DbHelper returns a non-empty code list;
				// otherwise the clause stays empty and no client is excluded.
				if(cyphCodes.length()>0){
					keyFilterClause = "AND CLCARD.CYPHCODE IN("+cyphCodes+")";
				}
				String conditionWhere = "";
				
				// Ends in " AND " so the status and date conditions can be appended directly after
				// it.
				String salesmanCondition = " ORFICHE.SALESMANREF="+HomeActivity.currentUser.ref+" AND ";
				
				// The table name prefix is appended by the helper from the database settings
				StringBuilder statusBuilder = new StringBuilder(" ORFICHE.LOGICALREF IN (  SELECT OTRNS.ORDFICHEREF FROM ");
				StringUtils.append(dbHelper, statusBuilder,
						".dbo.LG_FFF_DD_ORFLINE OTRNS   WHERE (NOT OTRNS.amount <= OTRNS.shIppedamount) AND (OTRNS.trcode=1) and (OTRNS.WITHPAYTRANS = 0)" +
						"    AND (OTRNS.DATE_ >= ");
				// The subquery selects order fiches that have at least one line dated on or after
				// the chosen date where the amount exceeds the shipped amount, trcode is 1 and
				// WITHPAYTRANS is 0.
				String statusCondition = statusBuilder.append(PrintHelper.toSqlDate(dateText.getText().toString()))
						.append(")   GROUP BY OTRNS. ORDFICHEREF ) ").toString();
				
				// "Bekleyenler" keeps only fiches found by the subquery, "Sevk Edilenler" negates
				// it to keep the rest, and any other label drops the status filter; the first two
				// end in " AND " and the third is a single space, so the chain stays valid.
				if(status.contains("Bekleyenler")){
					statusCondition = statusCondition+" AND ";
				}else if(status.contains("Sevk Edilenler")){
					statusCondition = " NOT "+statusCondition+" AND ";
				}else{
					statusCondition = " ";
				}
				
				// Always ends with the date condition followed by a space, which keeps the ORDER
				// BY appended below separated from it.
				conditionWhere =	salesmanCondition+
										statusCondition+
										"(ORFICHE.DATE_ >= "+PrintHelper.toSqlDate(dateText.getText().toString())+
										") ";
									
				// The column aliases here are the names the callback later reads from TEMP_TEMPS,
				// so renaming one means changing both places.
				StringBuilder sqlBuilder = new StringBuilder("SELECT  ORFICHE.STATUS, CLCARD.LOGICALREF CLIENTREF, CLCARD.DEFINITION_ as 'Cari_Unvan', ORFICHE.FICHENO AS 'Fis_No', ORFICHE.DOCODE AS 'Belge_No', CONVERT(varchar, ORFICHE.DATE_, 103) AS 'Tarih', ORFICHE.NETTOTAL AS 'Toplam', ORFICHE.SPECODE AS Ozel_Kodu, ORFICHE.LOGICALREF as 'Referans_No', ORFICHE.SALESMANREF, ORFICHE.PAYDEFREF, ORFICHE.SOURCEINDEX "+
						      "FROM ");
				StringUtils.append(dbHelper, sqlBuilder, ".dbo.LG_FFF_DD_ORFICHE ORFICHE WITH (NOLOCK) INNER JOIN ");
				// Receives the client-card join, the access-key clause and the WHERE keyword, so
				// the conditions built above follow directly after it.
				StringUtils.appendFirmParts(dbHelper, sqlBuilder,
						".dbo.LG_FFF_CLCARD CLCARD WITH (NOLOCK) ON CLCARD.LOGICALREF = ORFICHE.CLIENTREF ", keyFilterClause,
						" WHERE ");
				String sql = sqlBuilder.append(conditionWhere).toString();
								
				QueryTask query;
				
				String operation = "ORDER BY ORFICHE.DATE_";
				// Inserting at the string's full length simply appends the ORDER BY to the end of
				// the statement.
				sql = (new StringBuilder(sql)).insert(sql.toString().length(), operation).toString();
				
				try {
					// The table name passed here is the one the callback reads from, so both must
					// match.
					query = new QueryTask(OrderStatusActivity.this,sql, "TEMP_TEMPS", true);
					query.execute();
					query.callback = new QueryTask.Callback() {
					   @Override
					   public void onResult(boolean result) {
						   // Only a successful query replaces the list; on failure the previous
						   // orders stay on screen.
						   if(result){
							   orders.clear();
					 			SQLiteDatabase db = dbHelper.getReadableDatabase();
					 			Cursor tempCursor = null;
					 			try {
					 				tempCursor = db.rawQuery("SELECT * FROM TEMP_TEMPS", null);
					 			}catch (SQLException e) {
					 			}
					 			if (tempCursor.moveToFirst()) {
					 				do {
					 					// Rows are built in TEMP_TEMPS order, which is ascending
					 					// by fiche date; the client reference is passed but Order
					 					// does not store it.
					 					orders.add(new Order(
					 							StringUtils.getInt(tempCursor,"Referans_No"),
					 							StringUtils.getInt(tempCursor,"CLIENTREF"),
					 							tempCursor.getString(tempCursor.getColumnIndex("Cari_Unvan")),
					 							tempCursor.getString(tempCursor.getColumnIndex("Belge_No")),
					 							tempCursor.getString(tempCursor.getColumnIndex("Fis_No")),
					 							StringUtils.getDouble(tempCursor,"Toplam"),
					 							tempCursor.getString(tempCursor.getColumnIndex("Tarih"))));
					 				}
					 				while (tempCursor.moveToNext());
					 			}
					 			tempCursor.close();
					 			ordersList = (ListView) findViewById(R.id.listOrders);
					 			// A new adapter wraps the shared orders list on every successful
					 			// query, and the click listener receives the activity itself.
					 			adapter = new OrderAdapter(orders, OrderStatusActivity.this, R.layout.orderstatushead);
					 			ordersList.setAdapter(adapter);
					 			ordersList.setOnItemClickListener(new OrderRowsItemClickListener(OrderStatusActivity.this));
						   }
					   }
					};
					
				} catch (Exception  e) {
				}catch (OutOfMemoryError e) {
				}
				
			}
		});
		
		PrintHelper.disablePermanentMenuKey(OrderStatusActivity.this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the lists when the activity is destroyed; any callback that runs later must not
		// rely on them.
		orders = null;
		orderLines = null;
	}
	
	/**
	 * Renders each Order in a row of the given layout, reusing inflated rows through the
	 * OrderViewHolder stored in the row's tag.
	 */
	public class OrderAdapter extends ArrayAdapter<Order>{
		public Integer layoutRes=0;
		public int [] rowColors = new int []{Color.parseColor("#F0F0F0"), Color.parseColor("#D2E4FC")};
		
		public class OrderViewHolder {
			public TextView customer;
			public TextView docNumber;
			public TextView ficheNo;
			public TextView total;
			public TextView date;
		}
		
		public OrderAdapter(ArrayList<Order> orders, Context context,	Integer layoutRes) {
			super(context, layoutRes, orders);
			this.layoutRes = layoutRes;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Order order = getItem(position);
			OrderViewHolder viewHolder;
			// A fresh row is inflated only when there is no recycled view; otherwise the holder
			// saved in the tag gives the same TextViews without new lookups.
			if (convertView == null) {
				viewHolder = new OrderViewHolder();
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(layoutRes, parent, false);
				viewHolder.customer = (TextView) convertView.findViewById(R.id.tvDocCustomer);
				viewHolder.docNumber = (TextView) convertView.findViewById(R.id.tvDocNumber);
				viewHolder.ficheNo = (TextView) convertView.findViewById(R.id.tvDocFicheNo);
				viewHolder.total = (TextView) convertView.findViewById(R.id.tvTotal);
				viewHolder.date = (TextView) convertView.findViewById(R.id.tvDocDate);
				LinearLayout mycolor = (LinearLayout)convertView.findViewById(R.id.myColor);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (OrderViewHolder) convertView.getTag();
			}
			viewHolder.customer.setText(order.customerName);
			viewHolder.ficheNo.setText("Fiş No : "+order.ficheNo);
			viewHolder.docNumber.setText("Belge No : "+order.docNumber);
			viewHolder.date.setText("Tarih : "+order.date);
			viewHolder.total.setText("Tutar : "+String.format("%.2f",order.total));
			// Rows alternate between the two colours: positions 0, 2 and 4 get the first, and 1, 3
			// and 5 get the second.
			convertView.setBackgroundColor(rowColors[position%rowColors.length]);
			return convertView;
		}

	}
	
	/**
	 * Works like OrderAdapter but for OrderLine rows, showing the code, name, unit and both
	 * quantities with two decimals.
	 */
	public class LineAdapter extends ArrayAdapter<OrderLine>{
		public Integer layoutRes=0;
		
		public int [] rowColors = new int []{Color.parseColor("#F0F0F0"), Color.parseColor("#D2E4FC")};
		
		public class LineViewHolder {
			public TextView code;
			public TextView name;
			public TextView unit;
			public TextView amount;
			public TextView shippedAmount;
		}
		
		public LineAdapter(ArrayList<OrderLine> lines, Context context,	Integer layoutRes) {
			super(context, layoutRes, lines);
			this.layoutRes = layoutRes;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OrderLine line = getItem(position);
			LineViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new LineViewHolder();
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(layoutRes, parent, false);
				viewHolder.code = (TextView) convertView.findViewById(R.id.tvRowCode);
				viewHolder.name = (TextView) convertView.findViewById(R.id.tvRowName);
				viewHolder.unit = (TextView) convertView.findViewById(R.id.tvRowUnit);
				viewHolder.amount = (TextView) convertView.findViewById(R.id.tvRowAmount);
				viewHolder.shippedAmount = (TextView) convertView.findViewById(R.id.tvRowShIppedamount);
				LinearLayout mycolor = (LinearLayout)convertView.findViewById(R.id.myColor);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (LineViewHolder) convertView.getTag();
			}
			viewHolder.code.setText(line.code);
			viewHolder.name.setText(line.name);
			viewHolder.unit.setText(line.unit);
			viewHolder.amount.setText(String.format("%.2f", line.amount));
			viewHolder.shippedAmount.setText(String.format("%.2f", line.shippedAmount));
			convertView.setBackgroundColor(rowColors[position%rowColors.length]);
			return convertView;
		}
	}
	
	/**
	 * One order fiche row as shown in the list; ref is the fiche's logical reference from the
	 * query.
	 */
	public class Order {
		public Integer ref;
		public String customerName;
		public String docNumber;
		public String ficheNo;
		public Double total;
		public String date;
		public Order(Integer ref, Integer clientRef, 
				String customerName, String docNumber, String ficheNo, 
				Double total, String date){
			this.ref = ref;
			this.customerName = customerName;
			this.docNumber = docNumber;
			this.ficheNo = ficheNo;
			this.total = total;
			this.date = date;
		}
	}
	
	public class OrderLine{
		public Double amount;
		public Double shippedAmount;
		public String code;
		public String name;
		public String unit;
		/**
		 * Keeps only the quantities, code, name and unit; the remaining arguments are accepted but
		 * not stored.
		 */
		public OrderLine(Double amount, Double shippedAmount,
				String code, String name, String unit,
				Integer decPrice, Integer decQty,
				Integer lineType, Double total){
			this.amount = amount;
			this.shippedAmount = shippedAmount;
			this.code = code;
			this.name = name;
			this.unit = unit;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		  switch (item.getItemId()) {
		  // The action bar's home button acts like the back button.
		  case android.R.id.home:
		      this.onBackPressed();
		      return true;
		  default:
		      return super.onOptionsItemSelected(item);
		  }
	 }
	
	@Override
	public void onResume() {
		super.onResume();
		String tempUser = HomeActivity.currentUser.code;
		// With no logged-in user code, the screen defers to HomeActivity instead of showing
		// orders.
		if(tempUser == null || tempUser.isEmpty()){
			PrintHelper.startActivityClearTop(this, HomeActivity.class);
		}
	}
}
