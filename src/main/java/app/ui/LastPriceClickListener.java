/*
 * Shows recent line prices for one stock card in a dialog. On click it reads the activity's filter
 * texts to choose transaction codes and check the user's listing right. It then builds a query
 * over the firm's period stock-line table, joined to unit and client cards, and runs it in a
 * QueryTask that writes into TEMP_LASTPRICE. When the task succeeds, its callback fills the dialog
 * through PriceTableBuilder.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import app.common.PrintHelper;
import app.util.StringUtils;
import com.lanterex.commerce.HomeActivity;
import com.lanterex.commerce.MaterialsActivity;

public class LastPriceClickListener implements View.OnClickListener {
   public final MaterialsActivity activity;
   public final Integer cardRef;
   public final Integer clientRef;
   public final Dialog dialog;

   @Override
   public void onClick(View view) {
      Toast toast = null;
      String trCodes = "";
      if(this.activity.rawFilter.toString().contains("Alış")) {
         trCodes = "1";
      }

      // When the filter text contains both words, this later check wins and the codes become
      // "7,8".
      if(this.activity.rawFilter.toString().contains("Satış")) {
         trCodes = "7,8";
      }

      // The right checked follows the filter words: 47 for "Alış" and 48 for "Satış". If the right
      // is refused, a toast is shown and no query is built.
      if(this.activity.rawFilter.toString().contains("Alış") && !this.activity.db.hasUserRight(HomeActivity.currentUser.code, 47, 0)) {
         toast = Toast.makeText(this.activity, "Listeleme yetkisiniz bulunmamaktadır !..  ", 1);
         toast.show();
      } else if(this.activity.rawFilter.toString().contains("Satış") && !this.activity.db.hasUserRight(HomeActivity.currentUser.code, 48, 0)) {
         toast = Toast.makeText(this.activity, "Listeleme yetkisiniz bulunmamaktadır !..  ", 1);
         toast.show();
      } else {
         String trCodeList = trCodes;
         // Purchase codes gain ",14", so "1" becomes "1,14". The sales list "7,8" is used
         // unchanged.
         if(trCodes.startsWith("1")) {
            trCodeList = StringUtils.concat(trCodes, ",14");
         }

         // The access keys for setting 26 feed an IN list below. An empty result means no
         // cypher-code restriction.
         String cyphCodes = this.activity.db.getAccessKeys(26, HomeActivity.currentUser.userId);

         // Table names are prefixed with the database name and padded period number.
         StringBuilder builder = StringUtils.newBuilder("SELECT TOP 13 PREFIXLINE.DATE_ AS 'TARIH', PREFIXLINE.PRICE AS 'FIYAT', PREFIXLINE.LINENET / PREFIXLINE.AMOUNT AS 'NET',CASE PREFIXLINE.VATINC WHEN 0 THEN 'HARIC' ELSE 'DAHIL' END AS 'KDV',UNITSETL.CODE AS 'BIRIM', CLCARD.DEFINITION_ AS 'UNVAN', UNITSETL.LINENR FROM ");
         StringUtils.append(this.activity.db, builder, ".dbo.LG_FFF_");
         builder.append(PrintHelper.padWith(String.valueOf(this.activity.period), 2, '0'));
         builder.append("_");
         builder.append("STLINE");
         builder.append(" PREFIXLINE WITH (NOLOCK) LEFT OUTER JOIN ");
         StringUtils.append(this.activity.db, builder, ".dbo.LG_FFF_UNITSETL UNITSETL WITH (NOLOCK) ON PREFIXLINE.UOMREF=UNITSETL.LOGICALREF LEFT OUTER JOIN ");
         builder.append(this.activity.db.getFirmDbName());
         builder.append(".dbo.LG_FFF_CLCARD CLCARD WITH (NOLOCK)  ON PREFIXLINE.CLIENTREF=CLCARD.LOGICALREF ");
         // The restriction is appended right after the CLCARD join's ON condition, so it narrows
         // that join rather than the WHERE clause. With no keys, the blank keeps WHERE separated
         // from the join.
         if(cyphCodes.length() != 0) {
            cyphCodes = StringUtils.buildTriple("AND (CLCARD.CYPHCODE IN(", cyphCodes, "))");
         } else {
            cyphCodes = " ";
         }

         StringUtils.appendAll(builder, cyphCodes, "WHERE (PREFIXLINE.LINETYPE IN(0,5)) AND (PREFIXLINE.TRCODE IN (", trCodeList, ") ) AND (PREFIXLINE.STOCKREF = ");
         String query = builder.append(this.cardRef).append(") ").toString();
         // Rows are limited to this client only when the third filter says "Bu Müşteri" and
         // clientRef is positive.
         if(this.activity.rawFilter3.toString().contains("Bu Müşteri") && this.clientRef != null && this.clientRef.intValue() > 0) {
            query = StringUtils.newBuilderWith(query, " AND (PREFIXLINE.CLIENTREF=").append(this.clientRef).append(") ").toString();
         }

         query = StringUtils.concat(query, "ORDER BY PREFIXLINE.DATE_ DESC");

         try {
            if(query == null) {
               Toast.makeText(this.activity, "Sorgu seçilmeli. ", 1).show();
               return;
            }

            QueryTask task = new QueryTask(this.activity, query, "TEMP_LASTPRICE", true);
            task.execute(new String[0]);
            final Dialog resultDialog = this.dialog;
            // The callback captures the dialog so the table is filled only after the query
            // succeeds. On failure nothing is shown.
            task.callback = new QueryTask.Callback() {
               @Override
               public void onResult(boolean success) {
                  if(success) {
                     new PriceTableBuilder(LastPriceClickListener.this.activity, resultDialog).fillTable("TEMP_LASTPRICE", null);
                  }
               }
            };
            return;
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

   public LastPriceClickListener(MaterialsActivity activity, Integer cardRef, Integer clientRef, Dialog dialog) {
      this.activity = activity;
      this.cardRef = cardRef;
      this.clientRef = clientRef;
      this.dialog = dialog;
   }
}
