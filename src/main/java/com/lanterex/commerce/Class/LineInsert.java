/*
 * Turns one row of values into a JSON object keyed by column titles, pairing columInfos and
 * ColValues by index.
 */
package com.lanterex.commerce.Class;

import app.data.DocumentInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LineInsert {
    List<DocumentInfo> columInfos;
    Object[] ColValues;
    public LineInsert(List<DocumentInfo> columinfos, Object[] colValues) {
        columInfos = columinfos;
        ColValues = colValues;
    }
    /**
     * ColValues needs at least as many entries as columInfos, or indexing throws. Extra values are
     * ignored, and a JSONException skips only that column.
     */
    public JSONObject parse() {
        JSONObject json = new JSONObject();
        for (int i = 0; i < columInfos.size(); i++) {
            try {
                json.put(columInfos.get(i).title, ColValues[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }
}
