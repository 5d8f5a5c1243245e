/*
 * Predicate that accepts a DocumentLine whose rowNo equals the given id. Integer.equals compares
 * by value, not identity; any other object type fails the cast.
 */
package app.ui;

import app.data.DocumentLine;
import app.data.Predicate;

import com.lanterex.commerce.KelebekActivity;

public class IdFilter implements Predicate {
    public final Integer id;

    public IdFilter(KelebekActivity.BarcodeParser parser, Integer num) {
        this.id = num;
    }

    @Override
    public boolean test(Object obj) {
        if (((DocumentLine) obj).rowNo.equals(this.id)) {
            return true;
        }
        return false;
    }
}
