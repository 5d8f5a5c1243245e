package com.lanterex.commerce;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.common.PrintHelper;
import app.pos.core.BgListener;
import app.ui.DbHelper;
import app.data.SerializeStorage;
import app.data.Predicate;
import app.erp.records.LineSet;
import app.pos.core.records.CardStore;
import app.erp.records.SessionData;
import app.erp.records.Table;
import app.erp.records.Callbacks;
import app.erp.records.Record;
import app.erp.records.TransactionPoster;
import app.util.StringUtils;

import java.io.File;
import java.util.List;
import java.util.Objects;

public class OrderEnterActivity extends Activity implements View.OnClickListener,
        BgListener {

    public static SessionData session;
    public LinearLayout buttonBar;
    public CheckBox cbxAffectRisk;
    public Callbacks cardStore;
    public DbHelper database;
    public int height;
    public int lineRef;
    public Integer amountRef;
    public AlertDialog dialog;
    public TextView total;
    public boolean editable;
    public Integer lineID;
    public boolean modifyLineMode;
    public int selectedLine;
    public int countValue;
    public Short status;
    public String validateStr;
    public List<Integer> highlightedRefs;
    public List<Integer> excludedIds;
    public String lastCode;
    public Handler handler;
    public Runnable refreshTask;


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {


        super.onCreateContextMenu(menu, v, menuInfo);


        // -1 means no line is selected, and then no menu items are added at all.
        if (this.selectedLine != -1) {

            String title;

            Table table = StringUtils.getTable(this, ((TransactionPoster)session).docRef);
            Record rec = (Record)((LineSet)table).getItem(this.selectedLine);

            // Type-0 lines take their header title from the item's NAME looked up by STOCKREF;
            // every other line type gets the fixed discount title.
            if (rec.findField("LINETYPE").getValue().equals(0))
            {

                DbHelper db = this.database;
                String str1 = StringUtils.startQuery("LOGICALREF=").append(rec.findField("STOCKREF").getValue()).toString();

                Objects.requireNonNull(db);
                Cursor cursor = null;
                try {

                    cursor = db.queryCursor("SELECT NAME FROM ITEMS WHERE " + str1);

                    title = null;

                    // Title stays null when no ITEMS row matches, so the menu header is set to
                    // null.
                    if (cursor.moveToFirst()) {

                        title = cursor.getString(0);
                    }

                } finally {

                    // Closing in finally releases the cursor even if reading the row throws.
                    if (cursor != null)
                        cursor.close();
                }

            }
            else {
                title = "İndirim";
            }



            menu.setHeaderTitle(title);
            // Every item reuses the view's id, so the item id alone cannot tell these entries
            // apart.
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "Düzelt");
            menu.add(Menu.NONE, v.getId(), Menu.NONE, "Sil");
            menu.add(Menu.NONE, v.getId(), Menu.NONE,
                    "Satır Açıklaması");


            // The variant entry appears only for type-0 lines whose item has CANCONFIGURE equal to
            // 1.
            if (
                    rec.findField("LINETYPE").getValue().equals(0) &&
                    Integer.valueOf(this.database.queryInt("ITEMS", "CANCONFIGURE", "LOGICALREF=?",
                            new String[]{StringUtils.getFieldString(rec, "STOCKREF")})).equals(1)  ) {


                menu.add(Menu.NONE, v.getId(), Menu.NONE,
                        "Variant Seç");
            }

            LineSet orderLines2 = (LineSet) StringUtils.getTable(this, ((TransactionPoster)session).docRef);


            // Alternatives are offered when a type-1 line refers to this line.
            Record itemRecord = (Record) PrintHelper.findFirstInList(orderLines2.items
                    , new Predicate()
                    {


                        @Override
                        public boolean test(Object object)
                        {

                            final Record item = (Record)object;

                            // This compares against lineRef, not selectedLine.
                            return item.findField("LINETYPE").getValue().equals(1)
                                    && item.findField("LOGICALREF").getValue()
                                    .equals(OrderEnterActivity.this.lineRef);
                        }
                    });



            if (itemRecord != null) {
                menu.add(Menu.NONE, v.getId(), Menu.NONE,
                        "Alternatif Ürün Seç");
            }

        }
    }






    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Drops a pending refreshTask so it cannot run after the activity is gone.
        this.handler.removeCallbacks(this.refreshTask);
        if (this.dialog != null)
            this.dialog = null;

        LinearLayout ll = this.buttonBar;
        if (ll != null)
            ll.removeAllViews();

        ((TransactionPoster)session).reset();
        // The session is static, so clearing it keeps a later instance from picking up this one's
        // state.
        session = null;

        MyApplication.connected = true;

        this.database.close();
        ((CardStore) this.cardStore).close();
        this.cardStore = null;

        if (this.excludedIds != null) {

            this.excludedIds.clear();
            this.excludedIds = null;
        }

        if (this.highlightedRefs != null) {

            this.highlightedRefs.clear();
            this.highlightedRefs = null;
        }

        // A non-editable screen returns to HomeActivity and ends the process; the return skips the
        // file cleanup below.
        if (!this.editable) {
            finish();
            PrintHelper.startActivityClearTop(this, HomeActivity.class);

            System.exit(0);
            return;
        }


        SerializeStorage ss = SerializeStorage.getInstance();
        File file = new File(ss.directoryPath);
        if (file.isDirectory()) {


            try {

                // Deletes the file named by lastCode inside the storage directory; any exception
                // is swallowed.
                File r = new File(SerializeStorage.getInstance().directoryPath + "/" + this.lastCode);
                r.delete();

            }catch (Exception e)
            {

            }
        }

    }}
