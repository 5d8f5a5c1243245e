/*
 * When a characteristic is picked in the first spinner, this listener records it in the shared
 * selection object and fills the second spinner with that characteristic's values. It reads them
 * from CHARVAL, ordered by VALNO, and puts a blank entry first. Picking a value in the second
 * spinner appends its ID and CODE to the shared selectedItems array. Both JSON objects come from
 * the caller and are changed in place, so the caller sees every update without any return value.
 */
package app.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.util.StringUtils;
import app.data.IdNamePair;

import com.lanterex.commerce.MaterialsActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CharacteristicSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final ActivityHolder host;
    public final JSONObject selection;
    public final Byte sequence;
    public final Spinner spinner;
    public final JSONArray selectedItems;

    public CharacteristicSpinnerListener(ActivityHolder host, JSONObject selection, Byte sequence, Spinner spinner, JSONArray selectedItems) {
        this.host = host;
        this.selection = selection;
        this.sequence = sequence;
        this.spinner = spinner;
        this.selectedItems = selectedItems;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
        try {
            // An id of 0 leaves selection as it was, but the values query below still runs with
            // that id.
            if (((IdNamePair)parent.getAdapter().getItem(position)).id != 0) {
                selection.put("ID", ((IdNamePair)parent.getAdapter().getItem(position)).id);
                selection.put("CODE", ((IdNamePair)parent.getAdapter().getItem(position)).name);
                // The sequence fixed at construction is written each time, so a new pick
                // overwrites ID and CODE under the same SIRANO.
                selection.put("SIRANO", sequence);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MaterialsActivity activity = this.host.activity;
        DbHelper db = activity.db;
        Integer charCodeRef = ((IdNamePair)parent.getAdapter().getItem(position)).id;
        String valuesQuery = "SELECT LOGICALREF, CODE FROM CHARVAL WHERE CHARCODEREF=" + charCodeRef;
        valuesQuery = StringUtils.concat(valuesQuery, " ORDER BY VALNO");

        IdNamePair[] itemsList = null;

        try {
            Cursor values = db.queryCursor(valuesQuery);
            itemsList = new IdNamePair[values.getCount()];
            // One extra slot holds the blank entry: three value rows give four items, with the
            // blank at 0 and the rows at 1 to 3.
            itemsList = new IdNamePair[values.getCount() + 1];
            itemsList[0] = new IdNamePair(0, "");

            // moveToFirst is false when there are no rows, so the list holds only the blank entry.
            if (values.moveToFirst()) {
                int n = 1;
                do {
                    int valueId = values.getInt(0);
                    String name = values.getString(1);
                    itemsList[n] = new IdNamePair(valueId, name);
                    n++;
                } while (values.moveToNext());
            }

            values.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        ArrayAdapter<IdNamePair> arrayAdapter = new ArrayAdapter<IdNamePair>(activity, android.R.layout.simple_spinner_item, itemsList);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Setting a new adapter and listener on every pick rebuilds the value spinner for the
        // current characteristic.
        spinner.setAdapter(arrayAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The blank entry at position 0, which the spinner shows first, adds nothing
                    // to selectedItems.
                    if (((IdNamePair) parent.getAdapter().getItem(position)).id != 0) {
                        JSONObject val = new JSONObject();
                        val.put("ID", ((IdNamePair) parent.getAdapter().getItem(position)).id);
                        val.put("CODE", ((IdNamePair) parent.getAdapter().getItem(position)).name);
                        // This is a linear search by ID, and a match returns early so no duplicate
                        // is added. Earlier values are never removed, so picks from different
                        // characteristics build up in the array.
                        for (int k = 0; k < selectedItems.length(); k++) {
                            if (selectedItems.getJSONObject(k).getInt("ID") == val.getInt("ID")) {
                                return;
                            }
                        }
                        selectedItems.put(val);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
