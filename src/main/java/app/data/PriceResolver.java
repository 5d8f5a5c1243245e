/*
 * Works out the unit price, VAT rate and currency of one item for a document type and client,
 * reading item, unit and price-list tables through DbHelper. resolve first sets stockMode, which
 * selects the price type, then loads the item row and its base unit line. It then tries a fixed
 * sequence of price-row lookups, each only while no row has been found yet. The chosen row fills
 * priceRef, price, inclVat and currency, after which the price is converted to the local currency
 * and moved to or from VAT-inclusive form according to the document type. Results stay in public
 * fields, and resolve returns the same object.
 */
package app.data;

import android.content.Context;
import android.database.Cursor;

import app.ui.DbHelper;

import app.common.PrintHelper;

import app.util.StringUtils;

import com.lanterex.commerce.HomeActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PriceResolver {

    /**
     * Shared DbHelper instance, taken once at construction and used for every query.
     */
    public final DbHelper db;

    /**
     * Inserted unchanged into an SQL IN (...) list, so it must already be a comma-separated list
     * of SQL values; empty text skips that filter.
     */
    public String cardCodes;

    /**
     * resolve reads the keys caricode, carispecode and Paydefref from it; Paydefref is cast
     * directly, so it must hold an Integer.
     */
    public HashMap<String,Object> params;

    public PriceResolver(Context pContext) {
        db = DbHelper.getInstance(pContext);
    }


    /**
     * Most result fields are overwritten only when an item or price row is found, so a reused
     * instance otherwise keeps values from an earlier call.
     */
    public int priceRef = 0;
    public int unitSetRef = 0;
    public double price = 0;
    public double vatRate = 0;
    public int inclVat = 0;
    public int priceCardRef = 0;
    public int itemRef = 0;
    public int currency = 0;
    /**
     * Price as assigned from the chosen price row, before currency conversion and VAT adjustment.
     */
    public double basePrice = 0;
    /**
     * Passed as PTYPE to the price lookups; resolve sets it to 1 or 2 on every call.
     */
    public int stockMode = 2;
    /**
     * Work-info text 27 or 29, chosen by stockMode and passed to some price lookups.
     */
    public String paramName = "";
    public String specCode = "";
    public String cardCode = "";
    public Integer payDefRef = 0;
    public int unitLineRef=0;
    public double exchangeRate=0;
    public int docType=0;
    public String docCode="";
    public int trackType;

    /**
     * Refilled by loadUnitFactors for each item found, with one entry per unit of the item in
     * line-number order.
     */
    public List<ProductItem> unitFactors =new ArrayList<ProductItem>();





    /**
     * pDocType is unboxed in comparisons, so it must not be null; pUnitSetRef may be null or 0 to
     * ask for the base unit line.
     */
    public PriceResolver resolve(Integer pItemRef, String pCardCodes, HashMap<String,Object> pParams, Date pDocumentDate,
                                 String pDocCode, Short pDocType, Integer pUnitSetRef ) {

        cardCodes= pCardCodes;
        params= pParams;

        // stockMode becomes 1 for INVOICE or STFICHE with type 1, for ORFICHE with type 2, and for
        // STFICHE with type 25 when setting 43 is on; otherwise it is 2. For example, ORFICHE with
        // type 2 is first set to 2 here and raised to 1 below.
        if (pDocCode.contains("INVOICE") || pDocCode.contains("STFICHE")) {
            if (pDocType==1) this.stockMode = 1;
            else this.stockMode = 2;
        }
        else this.stockMode = 2;

        if (pDocCode.contains("ORFICHE")) {
            if (pDocType==2) this.stockMode = 1;
        }

        if (pDocCode.contains("STFICHE")) {
            if (pDocType==25 && StringUtils.isSettingOn(43,db,"Alış Fiyatı") ) this.stockMode = 1;
        }

        this.docType=pDocType;
        this.docCode=pDocCode;

        // The client code, special code and payment definition come only from params; absent keys
        // keep the values already in the fields.
        if (params.containsKey("caricode")) this.cardCode = params.get("caricode").toString();
        if (params.containsKey("carispecode")) this.specCode = params.get("carispecode").toString();
        if (params.containsKey("Paydefref")) this.payDefRef = (Integer)params.get("Paydefref");

        if (this.stockMode==2) this.paramName = db.getWorkInfoText(27);
        else this.paramName = db.getWorkInfoText(29);

        String sCyphCodes = "LOGICALREF=" + String.valueOf(pItemRef);
        // For example, cardCodes "1,2" gives LOGICALREF=n AND (CYPHCODE IN (1,2)), so an item
        // whose CYPHCODE is outside the list is not found.
        if (cardCodes.length() != 0) sCyphCodes = sCyphCodes + " AND (CYPHCODE IN ("
                                                + cardCodes
                                                + ") ) ";
        String sql = "SELECT LOGICALREF, NAME, UNITSETREF, VAT, SELLVAT, SELLPRVAT, CARDTYPE, TRACKTYPE, CANCONFIGURE, SELLPRVAT, RETURNPRVAT FROM ITEMS WHERE " + sCyphCodes;
        Cursor rs = db.queryCursor(sql);
        // When no item matches, itemRef keeps its value (0 on a new instance) and the whole price
        // search below is skipped.
        if (rs.moveToFirst()) {
            this.itemRef = rs.getInt(rs.getColumnIndex("LOGICALREF"));
            String sItemName = rs.getString(rs.getColumnIndex("NAME"));
            this.unitSetRef = rs.getInt(rs.getColumnIndex("UNITSETREF"));
            // SELLVAT is the default rate; INVOICE documents of types 7, 2 or 3, and 1 read
            // SELLPRVAT, RETURNPRVAT and VAT respectively.
            this.vatRate = rs.getDouble(rs.getColumnIndex("SELLVAT"));

            if (pDocCode.contains("INVOICE") && (pDocType==7 || pDocType==2 || pDocType==3 || pDocType==1))
            {
                if (pDocType==7) this.vatRate = rs.getDouble(rs.getColumnIndex("SELLPRVAT"));
                if (pDocType==2 || pDocType==3) this.vatRate = rs.getDouble(rs.getColumnIndex("RETURNPRVAT"));
                if (pDocType==1) this.vatRate = rs.getDouble(rs.getColumnIndex("VAT"));
            }


            int cardType= rs.getInt(rs.getColumnIndex("CARDTYPE"));
            this.trackType = rs.getInt(rs.getColumnIndex("TRACKTYPE"));
            int canConf= rs.getInt(rs.getColumnIndex("CANCONFIGURE"));


        }
        rs.close();

        if (this.itemRef > 0) {

            loadUnitFactors();

            String sqlUnits="SELECT * FROM UNITSETL WHERE UNITSETREF="+String.valueOf(this.unitSetRef)+" AND LINENR=1";
            Cursor rsUnits = db.queryCursor(sqlUnits);
            if (rsUnits.moveToFirst()) {
                this.unitLineRef=rsUnits.getInt(rsUnits.getColumnIndex("LOGICALREF"));
            }
            rsUnits.close();

            HashMap<String, String> oPrice = null;

            // Step 1, client-specific prices, runs only when params supplied a client code.
            if (this.cardCode.length()!=0)
            {
                oPrice = db.getPriceRow(this.itemRef, this.unitLineRef, this.stockMode, 0, "", "","", db.getAccessKeys(124,HomeActivity.currentUser.userId), this.cardCode, null);
                // With no exact client price, take the newest row of this price type for this item
                // whose CLIENTCODE, with '*' removed, is a prefix of the card code; for example,
                // "120*" matches "120.01".
                if (oPrice==null)
                {
                    String cardCode = this.cardCode;
                    Integer cardRef=this.itemRef;
                    String extOrder="ORDER BY LOGICALREF DESC";
                    Integer limitRecord=1;

                    // Price list rows whose client code (without '*') is a prefix of the card code
                    String sqlList="SELECT * FROM PRCLIST WHERE PTYPE="+this.stockMode+" AND CARDREF="+String.valueOf(cardRef);
                    // Newest rows come first, so the first prefix match wins; this query filters
                    // only on PTYPE and CARDREF, so unit line and other columns are not checked
                    // here.
                    sqlList +=" " + extOrder;

                    Cursor rsList = db.queryCursor(sqlList);
                    if (rsList.moveToFirst()) {
                        do {
                            String clientCode = rsList.getString(rsList.getColumnIndex("CLIENTCODE")).replace("*","");
                            // A CLIENTCODE that is empty or only '*' is skipped, so it never
                            // matches every card code in this loop.
                            if (clientCode.length()>0) {
                                if (cardCode.startsWith(clientCode)) {
                                    oPrice = new HashMap<>();
                                    // Copies every column as text into oPrice, so the same parsing
                                    // below applies to it.
                                    for (int i = 0; i < rsList.getColumnCount(); i++) oPrice.put(rsList.getColumnName(i), rsList.getString(i));
                                    break;
                                }
                            }
                        } while (   rsList.moveToNext());
                    }
                    rsList.close();


                    // The last client-level attempt is the newest row for client code "*", limited
                    // to one record.
                    if (oPrice==null) oPrice = db.getPriceRow(this.itemRef, this.unitLineRef, this.stockMode, 0, "", "","", db.getAccessKeys(124,HomeActivity.currentUser.userId), "*", limitRecord, " ORDER BY LOGICALREF DESC");
                }


                // Parsing needs numeric LOGICALREF, PRICE, INCVAT and CURRENCY values in the row;
                // a null or non-numeric value throws out of resolve.
                if (oPrice!=null) {
                    this.priceRef = Integer.parseInt(oPrice.get("LOGICALREF"));
                    this.price = Double.parseDouble(oPrice.get("PRICE"));
                    this.basePrice = this.price;
                    this.inclVat = Integer.parseInt(oPrice.get("INCVAT"));
                    this.currency = Short.parseShort(oPrice.get("CURRENCY"));
                }
            }

            // Step 2 uses the client's special code when no client price was found.
            if (oPrice==null && this.specCode.length() !=0)
            {
                oPrice = db.getPriceRow(this.itemRef, this.unitLineRef, this.stockMode, 0, this.specCode, "","", db.getAccessKeys(124,HomeActivity.currentUser.userId), "", null);
                if (oPrice!=null) {
                    this.priceRef = Integer.parseInt(oPrice.get("LOGICALREF"));
                    this.price = Double.parseDouble(oPrice.get("PRICE"));
                    this.basePrice = this.price;
                    this.inclVat = Integer.parseInt(oPrice.get("INCVAT"));
                    this.currency = Short.parseShort(oPrice.get("CURRENCY"));
                }
            }

            // Step 3 takes the newest row for the payment definition on the base unit.
            if (oPrice==null && payDefRef!=0){
                oPrice = db.getPriceRow(this.itemRef, this.unitLineRef, this.stockMode,payDefRef,"", "","",db.getAccessKeys(124,HomeActivity.currentUser.userId), "", 1 , " ORDER BY LOGICALREF DESC");
                if (oPrice!=null) {
                    this.priceRef = Integer.parseInt(oPrice.get("LOGICALREF"));
                    this.price = Double.parseDouble(oPrice.get("PRICE"));
                    this.basePrice = this.price;
                    this.inclVat = Integer.parseInt(oPrice.get("INCVAT"));
                    this.currency = Short.parseShort(oPrice.get("CURRENCY"));
                }
            }

            // Step 4 runs only when a unit other than the base line is requested; if an earlier
            // step already found a row, this block only assigns that row's values again at its
            // end.
            if (pUnitSetRef!=null && !pUnitSetRef.equals(0) ) {
                if (pUnitSetRef !=this.unitLineRef) {

                    // With a payment definition, the requested unit is tried first, then the base
                    // unit price scaled to the requested unit.
                    if (oPrice==null && payDefRef!=0){
                        oPrice = db.getPriceRow(this.itemRef, pUnitSetRef, this.stockMode,payDefRef,"", "","",db.getAccessKeys(124,HomeActivity.currentUser.userId), "", null);
                        if (oPrice==null) {
                            oPrice = db.getPriceRow(this.itemRef, this.unitLineRef, this.stockMode,payDefRef,"", "","",db.getAccessKeys(124,HomeActivity.currentUser.userId), "", null);
                            if (oPrice!=null) {
                                Double prc = Double.parseDouble(oPrice.get("PRICE") );
                                HashMap<String,Object> row = db.getUnitConversionItem(this.itemRef,pUnitSetRef);
                                // For example, if ratio returns 12 for the requested unit, a base
                                // price of 2.5 becomes 30.
                                prc=prc * PrintHelper.ratio((double) row.get("CONVFACT1")	, (double) row.get("CONVFACT2") );
                                oPrice.put("PRICE", String.valueOf(prc));
                            }
                        }
                    }

                    // Next come the requested unit with paramName, then the requested unit without
                    // it, and last the base unit with paramName, scaled the same way.
                    if (oPrice==null) {
                        oPrice= db.getPriceRow(this.itemRef, pUnitSetRef, this.stockMode, 0,"", this.paramName,"",db.getAccessKeys(124,HomeActivity.currentUser.userId), "", null);
                    }

                    if (oPrice==null) {
                        oPrice= db.getPriceRow(this.itemRef, pUnitSetRef, this.stockMode, 0,"", "","",db.getAccessKeys(124,HomeActivity.currentUser.userId), "", null);
                    }

                    if (oPrice==null) {
                        oPrice= db.getPriceRow(this.itemRef, this.unitLineRef, this.stockMode, 0,"", this.paramName,"",db.getAccessKeys(124,HomeActivity.currentUser.userId), "", null);
                        if (oPrice!=null){
                            Double prc = Double.parseDouble(oPrice.get("PRICE") );
                            HashMap<String,Object> row = db.getUnitConversionItem(this.itemRef,pUnitSetRef);
                            prc=prc * PrintHelper.ratio((double) row.get("CONVFACT1")	, (double) row.get("CONVFACT2") );
                            oPrice.put("PRICE", String.valueOf(prc));
                        }
                    }

                    if (oPrice!=null) {
                        this.priceRef = Integer.parseInt(oPrice.get("LOGICALREF"));
                        this.price = Double.parseDouble(oPrice.get("PRICE"));
                        this.basePrice = this.price;
                        this.inclVat = Integer.parseInt(oPrice.get("INCVAT"));
                        this.currency = Short.parseShort(oPrice.get("CURRENCY"));
                    }
                }
            }

            // Step 5 takes the base unit with paramName, newest row first.
            if (oPrice==null) {
                oPrice= db.getPriceRow(this.itemRef, unitLineRef, this.stockMode, 0,"", this.paramName ,"",db.getAccessKeys(124,HomeActivity.currentUser.userId), "", null, "ORDER BY LOGICALREF DESC ");
                if (oPrice!=null) {
                    this.priceRef = Integer.parseInt(oPrice.get("LOGICALREF"));
                    this.price = Double.parseDouble(oPrice.get("PRICE"));
                    this.basePrice = this.price;
                    this.inclVat = Integer.parseInt(oPrice.get("INCVAT"));
                    this.currency = Short.parseShort(oPrice.get("CURRENCY"));
                }
            }

            // Step 6 runs only when work-info value 90 does not contain "EVET"; it walks the
            // item's units by line number and uses the first one that has a price row.
            Boolean bTemel=(db.getWorkInfoValue(90).contains("EVET"));
            if (oPrice==null && !bTemel){

                String sqlAll = "SELECT * FROM ITMUNITA WHERE ITEMREF=" + String.valueOf(this.itemRef) + " ORDER BY LINENR";
                Cursor rsAll = db.queryCursor(sqlAll);
                // On a fresh cursor moveToNext moves to the first row, so the loop reads from the
                // start.
                if (rsAll.moveToNext()) {
                    do {
                        oPrice= db.getPriceRow(this.itemRef, StringUtils.getInt(rsAll,"UNITLINEREF"), this.stockMode, 0,"", "","",db.getAccessKeys(124,HomeActivity.currentUser.userId), "", null);
                        if (oPrice!=null) {
                            this.priceRef = Integer.parseInt(oPrice.get("LOGICALREF"));
                            this.price = Double.parseDouble(oPrice.get("PRICE") );
                            this.basePrice = this.price;
                            this.inclVat = Integer.parseInt(oPrice.get("INCVAT"));
                            this.currency = Short.parseShort(oPrice.get("CURRENCY"));
                            // A zero price is still assigned but the loop continues, so a later
                            // unit with a nonzero price replaces it; if every found row is zero,
                            // the last one stays.
                            if (this.price != 0) {
                                HashMap<String,Object> row=null;
                                if (pUnitSetRef!=null && !pUnitSetRef.equals(0) ) row = db.getUnitConversionItem(this.itemRef,pUnitSetRef);
                                else row = db.getUnitConversionItem(this.itemRef, this.unitLineRef);
                                // Convert the price from this unit line to the requested unit
                                this.price=this.price/ PrintHelper.ratio(StringUtils.getDouble(rsAll,"CONVFACT1")	, rsAll.getDouble(rsAll.getColumnIndex("CONVFACT2")) );
                                // For example, if ratio gives 12 for the found unit and 1 for the
                                // target unit, a price of 120 becomes 10, while basePrice stays
                                // 120.
                                this.price=this.price * PrintHelper.ratio((double) row.get("CONVFACT1")	, (double) row.get("CONVFACT2") );
                                break;
                            }
                        }
                    } while (rsAll.moveToNext());
                }
                rsAll.close();
            }

            // priceCardRef names the unit the price applies to: the requested unit, or the base
            // line when none is given.
            this.priceCardRef = this.unitLineRef;
            if (pUnitSetRef!=null && !pUnitSetRef.equals(0) ) this.priceCardRef = pUnitSetRef;



            // A foreign currency is converted at the rate for the document date and rounded to 2
            // places, so 10 at rate 32.5 gives 325.00; currency 0 is left unchanged, and a zero
            // rate sets the price to 0.
            if (this.currency!=db.getPeriodLocalType())
            {
                if (this.currency!=0)
                {
                    this.exchangeRate= db.getExchangeRate(this.currency, pDocumentDate);
                    if (this.exchangeRate!=0) {
                        if (this.price!=0) this.price = PrintHelper.roundToPlaces(this.price*this.exchangeRate,2);
                        else this.price=0;
                    }
                    else  this.price=0;
                }
            }


            // Types 7 and 2, under any document code, need VAT-inclusive prices: 100 at 18 percent
            // becomes 118, rounded to the user's decimals.
            if (pDocType==7 || pDocType==2)
            {
                if (this.inclVat==0) {
                    this.price=((double)100+vatRate)/100D * this.price;
                    this.price = PrintHelper.roundToPlaces(this.price, HomeActivity.currentUser.decimals);
                    this.inclVat=1;
                }
            }
            else if (this.inclVat==1 && !pDocCode.contains("ORFICHE"))
            {
                // Other types need net prices, except ORFICHE, which keeps the price's VAT form;
                // 118 at 18 percent gives 100.
                this.price=(this.price) / (((double)100+vatRate)/100D);
                // Fixed decimals round the value with the format's default half-even mode, and
                // stripping the English grouping commas lets parseDouble read it back, so
                // 1180/1.18 becomes "1,000.00" and then 1000.0.
                NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
                nf.setMaximumFractionDigits(HomeActivity.currentUser.decimals);
                nf.setMinimumFractionDigits(HomeActivity.currentUser.decimals);
                this.price=Double.parseDouble(nf.format(this.price).replace(",", ""));
                this.inclVat=0;
            }

        }

        // Returns this so callers can read the result fields straight from the call.
        return this;
    }


    /**
     * Rebuilds unitFactors from ITMUNITA joined to UNITSETL for code and line number. The list is
     * emptied first and left empty when itemRef is 0 or less. Any query error is swallowed, which
     * leaves whatever rows were added before it.
     */
    public final void loadUnitFactors() {

        unitFactors.clear();

        if (this.itemRef<=0) return;

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT U.CODE, I.UNITLINEREF, U.LINENR, I.CONVFACT1, I.CONVFACT2 FROM ITMUNITA I");
        // LEFT OUTER JOIN keeps item units that have no matching unit-set line, and their CODE
        // comes back null.
        sql.append(" LEFT OUTER JOIN UNITSETL U ON U.LOGICALREF=I.UNITLINEREF");
        sql.append(" WHERE I.ITEMREF = ").append(String.valueOf(itemRef)).append(" ORDER BY U.LINENR");
        Cursor rs = null;
        try {
            rs=db.queryCursor(sql.toString());
            if (rs.moveToFirst()) {
                do {
                   // The arguments are unit line ref, code, line number and the two conversion
                   // factors, in that order.
                   unitFactors.add(new ProductItem(
                       rs.getInt(rs.getColumnIndex("UNITLINEREF")),
                       rs.getString(rs.getColumnIndex("CODE")),
                       rs.getInt(rs.getColumnIndex("LINENR")),
                       rs.getDouble(rs.getColumnIndex("CONVFACT1")),
                       rs.getDouble(rs.getColumnIndex("CONVFACT2"))
                   ));
                } while (rs.moveToNext());
            }
            rs.close();

        }
        catch(Exception ignored) {
        }


    }

}
