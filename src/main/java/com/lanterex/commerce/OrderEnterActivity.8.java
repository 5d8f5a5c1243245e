package com.lanterex.commerce;

import android.app.Activity;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import app.ui.DbHelper;
import app.ui.OrderListener;
import app.data.IdNamePair;
import app.data.Measurements;
import app.data.ReportMenu.Edition;
import app.data.ReportMenu.ReportFilter;
import app.erp.core.records.BaseTransaction;
import app.erp.core.records.Transaction;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Objects;

public class OrderEnterActivity extends Activity implements View.OnClickListener, OrderListener {
	public DbHelper g_DBHelper;
	public String m_sCode;
	public static BaseTransaction session;
	public int warehouseRef;
	public int countValue;
	public boolean flagT;
	public boolean flagR;
	public boolean flagU;
	public boolean enabled;
	public EditText description1;
	public Integer amountRef;
	public Integer customerRef;
	public Integer cachedId;
	public Integer endRef;
	public Boolean autoSave;
	public EditText amountEdit;
	public Measurements exchangeRates;
	public int mode;
	public boolean changeMode;
	public boolean readOnly;
	public String docClass;

	public void setupViews() {

		((EditText)findViewById(R.id.et27)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					recalculateTotals();
					return false;
				}
				return false;
			}});
		((EditText)findViewById(R.id.et28)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					recalculateTotals();

					return false;
				}
				return false;
			}});

		((EditText)findViewById(R.id.et30)).setEnabled(false);
		((EditText)findViewById(R.id.et29)).setEnabled(false);

		exchangeRates = new Measurements();
		exchangeRates.id = Integer.valueOf(0);
		exchangeRates.top = Double.valueOf(0.0D);
		exchangeRates.left = Double.valueOf(0.0D);
		exchangeRates.right = Double.valueOf(0.0D);
		exchangeRates.bottom = Double.valueOf(0.0D);

		((RadioButton)findViewById( R.id.rbgenel1 )).setChecked(false);
		((RadioButton)findViewById( R.id.rbgenel2 )).setChecked(true);
		((RadioButton)findViewById( R.id.rbgenel3 )).setChecked(false);

		((RadioButton)findViewById( R.id.rbline1 )).setChecked(true);
		((RadioButton)findViewById( R.id.rbline2 )).setChecked(false);
		((RadioButton)findViewById( R.id.rbline3 )).setChecked(false);

		((EditText)findViewById(R.id.et26)).setEnabled(false);
		Short reportCurrency = g_DBHelper.queryShort("L_CAPIPERIOD", "PERREPCURR", "NR=? AND FIRMNR=?", new String[] { String.valueOf(g_DBHelper.getFirmDnmNr()), String.valueOf(g_DBHelper.getFirmNr()) });
		Edition edition = Edition.GO;
		if(reportCurrency != 160 && reportCurrency != 53){edition = Edition.TIGER;}
		if(edition == Edition.GO){
			((EditText)findViewById(R.id.et27)).setEnabled(false);
			((EditText)findViewById(R.id.et30)).setEnabled(false);
			((RadioButton)findViewById( R.id.rbgenel1 )).setEnabled(false);
			((RadioButton)findViewById( R.id.rbline2 )).setEnabled(false);
			((RadioButton)findViewById( R.id.rbgenel2 )).setChecked(true);
			((EditText)findViewById(R.id.et29)).setEnabled(false);
		}
		autoSave = true;
		Spinner currencySpinner = (Spinner) findViewById(R.id.sp8);
		List<IdNamePair> lookupList = this.g_DBHelper.getLookupList(ReportFilter.Doviz, Integer.valueOf(HomeActivity.currentUser.id));
		ArrayAdapter<IdNamePair> adapter = new ArrayAdapter<IdNamePair>(this, android.R.layout.simple_spinner_item, lookupList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		currencySpinner.setAdapter(adapter);
		currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				Integer val = ((IdNamePair)parent.getAdapter().getItem(position)).id;
				endRef = val;

				if (!autoSave){
					try {
						((EditText)findViewById(R.id.et28)).setText(String.valueOf(g_DBHelper.getExchangeRate(endRef, new SimpleDateFormat("dd/MM/yyyy").parse(((TextView)findViewById(R.id.textTarih)).getText().toString().trim()))));
					} catch (ParseException e) {
						e.printStackTrace();
					}}
				autoSave = false;
				((EditText)findViewById(R.id.et28)).setEnabled(false);
				((EditText)findViewById(R.id.et29)).setEnabled(false);
				if(!Objects.equals(g_DBHelper.getPeriodLocalType(), endRef)){
					((EditText)findViewById(R.id.et28)).setEnabled(true);
					((EditText)findViewById(R.id.et29)).setEnabled(true);
				}

				recalculateTotals();

			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		if (changeMode == false){
			((EditText)findViewById(R.id.et26)).setText(g_DBHelper.getCurrencyCode(g_DBHelper.getPeriodRepCurrency()));
			Double exchangeRate;
			try {
				exchangeRate = g_DBHelper.getExchangeRate(g_DBHelper.getPeriodRepCurrency(), new SimpleDateFormat("dd/MM/yyyy").parse(((TextView)findViewById(R.id.textTarih)).getText().toString().trim()));
				if(exchangeRate != 0.0){
				} else { exchangeRate = 1.0;	}
				((EditText)findViewById(R.id.et27)).setText(String.valueOf(exchangeRate));
			} catch (ParseException e) { e.printStackTrace();}
			
			((EditText)findViewById(R.id.et30)).setText(String.valueOf(0.0));
			for (int k = 0; k < adapter.getCount(); k++)
				if (((IdNamePair)adapter.getItem(k)).name.equals(g_DBHelper.getCurrencyCode(g_DBHelper.getPeriodLocalType()))) {
					currencySpinner.setSelection(k);
					return;
				}
			return;
		}
		try {
			((EditText)findViewById(R.id.et26)).setText(g_DBHelper.getCurrencyCode(g_DBHelper.getPeriodRepCurrency()));
			((EditText)findViewById(R.id.et27)).setText(String.valueOf(((Transaction)session).fields.getField("REPORTRATE").getDoubleValue()));
			((EditText)findViewById(R.id.et30)).setText(String.valueOf(((Transaction)session).fields.getField("REPORTNET").getDoubleValue()));
			for (int k = 0; k < adapter.getCount(); k++) {
				if (((IdNamePair)adapter.getItem(k)).name.equals((((Transaction)session).fields.getField("TRCURR").getIntValue().equals(Integer.valueOf(0))) ? "TL" : g_DBHelper.getCurrencyCode(((Transaction)session).fields.getField("TRCURR").getIntValue()))) {
					currencySpinner.setSelection(k);

					break;
				} 
			}
			((EditText)findViewById(R.id.et28)).setText(String.valueOf(((Transaction)session).fields.getField("TRRATE").getDoubleValue()));
			((EditText)findViewById(R.id.et29)).setText(String.valueOf(((Transaction)session).fields.getField("TRNET").getDoubleValue()));
			if ((((Transaction)session).fields.getField("GENEXCTYP").getIntValue().equals(Integer.valueOf(1))) || (((Transaction)session).fields.getField("GENEXCTYP").getIntValue().equals(Integer.valueOf(0)))){
				((RadioButton)findViewById( R.id.rbgenel1 )).setChecked(true);
			}
			else if (((Transaction)session).fields.getField("GENEXCTYP").getIntValue().equals(Integer.valueOf(2))){
				((RadioButton)findViewById( R.id.rbgenel2 )).setChecked(true);
			}
			else if (((Transaction)session).fields.getField("GENEXCTYP").getIntValue().equals(Integer.valueOf(3))){
				((RadioButton)findViewById( R.id.rbgenel3 )).setChecked(true);
			}
			if (((Transaction)session).fields.getField("LINEEXCTYP").getIntValue().equals(Integer.valueOf(0))){
				((RadioButton)findViewById( R.id.rbline1 )).setChecked(true);
			}
			else if (((Transaction)session).fields.getField("LINEEXCTYP").getIntValue().equals(Integer.valueOf(1))){
				((RadioButton)findViewById( R.id.rbline2 )).setChecked(true);
			}
			else if (((Transaction)session).fields.getField("LINEEXCTYP").getIntValue().equals(Integer.valueOf(2))){
				((RadioButton)findViewById( R.id.rbline3 )).setChecked(true);
			}

		} catch (Exception e) {
		}
	}

	public final boolean matchesQueryValue(Integer conditionContent, String conditionSql, String sqlInfoContent) {

		// Extract value to match
		String valueToMatch = null;
		try {
			valueToMatch = ((String)conditionSql.split("=")[1]).replace("\"", "");
		}catch (Exception e) {
			valueToMatch = null;
		}

		// Extract columnName, tableName and value fields
		String[] sqlInfoParts = sqlInfoContent.replace("_SQLINFO", "").replace("(", "").replace(")", "").replace("\"", "").split(",");
		String columnName = (String)sqlInfoParts[0];
		String tableName = ((String)sqlInfoParts[1]).substring(((String)sqlInfoParts[1]).lastIndexOf('_') + 1);
		String value = "";
		if (sqlInfoParts[2].contains("P101")) {
			String itemCode = g_DBHelper.queryString("ITEMS", "CODE", "LOGICALREF=?", new String[] {String.valueOf(conditionContent)});
			value = ((String)sqlInfoParts[2]).replace("P101", itemCode).replace("+", "");
		}
		
		// Find actual value
		String queryResult = null;
		try {
			if (!columnName.isEmpty() && !tableName.isEmpty() && !value.isEmpty()) {
				Cursor cursor = this.g_DBHelper.queryCursor("SELECT " + columnName + " FROM " + tableName + " WHERE " + value);
				if (cursor.moveToFirst()) {
					queryResult = cursor.getString(cursor.getColumnIndex(columnName));
				}
				cursor.close();
			}
		} catch (Exception e) {
		}
		return valueToMatch.equals(queryResult);
	}

}
