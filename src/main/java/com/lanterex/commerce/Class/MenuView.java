/*
 * Shows a non-cancelable dialog whose title is topMenuName and whose body is a four-column grid of
 * MenuClass items. Clicking an item closes the dialog and passes the result of IconClass().getMenu
 * for that item's id to the OrderListener. The "Kapat" button only closes the dialog.
 */
package com.lanterex.commerce.Class;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.OrderListener;

import java.util.List;

public class MenuView {
    Context cnx;
    /**
     * Holds the dialog most recently shown by getMenu, so that the grid's click handler can close
     * it. Each call to getMenu replaces it.
     */
    AlertDialog alertDialog = null;
    OrderListener callback;

    public MenuView(Context cnx, OrderListener acallback) {
        this.cnx = cnx;
        this.callback = acallback;
    }

    public void getMenu(List<MenuClass> menuclass, String topMenuName) {
        TextView tv = new TextView(cnx);
        tv.setText(topMenuName);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(16);

        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(cnx);

        LinearLayout lv = new LinearLayout(cnx);

        LinearLayout.LayoutParams  layoutParms = new LinearLayout.LayoutParams (
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lv.setOrientation(LinearLayout.VERTICAL);
        lv.setLayoutParams(layoutParms);
        lv.setPadding(15,0,10,25);
        MyGridView listview = new MyGridView(cnx);
        listview.setAdapter(new GridAdaptor(cnx, menuclass));
        listview.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        listview.setNumColumns(4);
        listview.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Items come from GridAdaptor, so the cast assumes that the adapter returns
                // MenuClass objects from getItemAtPosition.
                MenuClass iconId = (MenuClass) adapterView.getItemAtPosition(position);
                // The field is assigned at the end of getMenu, before any click can arrive, so the
                // open dialog is the one dismissed before the callback runs.
                if (alertDialog != null)
                    alertDialog.dismiss();
                callback.accept(new IconClass().getMenu(iconId.getId()));
            }
        });

        lv.addView(listview);

        alertDialogBuilder.setView(lv);
        alertDialogBuilder.setCustomTitle(tv);
        // setCancelable(false) keeps the BACK key from closing the dialog, so only the button or
        // an item click ends it.
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Kapat",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                    }
                });

        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
