/*
 * Lists the defined purchase or sales prices of one stock card in a dialog. The activity's second
 * filter text decides which listing right is checked, and which price type and access-key setting
 * are used. The resulting PRCLIST query is joined to units and payment plans. It is passed, with
 * the TEMP_DEFPRICE table name, to PriceTableBuilder, which fills the dialog.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import app.util.StringUtils;
import com.lanterex.commerce.HomeActivity;
import com.lanterex.commerce.MaterialsActivity;

public class PriceListClickListener2 implements View.OnClickListener {
   public final MaterialsActivity activity;
   public final Integer cardRef;
   public final Dialog dialog;

   public PriceListClickListener2(MaterialsActivity activity, Integer cardRef, Dialog dialog) {
      this.activity = activity;
      this.cardRef = cardRef;
      this.dialog = dialog;
   }

   @Override
   public void onClick(View view) {
      Toast toast = null;
      // Right 49 guards "Alış" listings and right 50 guards "Satış". Without the right, a toast is
      // shown and no query runs.
      if(this.activity.rawFilter2.toString().contains("Alış") && !this.activity.db.hasUserRight(HomeActivity.currentUser.code, 49, 0)) {
         toast = Toast.makeText(this.activity, "Listeleme yetkisiniz bulunmamaktadır !..  ", 1);
         toast.show();
      } else if(this.activity.rawFilter2.toString().contains("Satış") && !this.activity.db.hasUserRight(HomeActivity.currentUser.code, 50, 0)) {
         toast = Toast.makeText(this.activity, "Listeleme yetkisiniz bulunmamaktadır !..  ", 1);
         toast.show();
      } else {
         try {
            Integer settingId;
            byte priceType;
            // Any text without "Alış", including a filter with neither word, falls through to
            // price type 2 and setting 124.
            if(this.activity.rawFilter2.toString().contains("Alış")) {
               settingId = Integer.valueOf(123);
               priceType = 1;
            } else {
               settingId = Integer.valueOf(124);
               priceType = 2;
            }

            String cyphCodes = this.activity.db.getAccessKeys(settingId, HomeActivity.currentUser.userId);
            // Access keys, when present, restrict rows by CYPHCODE. Rows are listed highest
            // PRIORITY first.
            String query = "SELECT COALESCE(PAYPLANS.CODE, '') ODEME_KODU, PRCLIST.PRICE FIYAT, PRCLIST.INCVAT, PRCLIST.GRPCODE PRC_GRPCODE,UNITSETL.CODE BIRIM, PRCLIST.CLIENTCODE CH_KODU, PRCLIST.CLSPECODE OZEL_KODU, PRCLIST.PRIORITY ONCELIK, PRCLIST.ORDERNR SIRA_NO, UNITSETL.LINENR FROM PRCLIST LEFT OUTER JOIN UNITSETL ON PRCLIST.UOMREF=UNITSETL.LOGICALREF LEFT OUTER JOIN PAYPLANS ON PRCLIST.PAYPLANREF=PAYPLANS.LOGICALREF WHERE (PRCLIST.PTYPE=" + priceType + ")" + " AND (PRCLIST.CARDREF = " + String.valueOf(this.cardRef) + ") " + (cyphCodes.length() != 0 ? "AND (PRCLIST.CYPHCODE IN(" + cyphCodes + "))" : " ") + "ORDER BY PRCLIST.PRIORITY DESC";
            PriceTableBuilder loader = new PriceTableBuilder(this.activity, this.dialog);
            loader.fillTable("TEMP_DEFPRICE", query);
         } catch (Exception e) {
            return;
         } catch (OutOfMemoryError e) {
            StringBuilder message = StringUtils.newBuilder("HATA :");
            toast = Toast.makeText(this.activity, message.append(e.toString()).toString(), 1);
         }

         if(toast != null) {
            toast.show();
            return;
         }
      }

   }
}
