/*
 * Lists the stored short messages from the local SHORTMESSAGE table, newest first, with unread
 * ones in bold. Tapping a message's text marks it read in both the table and the row, without
 * reloading the list. A pull-to-refresh sends a message to handler, which rebuilds the adapter
 * from the table and hides the spinner after one second. The home button returns to HomeActivity
 * with the clear-top flag.
 */
package com.lanterex.commerce;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.common.PrintHelper;

import app.ui.DbHelper;
import app.data.ReportMenu;

import java.util.ArrayList;

public class ShortActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener  {

	public ListView listView;
    public DbHelper database;
    public SwipeRefreshLayout swipeRefresh;
    public MessageAdapter adapter; 
      
    public class ShortMessage{
    	public Integer messageId;
    	public String messageExp;
    	public String date;
    	/**
    	 * 1 means read; any other value is shown as unread in bold.
    	 */
    	public short read;
    	
    	public ShortMessage(Integer messageId, String messageExp, String date, short read) {
    		this.messageId = messageId;
    		this.messageExp = messageExp;
    		this.date = date;
    		this.read = read;
    	}
    }
       
    // Mesaj adapteri
    public class MessageAdapter extends ArrayAdapter
    {
    	// Viewhandler
    	public class ViewHolder {
    		public TextView messageText, messageDate;
    	}
    	
        public MessageAdapter(ArrayList<ShortMessage> arr, Context context) {
            // Each row is built by the getView override, so the layout id passed here is not
            // inflated by the base adapter.
            super(context, R.layout.shortmessage_row, arr);
            // Zebra Renkleri
            int lightColor = Color.parseColor("#F0F0F0");
            int darkColor = Color.parseColor("#D2E4FC");
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	// A recycled row reuses the ViewHolder stored in its tag; only new rows are inflated
        	// and tagged.
        	ViewHolder holder;
        	View view = convertView;
        	ShortMessage message = (ShortMessage)getItem(position);
            // View yoksa yeni oluştur
            if (convertView == null) 
            {
                // Row view ayarlaması
            	holder = new ViewHolder();
            	LayoutInflater listInflater = LayoutInflater.from(getContext());
                view = listInflater.inflate(R.layout.shortmessage_row, parent, false);
                // Viewler
                holder.messageText =(TextView)view.findViewById(R.id.tvMessageText);
                holder.messageDate =(TextView)view.findViewById(R.id.tvMessageDate);
                LinearLayout linearView = (LinearLayout)view.findViewById(R.id.llMessageColor);
                // Assign et
                view.setTag(holder);
            } else {
            	holder = (ViewHolder)view.getTag();
            }
            // Tarih formatla
            String date = DbHelper.formatDate(message.date, ReportMenu.Language.def, ReportMenu.Language.tr);
            // Shows the part of the raw DATE_ after the first space, e.g. "D T" gives "T". A value
            // without a space throws ArrayIndexOutOfBoundsException here.
            holder.messageText.setText(message.messageExp+"\r\n"+message.date.split(" ")[1]);
            final ViewHolder row = holder;
            // A new listener is set on each bind, so a recycled row always updates the message it
            // currently shows. A tap sets the in-memory flag, runs the UPDATE by MESSAGEID and
            // un-bolds the text in place.
            holder.messageText.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) {
					message.read = 1;
					database.execSql("UPDATE SHORTMESSAGE SET READ=1 WHERE MESSAGEID="+String.valueOf(message.messageId));
					row.messageText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				}
            });
            
        	holder.messageDate.setText(date);
        	// Set on every bind, because a recycled view may carry the previous message's bold or
        	// normal style.
        	if (message.read == 1) {
            	holder.messageText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
            else
            { 
            	holder.messageText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            }
        	return view;
        }
    }
    
    /**
     * Ekrandaki liste için ShortMessage listesi döner
     */
    public ArrayList<ShortMessage> loadMessages() {
    	// An empty table gives an empty list. Rows come in DATE_ descending order, so the adapter
    	// shows the newest first.
    	ArrayList<ShortMessage> arr = new ArrayList<ShortMessage>();
    	SQLiteDatabase sqlite = database.getWritableDatabase();
    	Cursor dataSet = sqlite.rawQuery("SELECT * FROM SHORTMESSAGE ORDER BY DATE_ DESC", null);
        if (dataSet.moveToFirst()) {
            do 
            {
            	Integer messageId = dataSet.getInt(dataSet.getColumnIndex("MESSAGEID"));
            	String messageExp = dataSet.getString(dataSet.getColumnIndex("MESSAGEEXP"));
            	String dt = dataSet.getString(dataSet.getColumnIndex("DATE_"));
            	short read = dataSet.getShort(dataSet.getColumnIndex("READ"));
            	arr.add(new ShortMessage(messageId, messageExp, dt, read));
            } while (dataSet.moveToNext());
        }
        dataSet.close();
    	return arr;
    }
    
    // Swipte refresh için handler
	public Handler handler = new Handler(){
	    @Override
	    public void handleMessage(Message msg) {
	    	// Listeyi yeniden doldur
	    	adapter = new MessageAdapter(loadMessages(), getApplicationContext());
	        listView.setAdapter(adapter);
	     
	        // Keeps the refresh indicator visible for one second after the reload, then hides it.
	        swipeRefresh.postDelayed(new Runnable() {
				@Override
				public void run() {
					swipeRefresh.setRefreshing(false);
					
				}
			}, 1000);
	    }
	};
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_short);
        
        database = DbHelper.getInstance(this);
        // Action bar
        PrintHelper.styleActionBar(getActionBar(), "Mesajlar");
        
        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_view);
        swipeRefresh.setOnRefreshListener(this);
    	swipeRefresh.setColorSchemeColors(Color.GRAY, Color.GREEN, Color.BLUE, Color.RED, Color.CYAN);
        // A drag of only 20 units triggers a refresh.
        swipeRefresh.setDistanceToTriggerSync(20);
        swipeRefresh.setSize(SwipeRefreshLayout.DEFAULT);

        // Mesajların yüklenmesi
	    adapter = new MessageAdapter(loadMessages(), getApplicationContext());
        // Listview'a mesajların yüklenmesi
        listView = (ListView) findViewById(R.id.ShortMessagelist);    
        listView.setAdapter(adapter);
        listView.requestLayout();
    }

    // Yenileme isteğini handler'a ilet
    @Override
    public void onRefresh() {
        // The reload runs through the handler instead of directly in the callback.
        handler.sendEmptyMessage(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
   
    @Override
    public void onDestroy() {
    	super.onDestroy();
        // Empties the adapter's list when the activity is destroyed.
        if (adapter != null)
    	{
    		adapter.clear();
    	}
    }	
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
		case android.R.id.home:
			// Returns to HomeActivity using the helper's clear-top start.
			PrintHelper.startActivityClearTop(this, HomeActivity.class);
			return true;
		default:
			return super.onOptionsItemSelected(item);
        }

    }
}
