/*
 * Plain holder that pairs an activity with a text value and has no behavior.
 */
package app.ui;

import com.lanterex.commerce.KelebekActivity;

public class ListContext {
   public final KelebekActivity activity;
   public final String text;

   public ListContext(KelebekActivity activity, String text) {
      this.activity = activity;
      this.text = text;
   }
}
