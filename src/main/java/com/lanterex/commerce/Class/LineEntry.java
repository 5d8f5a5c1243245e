/*
 * Builds one priced document line for an item. The second constructor first reads the document
 * type and the caricode, carispecode and Paydefref values. It then loads the item row, the unit
 * list and the main unit. Next it runs a fixed cascade of PRCLIST lookups, where each later step
 * runs only while no row has been found. The chosen price is then converted to local currency at
 * the rate for the document date. Finally it is made VAT-exclusive for wholesale documents or
 * VAT-inclusive for retail ones. The first constructor only loads the unit list.
 */
package com.lanterex.commerce.Class;

import android.database.Cursor;

import com.lanterex.commerce.Helper;
import com.lanterex.commerce.HomeActivity;
import com.lanterex.commerce.TransferService;
import app.common.PrintHelper;
import app.data.ProductItem;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LineEntry {
    public int unitsetf = 0;
    public int cardtype, tracktype, canconfigure;
    public double price = 0.0;
    public double sellvat = 0.0;
    /**
     * 1 when price includes VAT and 0 when it does not. After the VAT step it is 1 on retail
     * documents and 0 on wholesale ones, except that wholesale ORFICHE lines keep whatever the
     * price row gave.
     */
    public int vatinc = 0;
    /**
     * Unit the line is priced in: the barcode unit when a nonzero one is passed, otherwise the
     * main unit.
     */
    public int unitlineref = 0;
    public int itemref = 0;
    /**
     * Currency code of the chosen price row; 0 or the period's local type means no exchange
     * conversion.
     */
    public short prcurr = 0;
    /**
     * Copy of price taken when a row is chosen, so it skips the later currency conversion and VAT
     * adjustment.
     */
    public double prprice = 0.0;
    public String itemName = "";
    private String ItemCyphCode;
    private HashMap<String, Object> map;
    /**
     * Price-list type, 1 or 2 as returned by setPtype; it filters PRCLIST.PTYPE and picks which
     * work setting supplies priorty.
     */
    private int Ptype = 2;
    private int RightItem = 124;
    private String priorty = "";
    private String carispecode = "";
    private String caricode = "";
    private Integer Paydefref = 0;
    private int mal_unitlineref = 0;
    /**
     * Exchange rate used by the currency step; stays 0 when prcurr needed no conversion.
     */
    private double pricerate = 0.0;
    private short pTrcode = 0;
    private String pDoc = "";
    /**
     * One entry per unit of the item in LINENR order, rebuilt by unitSet.
     */
    public List<ProductItem> unitInfos = new ArrayList<>();

    /**
     * Loads only the unit list; item data, prices and VAT stay at their defaults.
     */
    public LineEntry(Integer itemref) {
        this.itemref = itemref;
        unitSet();
    }
    /**
     * Order matters: pTrcode and pDoc must be set before itemSet reads them to pick the VAT rate,
     * and setDef must run before the lookups read caricode, carispecode and Paydefref. tableName,
     * tmpTrcode, ItemCyphCode, map and belgePerakende must not be null, since they are
     * dereferenced or unboxed.
     */
    public LineEntry(Integer ItemId, String ItemCyphCode, HashMap<String, Object> map,Date belgeTarih, Boolean belgePerakende,String tableName,Short tmpTrcode,Integer bar_unitlineref) {
        this.ItemCyphCode = ItemCyphCode;
        this.map = map;
        this.Ptype = setPtype(tableName, tmpTrcode);
        this.pTrcode=tmpTrcode;
        this.pDoc=tableName;
        setDef();
        // The priority text passed to the lookups below comes from work setting 27 for type 2 and
        // 29 for type 1.
        if(Ptype ==2)
            this.priorty = TransferService.databaseadapter.getWorkInfoText(27);
        else
            this.priorty = TransferService.databaseadapter.getWorkInfoText(29);
        itemSet(ItemId);
        // itemref stays 0 when no ITEMS row matched, for example when the cyphcode filter excludes
        // the item; the line then keeps a zero price and default VAT fields.
        if (itemref > 0) {
            unitSet();

            Cursor mal_unitlineref_cursor = TransferService.databaseadapter.queryCursor("SELECT * FROM UNITSETL WHERE UNITSETREF=" + unitsetf + " AND LINENR=1");
            if (mal_unitlineref_cursor.moveToFirst()) {
                mal_unitlineref = mal_unitlineref_cursor.getInt(mal_unitlineref_cursor.getColumnIndex("LOGICALREF"));
            }
            mal_unitlineref_cursor.close();

            // From here on, the first step that finds a row fixes the price, VAT flag and
            // currency; later steps test retmap and are skipped.
            HashMap<String, String> retmap = null;
            //CARI CODE
            if (retmap == null && caricode.length() != 0) {
                retmap = TransferService.databaseadapter.getPriceRow(itemref, mal_unitlineref, Ptype, 0, "", "", "", TransferService.databaseadapter.getAccessKeys(RightItem, HomeActivity.currentUser.userId), caricode, null);
                if (retmap != null) {
                    this.price = prprice = Double.parseDouble(retmap.get("PRICE"));
                    this.vatinc = Integer.parseInt(retmap.get("INCVAT"));
                    this.prcurr = Short.parseShort(retmap.get("CURRENCY"));
                } else {
                    //CARI DETAYLI KONTROL
                    class cariFiyat {
                        /**
                         * Scans this item's price rows of the document's PTYPE and strips "*" from CLIENTCODE. It
                         * returns the first row whose remainder is a prefix of clientcode, so a
                         * row "12*" matches clients "120" and "12A". A row holding only "*" never
                         * matches, because stripping leaves it empty.
                         */
                        HashMap<String, String> getFiyat(String clientcode, Integer tmpItemsref, Integer topValue, String... OrderBy) {
                            String orderAdd = "";
                            // Only OrderBy[0] is used, and a null or zero topValue adds no LIMIT.
                            if (OrderBy.length != 0) orderAdd = "  " + OrderBy[0];
                            String limitAdd = "";
                            if (topValue != null && topValue != 0) limitAdd = "LIMIT " + topValue;
                            HashMap<String, String> map = null;
                            Cursor tmpPrclist = TransferService.databaseadapter.queryCursor("SELECT * FROM PRCLIST WHERE PTYPE=" + Ptype + " AND CARDREF=" + tmpItemsref + " " + orderAdd + " " + limitAdd);
                            if (tmpPrclist.moveToFirst()) {
                                do {
                                    String tmp_ = tmpPrclist.getString(tmpPrclist.getColumnIndex("CLIENTCODE")).replace("*", "");
                                    if (tmp_.length() > 0 && clientcode.startsWith(tmp_)) {
                                        map = new HashMap<>();
                                        for (int i = 0; i < tmpPrclist.getColumnCount(); i++)
                                            map.put(tmpPrclist.getColumnName(i), tmpPrclist.getString(i));
                                        break;
                                    }
                                } while (tmpPrclist.moveToNext());
                            }
                            if (tmpPrclist != null) tmpPrclist.close();
                            return map;
                        }
                    }
                    // Rows are scanned newest first, so the newest row whose prefix matches the
                    // client code wins.
                    retmap = new cariFiyat().getFiyat(caricode, itemref, null, "ORDER BY LOGICALREF DESC");
                    if (retmap != null) {
                        this.price = prprice = Double.parseDouble(retmap.get("PRICE"));
                        this.vatinc = Integer.parseInt(retmap.get("INCVAT"));
                        this.prcurr = Short.parseShort(retmap.get("CURRENCY"));
                    } else {
                        // Last caricode fallback: the newest single row stored under client code
                        // "*".
                        retmap = TransferService.databaseadapter.getPriceRow(itemref, mal_unitlineref, Ptype, 0, "", "", "", TransferService.databaseadapter.getAccessKeys(RightItem, HomeActivity.currentUser.userId), "*", 1, " ORDER BY LOGICALREF DESC");
                        if (retmap != null) {
                            this.price = prprice = Double.parseDouble(retmap.get("PRICE"));
                            this.vatinc = Integer.parseInt(retmap.get("INCVAT"));
                            this.prcurr = Short.parseShort(retmap.get("CURRENCY"));
                        }
                    }
                }
            }
            // Reached only when the caricode steps found nothing or caricode is empty.
            if (retmap == null && carispecode.length() != 0) {
                retmap = TransferService.databaseadapter.getPriceRow(itemref, mal_unitlineref, Ptype, 0, carispecode, "", "", TransferService.databaseadapter.getAccessKeys(RightItem, HomeActivity.currentUser.userId), "", null);
                if (retmap != null) {
                    this.price = prprice = Double.parseDouble(retmap.get("PRICE"));
                    this.vatinc = Integer.parseInt(retmap.get("INCVAT"));
                    this.prcurr = Short.parseShort(retmap.get("CURRENCY"));
                }
            }
            //ODEME PLAN
            if (retmap == null && Paydefref != 0) {
                // Newest row for payment plan Paydefref in the main unit.
                retmap = TransferService.databaseadapter.getPriceRow(itemref, mal_unitlineref, Ptype, Paydefref, "", "", "", TransferService.databaseadapter.getAccessKeys(RightItem, HomeActivity.currentUser.userId), "", 1, " ORDER BY LOGICALREF DESC");
                if (retmap != null) {
                    this.price = prprice = Double.parseDouble(retmap.get("PRICE"));
                    this.vatinc = Integer.parseInt(retmap.get("INCVAT"));
                    this.prcurr = Short.parseShort(retmap.get("CURRENCY"));
                }
            }
            // Barcode-unit steps apply only when a nonzero barcode unit differs from the main
            // unit; a barcode that is the main unit falls through to the main-unit priority lookup
            // below.
            if (bar_unitlineref != null && bar_unitlineref != 0 && bar_unitlineref != mal_unitlineref) {
                if (retmap == null && Paydefref != 0) {
                    retmap = TransferService.databaseadapter.getPriceRow(itemref, bar_unitlineref, Ptype, Paydefref, "", "", "", TransferService.databaseadapter.getAccessKeys(RightItem, HomeActivity.currentUser.userId), "", null);
                    if (retmap == null) {
                        retmap = TransferService.databaseadapter.getPriceRow(itemref, mal_unitlineref, Ptype, Paydefref, "", "", "", TransferService.databaseadapter.getAccessKeys(RightItem, HomeActivity.currentUser.userId), "", null);
                        if(retmap!=null) {
                            // A main-unit price is rescaled to the barcode unit by multiplying it
                            // with PrintHelper.ratio of that unit's CONVFACT1 and CONVFACT2.
                            // getUnitConversionItem must return both as Double, or the casts fail.
                            Double tmp_price= Double.parseDouble(retmap.get("PRICE"));
                            HashMap<String, Object> mapp=TransferService.databaseadapter.getUnitConversionItem(itemref,bar_unitlineref);
                            retmap.put("PRICE",String.valueOf(tmp_price*PrintHelper.ratio((Double) mapp.get("CONVFACT1"),(Double) mapp.get("CONVFACT2"))));
                        }
                    }
                }
                if (retmap == null) {
                    // Then the barcode unit under the priority text, then under no priority.
                    retmap = TransferService.databaseadapter.getPriceRow(itemref, bar_unitlineref, Ptype, 0, "", priorty, "", TransferService.databaseadapter.getAccessKeys(RightItem, HomeActivity.currentUser.userId), "", null);
                }

                if (retmap == null) {
                    retmap = TransferService.databaseadapter.getPriceRow(itemref, bar_unitlineref, Ptype, 0, "", "", "", TransferService.databaseadapter.getAccessKeys(RightItem, HomeActivity.currentUser.userId), "", null);
                }

                //TUM FIYATLAR
                if (retmap == null) {
                    // Last barcode step: the main unit's priority price, rescaled to the barcode
                    // unit in the same way as above.
                    retmap = TransferService.databaseadapter.getPriceRow(itemref, mal_unitlineref, Ptype, 0, "", priorty, "", TransferService.databaseadapter.getAccessKeys(RightItem, HomeActivity.currentUser.userId), "", null);
                    if (retmap != null) {
                        Double tmp_price= Double.parseDouble(retmap.get("PRICE"));
                        HashMap<String, Object> mapp=TransferService.databaseadapter.getUnitConversionItem(itemref,bar_unitlineref);
                        retmap.put("PRICE",String.valueOf(tmp_price*PrintHelper.ratio((Double) mapp.get("CONVFACT1"),(Double) mapp.get("CONVFACT2"))));
                    }
                }
                if (retmap != null) {
                    this.price = prprice = Double.parseDouble(retmap.get("PRICE"));
                    this.vatinc = Integer.parseInt(retmap.get("INCVAT"));
                    this.prcurr = Short.parseShort(retmap.get("CURRENCY"));
                }
            }
            if (retmap == null) {
                // Main-unit priority price, newest row first. When no barcode unit is given and no
                // key matched, this is the first step that runs.
                retmap = TransferService.databaseadapter.getPriceRow(itemref, mal_unitlineref, Ptype, 0, "", priorty, "", TransferService.databaseadapter.getAccessKeys(RightItem, HomeActivity.currentUser.userId), "", null, "ORDER BY LOGICALREF DESC ");
                if (retmap != null) {
                    this.price = prprice = Double.parseDouble(retmap.get("PRICE"));
                    this.vatinc = Integer.parseInt(retmap.get("INCVAT"));
                    this.prcurr = Short.parseShort(retmap.get("CURRENCY"));
                }
            }

            // When work setting 90 contains "EVET", a missing priority price leaves the line at
            // price 0 instead of trying every unit.
            Boolean priorityMandatory = TransferService.databaseadapter.getWorkInfoValue(90).contains("EVET");
            if (retmap == null && !priorityMandatory) {
                Cursor itcursor;
                // Tries each of the item's units in LINENR order and keeps the first one with a
                // nonzero price. A zero-price row is recorded but the scan goes on, so if every
                // row is zero the last row's values remain.
                String tmpItmQuery = "SELECT * FROM ITMUNITA WHERE ITEMREF=" + itemref + " ORDER BY LINENR";
                itcursor = TransferService.databaseadapter.queryCursor(tmpItmQuery);
                if (itcursor.moveToNext()) {
                    do {
                        retmap = TransferService.databaseadapter.getPriceRow(itemref, itcursor.getInt(itcursor.getColumnIndex("UNITLINEREF")), Ptype, 0, "", "", "", TransferService.databaseadapter.getAccessKeys(RightItem, HomeActivity.currentUser.userId), "", null);
                        if (retmap != null) {
                            this.price = prprice = Double.parseDouble(retmap.get("PRICE"));
                            this.vatinc = Integer.parseInt(retmap.get("INCVAT"));
                            this.prcurr = Short.parseShort(retmap.get("CURRENCY"));
                            if (this.price != 0d) {
                                HashMap<String, Object> mapp = TransferService.databaseadapter.getUnitConversionItem(itemref,bar_unitlineref==null || bar_unitlineref==0?mal_unitlineref:bar_unitlineref);
                                // Converts the found unit's price to the target unit by dividing
                                // by the found unit's ratio and multiplying by the target's ratio.
                                // The target is the barcode unit when given, else the main unit;
                                // prprice keeps the unconverted value.
                                this.price /= PrintHelper.ratio(itcursor.getDouble(itcursor.getColumnIndex("CONVFACT1")), itcursor.getDouble(itcursor.getColumnIndex("CONVFACT2")));
                                this.price *= PrintHelper.ratio((Double) mapp.get("CONVFACT1"), (Double) mapp.get("CONVFACT2"));
                                break;
                            }
                        }
                    } while (itcursor.moveToNext());
                }
                if (itcursor != null) itcursor.close();
            }

	        if (bar_unitlineref != null && bar_unitlineref != 0) unitlineref = bar_unitlineref;
	        else unitlineref = mal_unitlineref;


            // Example: a price of 10 in a foreign currency at rate 32.5 on belgeTarih becomes 325,
            // rounded by Helper.RoundToNearest to Global.getPenny(). A rate of 0 sets the price to
            // 0 rather than keeping the foreign amount.
            if (prcurr != TransferService.databaseadapter.getPeriodLocalType() && prcurr != 0) {
                //DOVIZ KONTROL
                pricerate = TransferService.databaseadapter.getExchangeRate((int) prcurr, belgeTarih);

                if (pricerate != 0 && this.price != 0) {
                    this.price = Helper.RoundToNearest(this.price * pricerate, Global.getPenny());
                } else {
                    this.price = 0;
                }
            }


            if (!belgePerakende) {
                //TOPTAN SATIS KDV'siz
                if (vatinc == 1 && !tableName.contains("ORFICHE")) {
                    this.price = this.price / ((sellvat + 100) / 100);
                    // Formatting with the English locale gives the user's fixed decimals. Grouping
                    // commas are removed because Double.parseDouble would reject "1,234.50".
                    NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
                    nf.setMaximumFractionDigits(HomeActivity.currentUser.decimals);
                    nf.setMinimumFractionDigits(HomeActivity.currentUser.decimals);
                    this.price = Double.parseDouble(nf.format(this.price).replace(",", ""));
                    this.vatinc = 0;
                }
            } else {
                //PERAKENDE SATIS KDV'LI
                if (vatinc == 0) {
                    // Retail lines are stored with VAT: 100 at sellvat 18 becomes 118, then
                    // rounded to the user's decimals.
                    this.price = this.price * ((sellvat + 100) / 100);
                    this.price = Helper.RoundToNearest(this.price, HomeActivity.currentUser.decimals);
                    this.vatinc = 1;
                }
            }
        }
    }
    /**
     * Reads the item row into the fields. ItemCyphCode is pasted into an SQL IN list, so it must
     * be empty or a comma-separated list of values. When no row matches, every field keeps its
     * earlier value.
     */
    private void itemSet(Integer value) {
        String where = "LOGICALREF=" + value;
        if (ItemCyphCode.length() != 0) {
            where += " AND (CYPHCODE IN (" + ItemCyphCode + ") ) ";
        }
        Cursor tmpItems = TransferService.databaseadapter.queryCursor("SELECT LOGICALREF, NAME, UNITSETREF, VAT, SELLVAT, SELLPRVAT, CARDTYPE, TRACKTYPE, CANCONFIGURE, SELLPRVAT, RETURNPRVAT FROM ITEMS WHERE " + where);
        if (tmpItems.moveToFirst()) {
            this.itemref = tmpItems.getInt(tmpItems.getColumnIndex("LOGICALREF"));
            this.itemName = tmpItems.getString(tmpItems.getColumnIndex("NAME"));
            this.unitsetf = tmpItems.getInt(tmpItems.getColumnIndex("UNITSETREF"));
            this.sellvat = tmpItems.getDouble(tmpItems.getColumnIndex("SELLVAT"));

            // sellvat defaults to SELLVAT. INVOICE documents with trcode 7 take SELLPRVAT, trcode
            // 2 or 3 take RETURNPRVAT, and trcode 1 takes VAT.
            if(pDoc.contains("INVOICE") && (pTrcode==7 || pTrcode==2 || pTrcode==3 || pTrcode==1)) {
                if(pTrcode==7) this.sellvat = tmpItems.getDouble(tmpItems.getColumnIndex("SELLPRVAT"));
                if(pTrcode==2 || pTrcode==3) this.sellvat = tmpItems.getDouble(tmpItems.getColumnIndex("RETURNPRVAT"));
                if(pTrcode==1) this.sellvat = tmpItems.getDouble(tmpItems.getColumnIndex("VAT"));
            }

            this.cardtype = tmpItems.getInt(tmpItems.getColumnIndex("CARDTYPE"));
            this.tracktype = tmpItems.getInt(tmpItems.getColumnIndex("TRACKTYPE"));
            this.canconfigure = tmpItems.getInt(tmpItems.getColumnIndex("CANCONFIGURE"));
        }
        if(tmpItems!=null) tmpItems.close();
    }
    /**
     * Copies the optional keys from map, and a missing key leaves the field's default. Paydefref
     * must be stored as an Integer, or the cast throws ClassCastException.
     */
    private void setDef() {
        if(map.containsKey("caricode"))
            caricode = map.get("caricode").toString();
        if(map.containsKey("carispecode"))
            carispecode = map.get("carispecode").toString();
        if(map.containsKey("Paydefref"))
            Paydefref = (Integer) map.get("Paydefref");
    }
    /**
     * Rebuilds unitInfos from ITMUNITA joined to UNITSETL; clearing first stops repeated calls
     * from duplicating entries. A unit with no UNITSETL row gets a null code. Any exception ends
     * the fill and keeps the entries added so far.
     */
    private void unitSet() {
        unitInfos.clear();
        if (itemref > 0) {
            try {
                Cursor curunits = TransferService.databaseadapter.queryCursor("SELECT U.CODE, I.UNITLINEREF, U.LINENR, I.CONVFACT1, I.CONVFACT2 FROM ITMUNITA I LEFT OUTER JOIN UNITSETL U ON U.LOGICALREF=I.UNITLINEREF WHERE I.ITEMREF = " + itemref + " ORDER BY U.LINENR");
                if (curunits.moveToFirst()) {
                    do {
                        unitInfos.add(new ProductItem(
                                curunits.getInt(curunits.getColumnIndex("UNITLINEREF")),
                                curunits.getString(curunits.getColumnIndex("CODE")),
                                curunits.getInt(curunits.getColumnIndex("LINENR")),
                                curunits.getDouble(curunits.getColumnIndex("CONVFACT1")),
                                curunits.getDouble(curunits.getColumnIndex("CONVFACT2"))
                        ));
                    } while (curunits.moveToNext());
                }
                curunits.close();
            } catch (Exception e) {
            }
        }
    }
    /**
     * Returns 1 for INVOICE or STFICHE documents with trcode 1 and for ORFICHE documents with
     * trcode 2, else 2; an ORFICHE with trcode 1, for instance, gets 2.
     */
    private int setPtype(String doc, Short Dociden) {
        int tmpPtype = 2;
        if((doc.contains("INVOICE") || doc.contains("STFICHE"))  && Dociden == 1) tmpPtype = 1;
        if(doc.contains("ORFICHE") && Dociden == 2) tmpPtype = 1;
        return tmpPtype;
    }
}
