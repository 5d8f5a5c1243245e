/*
 * Click handler that lists the price-list rows for one card in a dialog, if the current user holds
 * right 50. It builds a PRCLIST query with type 2 for the given card ref, joined to unit and
 * payment plan codes. PriceListView then loads the results into TEMP_DEFPRICE.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import com.lanterex.commerce.HomeActivity;
import com.lanterex.commerce.SeePriceActivity;

public class PriceListClickListener implements View.OnClickListener {
    public final SeePriceActivity priceActivity;
    public final Integer cardRef;
    public final Dialog dialog;

    public PriceListClickListener(SeePriceActivity priceActivity, Integer cardRef, Dialog dialog) {
        this.priceActivity = priceActivity;
        this.cardRef = cardRef;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        Toast message;
        if (priceActivity.database.hasUserRight(HomeActivity.currentUser.code, 50, 0)) {
            try {
                String tableName = "TEMP_DEFPRICE";
                Byte priceType = 2;
                Integer rightCode = 124;
                // The access keys for right 124 limit CYPHCODE; an empty key string adds no
                // filter.
                String rights = priceActivity.database.getAccessKeys(rightCode, HomeActivity.currentUser.userId);

                String query = "SELECT COALESCE(PAYPLANS.CODE, '') ODEME_KODU, PRCLIST.PRICE FIYAT, PRCLIST.INCVAT, PRCLIST.GRPCODE PRC_GRPCODE," +
                        "UNITSETL.CODE BIRIM, PRCLIST.CLIENTCODE CH_KODU, PRCLIST.CLSPECODE OZEL_KODU, PRCLIST.PRIORITY ONCELIK, PRCLIST.ORDERNR SIRA_NO, UNITSETL.LINENR " +
                        "FROM PRCLIST " +
                        "LEFT OUTER JOIN UNITSETL ON PRCLIST.UOMREF=UNITSETL.LOGICALREF " +
                        "LEFT OUTER JOIN PAYPLANS ON PRCLIST.PAYPLANREF=PAYPLANS.LOGICALREF " +
                        "WHERE (PRCLIST.PTYPE=" + priceType + ")" + " AND (PRCLIST.CARDREF = " + String.valueOf(cardRef) + ") " +
                        ((rights.length() != 0) ? "AND (PRCLIST.CYPHCODE IN(" + rights + "))" : " ");

                // The highest priority is listed first.
                query += "ORDER BY PRCLIST.PRIORITY DESC";
                PriceListView load = new PriceListView(priceActivity, dialog);
                load.loadPrices(tableName, query);
                return;
            } catch (Exception e) {
                return;
            } catch (OutOfMemoryError e) {
                message = Toast.makeText(priceActivity, "HATA :" + e.toString(), Toast.LENGTH_LONG);
            }
        } else {
            message = Toast.makeText(priceActivity, "Listeleme yetkisiniz bulunmamaktadır !..  ", Toast.LENGTH_LONG);
        }
        // Reached only when the right is missing or memory ran out.
        message.show();
    }
}
