/*
 * Builds, recalculates and saves one commerce document (demand slips, stock dispatch and material
 * slips, and others) as a tree of header fields with nested line collections. The constructor
 * picks the header table for the document type and loads its column metadata, and New turns those
 * columns into empty header fields. NewCalc reworks line VAT bases, discounts and VAT, then writes
 * the document totals back into the header. Post writes the header, its lines and, for stock
 * slips, serial/lot transactions inside one SQLite transaction, calling NewCalc(0) first for stock
 * slips. Results are reported through LOGICALREF (-1 on failure) and ErrorMessage.
 */
package com.lanterex.commerce.EntiretyObjects;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lanterex.commerce.Class.Global;
import com.lanterex.commerce.Class.Predicate;
import com.lanterex.commerce.Datatable.Column;
import com.lanterex.commerce.Datatable.DataRow;
import com.lanterex.commerce.Datatable.DataTable;
import com.lanterex.commerce.Datatable.Filter;
import com.lanterex.commerce.Helper;
import app.erp.records.DocType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Holds one document's state in the shared DataFields tree; every method reads and writes that
 * tree instead of passing amounts between calls.
 */
public class Data implements IData {

    /**
     * The document type given at construction; it selects the header table here and the save path
     * in Post.
     */
    private DataObjectType process;
    /**
     * Header field set. Line tables hang off it as fields named after the line table (STLINE,
     * ORFLINE, DEMANDLINE), whose Lines() hold one IFields per line; each stock line in turn nests
     * its SLTRANS entries.
     */
    private IFields DataFields;
    /**
     * Holds the message from the last failed Post and stays empty until a save fails.
     */
    private String errorInfo = "";
    /**
     * Starts at -1 and goes up by one on each New call.
     */
    int rowLine = -1;
    /**
     * Column metadata for the header table. It is loaded only in the constructor and stays null
     * when the user is not logged in or the type has no case below.
     */
    List<Column> table;
    private String tablename = "";

    /**
     * Maps the document type to its header table name and fetches that table's columns through
     * objSqlServerDAL, but only while EntiretyApplication.isLogin is true.
     */
    public Data(DataObjectType DataType) {
        process = DataType;
        DataFields = new Fields();
        if (EntiretyApplication.isLogin) {
            switch (process) {
                case doCQPnRoll: {
                    table = EntiretyApplication.objSqlServerDAL.getColumInfo(DocType.CSROLL.toString());
                    tablename = DocType.CSROLL.toString();
                }
                break;
                // Sales and purchase invoices share the INVOICE header. Further down, both
                // dispatches and material slips share STFICHE, and both order slips share ORFICHE.
                case doSalesInvoice:
                case doPurchInvoice: {
                    table = EntiretyApplication.objSqlServerDAL.getColumInfo(DocType.INVOICE.toString());
                    tablename = DocType.INVOICE.toString();
                }
                break;
                case doSalesDispatch:
                case doPurchDispatch:
                case doMaterialSlip: {
                    table = EntiretyApplication.objSqlServerDAL.getColumInfo(DocType.STFICHE.toString());
                    tablename = DocType.STFICHE.toString();
                }
                break;
                case doSalesOrderSlip:
                case doPurchOrderSlip: {
                    table = EntiretyApplication.objSqlServerDAL.getColumInfo(DocType.ORFICHE.toString());
                    tablename = DocType.ORFICHE.toString();
                }
                break;
                case doARAPVoucher: {
                    table = EntiretyApplication.objSqlServerDAL.getColumInfo(DocType.CLFICHE.toString());
                    tablename = DocType.CLFICHE.toString();
                }
                break;
                case doDemand: {
                    table = EntiretyApplication.objSqlServerDAL.getColumInfo(DocType.DEMANDFICHE.toString());
                    tablename = DocType.DEMANDFICHE.toString();
                }
                break;
                case doSafeDepositTrans: {
                    table = EntiretyApplication.objSqlServerDAL.getColumInfo(DocType.KSLINES.toString());
                    tablename = DocType.KSLINES.toString();
                }
                break;
                // Any other type leaves table null and tablename empty.
                default:
                    break;

            }
        }
    }

    @Override
    public IFields DataFields() {
        return DataFields;
    }


    /**
     * Recomputes line amounts in place and then the header totals. A lineref of 0 reprocesses
     * every item line, while any other value reprocesses only the line whose LOGICALREF matches,
     * so all sums below then cover that single line.
     */
    void NewCalc(int lineref) {


        // TRCODE 7 or 2 marks a retail-style document; only these get their net total reconciled
        // at the end against the plain sum of line TOTALs.
        Boolean belgePerakende = false;
        if (DataFields.DBFieldByName("TRCODE").AsInteger() == 7 || DataFields.DBFieldByName("TRCODE").AsInteger() == 2) {
            belgePerakende = true;
        }
        final int finalLineref = lineref;
        // Local accumulator for one run. TotalForVatamnt sums stored line VATAMNT values, tmpTopla
        // sums line TOTALs for the retail check, TotalDepozito sums deposit lines, and
        // SatirIndToplam and GenelIndToplam hold line and document discounts.
        class TotalInfo {
            double Toplam = 0;
            double GenelIndToplam = 0;
            double GrossTotal = 0;
            double ToplamKdv = 0;
            double ToplamIndirim = 0;
            double Net = 0;
            double ToplamIndArtiToplam = 0;
            double TotalForVatamnt = 0;
            double TotalDiscounted = 0;
            double tmpTopla = 0;
            double TotalDepozito = 0;
            double SatirIndToplam = 0;

            public TotalInfo() {
                GenelTotalClear();
            }

            public void GenelTotalClear() {
                SatirIndToplam = 0;
                GenelIndToplam = 0;
                GrossTotal = 0;
                ToplamKdv = 0;
                ToplamIndirim = 0;
                Toplam = 0;
                Net = 0;
                ToplamIndArtiToplam = 0;
                TotalDiscounted = 0;
                TotalForVatamnt = 0;
                TotalDepozito = 0;
                tmpTopla = 0;
            }
        }

        String tmpTable = "";
        // Order slips keep their lines under ORFLINE and all other types use STLINE, so the header
        // must carry the matching line field.
        if (process == DataObjectType.doSalesOrderSlip || process == DataObjectType.doPurchOrderSlip) {
            tmpTable = DocType.ORFLINE.toString();
        }else {
            tmpTable = DocType.STLINE.toString();
        }
        TotalInfo docTotal = new TotalInfo();
        // VatGroup gets one row per distinct VAT rate holding the summed VAT base for that rate.
        // Document VAT is then computed from these bases rather than by adding rounded line VATs.
        DataTable VatGroup = new DataTable("VatGroup"); //KDV hesaplama
        VatGroup.AddColumn(new Column("VAT", 2));
        VatGroup.AddColumn(new Column("VATMATRAH", 2));
//DÖKÜMANIN İSKONTOLARI
        List<IFields> gnlindirimler = Filter.filter(DataFields.DBFieldByName(tmpTable).Lines().GetFields(), new Predicate<IFields>() {
            public boolean apply(IFields c) {
                return c.DBFieldByName("LINETYPE").AsInteger() == 2 && c.DBFieldByName("GLOBTRANS").AsInteger() == 1;
            }
        });
        // Document-wide discounts are LINETYPE 2 with GLOBTRANS 1. Their TOTAL is zeroed here
        // because the item loop adds each item's share onto it; without the reset, a repeated call
        // would stack shares on old values.
        for (IFields gnli : gnlindirimler) {
            gnli.DBFieldByName("TOTAL").SetValue(0.0);
        }
        if (finalLineref == 0) {
            docTotal.GenelTotalClear();
        }

        List<IFields> malzemeler;
        // With lineref 0 the item lines are types 0, 4 and 5, where type 5 is the deposit kind
        // counted into TotalDepozito. Discount lines (type 2) are never items themselves.
        if (finalLineref == 0) {
            malzemeler = Filter.filter(DataFields.DBFieldByName(tmpTable).Lines().GetFields(), new Predicate<IFields>() {
                public boolean apply(IFields c) {
                    return c.DBFieldByName("LINETYPE").AsInteger() == 0 || c.DBFieldByName("LINETYPE").AsInteger() == 4 || c.DBFieldByName("LINETYPE").AsInteger() == 5;
                }
            });
        } else {
            malzemeler = Filter.filter(DataFields.DBFieldByName(tmpTable).Lines().GetFields(), new Predicate<IFields>() {
                public boolean apply(IFields c) {
                    return c.DBFieldByName("LOGICALREF").AsInteger() == finalLineref;
                }
            });

        }

        // Items are handled in list order. yenidenhesapla carries the line's running VAT base as
        // discounts are taken off it, and yenikdvhesapla carries the VAT on that base.
        for (final IFields items : malzemeler) {

            double yenidenhesapla = 0;
            double yenikdvhesapla = 0;
            // A VATINC other than 1 means PRICE excludes VAT. For example, AMOUNT 2 × PRICE 50
            // gives TOTAL 100 and VATMATRAH and LINENET of 100, and at VAT 18 gives VATAMNT 18.
            if (items.DBFieldByName("VATINC").AsInteger() != 1) {
                yenidenhesapla = (items.DBFieldByName("AMOUNT").AsFloat() * items.DBFieldByName("PRICE").AsFloat());

                items.DBFieldByName("TOTAL").SetValue(Helper.RoundToNearest(yenidenhesapla, 2));
                yenikdvhesapla = (yenidenhesapla * (items.DBFieldByName("VAT").AsFloat() / 100));

                items.DBFieldByName("VATMATRAH").SetValue(items.DBFieldByName("TOTAL").AsFloat());
                items.DBFieldByName("LINENET").SetValue(items.DBFieldByName("TOTAL").AsFloat());

                items.DBFieldByName("VATAMNT").SetValue(Helper.RoundToNearest(yenikdvhesapla, 2));
                docTotal.GrossTotal = docTotal.GrossTotal + items.DBFieldByName("TOTAL").AsFloat();
            } else {
                // VATINC 1 means PRICE includes VAT, so the base is taken back out. For example,
                // AMOUNT 2 × PRICE 59 gives TOTAL 118, and at VAT 18 the base is 118 / 1.18 = 100
                // with VATAMNT 18. TOTAL is stored unrounded on this branch.
                items.DBFieldByName("TOTAL").SetValue((items.DBFieldByName("AMOUNT").AsFloat() * items.DBFieldByName("PRICE").AsFloat()));
                yenidenhesapla = items.DBFieldByName("TOTAL").AsFloat() / ((100 + items.DBFieldByName("VAT").AsFloat()) / 100);

                //totalden kdvyi ayıklama
                items.DBFieldByName("VATMATRAH").SetValue(Helper.RoundToNearest((yenidenhesapla), 2));

                items.DBFieldByName("LINENET").SetValue(items.DBFieldByName("VATMATRAH").AsFloat());

                //kdv yi hesapla
                yenikdvhesapla = (yenidenhesapla * (items.DBFieldByName("VAT").AsFloat() / 100));
                items.DBFieldByName("VATAMNT").SetValue(Helper.RoundToNearest(yenikdvhesapla, 2));
                // GrossTotal adds the extracted base with 5 passed as the precision, not the
                // 2-digit VATMATRAH stored on the line.
                docTotal.GrossTotal = docTotal.GrossTotal + Helper.RoundToNearest((yenidenhesapla), 5);

            }

            double yeniIskhesapla = 0;
            double tmpDistcost = 0;
            //SATIRLAR İSKONTOSU VAR İSE
            if (items.DBFieldByName("LINETYPE").AsInteger() == 0 || items.DBFieldByName("LINETYPE").AsInteger() == 4) {
                double tmpIskTopla = 0;
                int tmpIskCount = 0;
                items.DBFieldByName("DISTCOST").SetValue(0.0);

                // A line's own discounts are LINETYPE 2 lines whose PARENTLNREF equals this line's
                // LOGICALREF.
                List<IFields> LineCosting = Filter.filter(DataFields.DBFieldByName(tmpTable).Lines().GetFields(), new Predicate<IFields>() {
                    public boolean apply(IFields c) {
                        return c.DBFieldByName("LINETYPE").AsInteger() == 2 && c.DBFieldByName("PARENTLNREF").AsInteger().intValue() == items.DBFieldByName("LOGICALREF").AsInteger().intValue();
                    }
                });
                // Discounts compound on the reduced base. For example, a base of 100 with 10% then
                // 5% gives 10 and then 4.5, leaving base 85.5, VAT at 18 of 15.39, and DISTCOST
                // 14.5. VATMATRAH, LINENET and VATAMNT are rewritten after each step, so they end
                // with the last one.
                for (IFields costing : LineCosting) {

                    yeniIskhesapla = (yenidenhesapla * (costing.DBFieldByName("DISCPER").AsFloat() / 100));
                    costing.DBFieldByName("TOTAL").SetValue(Helper.RoundToNearest(yeniIskhesapla, 2));
                    //toplamdan iskontoyu düşme
                    yenidenhesapla = yenidenhesapla - yeniIskhesapla;
                    //kdvyi hesapla
                    yenikdvhesapla = (yenidenhesapla * (items.DBFieldByName("VAT").AsFloat() / 100));

                    //KDV den iskontoyu düşme 
                    items.DBFieldByName("VATMATRAH").SetValue(Helper.RoundToNearest((yenidenhesapla), 2));
                    items.DBFieldByName("LINENET").SetValue(items.DBFieldByName("VATMATRAH").AsFloat());


                    items.DBFieldByName("VATAMNT").SetValue(Helper.RoundToNearest(yenikdvhesapla, 2));

                    tmpDistcost = tmpDistcost + yeniIskhesapla;
                    items.DBFieldByName("DISTCOST").SetValue(Helper.RoundToNearest(tmpDistcost, 2));
                    items.DBFieldByName("DISTDISC").SetValue(items.DBFieldByName("DISTCOST").AsFloat());


                    // tmpIskTopla sums the discount lines' stored TOTALs. On the last discount, if
                    // that sum falls short of DISTCOST, the last discount absorbs the gap so the
                    // discount lines add up to the line's DISTCOST; only a shortfall is adjusted,
                    // not an excess.
                    tmpIskTopla = tmpIskTopla + (costing.DBFieldByName("TOTAL").AsFloat());
                    tmpIskCount++;
                    if (tmpIskCount == LineCosting.size()) {
                        if (tmpIskTopla < items.DBFieldByName("DISTCOST").AsFloat()) {
                            costing.DBFieldByName("TOTAL").SetValue(costing.DBFieldByName("TOTAL").AsFloat() + (items.DBFieldByName("DISTCOST").AsFloat() - tmpIskTopla));
                        }
                    }

                    // Added after the possible adjustment, so SatirIndToplam matches the stored
                    // discount totals.
                    docTotal.SatirIndToplam = docTotal.SatirIndToplam + costing.DBFieldByName("TOTAL").AsFloat();
                }

                // Document discounts then apply to the base left after line discounts, each adding
                // this line's share into its own TOTAL. For example, a base of 85.5 with a 10%
                // document discount adds 8.55 to that discount line and to DISTCOST, leaving a
                // base of 76.95.
                for (IFields gnli : gnlindirimler) {

                    yeniIskhesapla = (yenidenhesapla * (gnli.DBFieldByName("DISCPER").AsFloat() / 100));
                    gnli.DBFieldByName("TOTAL").SetValue(gnli.DBFieldByName("TOTAL").AsFloat() + Helper.RoundToNearest(yeniIskhesapla, 2));
                    //toplamdan iskontoyu düşme
                    yenidenhesapla = yenidenhesapla - yeniIskhesapla;

                    //kdvyi hesapla
                    yenikdvhesapla = (yenidenhesapla * (items.DBFieldByName("VAT").AsFloat() / 100));

                    //KDV den iskontoyu düşme
                    items.DBFieldByName("VATMATRAH").SetValue(Helper.RoundToNearest(yenidenhesapla, 2));
                    items.DBFieldByName("LINENET").SetValue(items.DBFieldByName("VATMATRAH").AsFloat());

                    items.DBFieldByName("VATAMNT").SetValue(Helper.RoundToNearest(yenikdvhesapla, 2));
                    items.DBFieldByName("DISTCOST").SetValue(items.DBFieldByName("DISTCOST").AsFloat() + Helper.RoundToNearest(yeniIskhesapla, 2));
                    items.DBFieldByName("DISTDISC").SetValue(items.DBFieldByName("DISTCOST").AsFloat());
                    // GenelIndToplam gathers the unrounded shares; NewTotalCalc rounds it once.
                    docTotal.GenelIndToplam = docTotal.GenelIndToplam + yeniIskhesapla;
                }
            }

            // Deposit lines add their LINENET to TotalDepozito; since they skip discounts, that is
            // their undiscounted base.
            if (items.DBFieldByName("LINETYPE").AsInteger() == 5) {
                docTotal.TotalDepozito += items.DBFieldByName("LINENET").AsFloat();
            }
            // Running sum of the stored line VATAMNT values, compared further down with the
            // rate-group figure.
            docTotal.TotalForVatamnt = docTotal.TotalForVatamnt + items.DBFieldByName("VATAMNT").AsFloat();
            //KDV oranları kullanılıyor mu
            boolean vatvarmi = false;
            // Finds the VatGroup row for this line's rate by exact float equality and adds the
            // line's VATMATRAH to it; a new row is added when none matched.
            for (DataRow VatCheck : Filter.filter(VatGroup.getRows(), new Predicate<DataRow>() {
                public boolean apply(DataRow c) {
                    return c.ValueByName("VAT").AsFloat() == items.DBFieldByName("VAT").AsFloat();
                }
            })) {

                VatCheck.ValueByName("VATMATRAH").SetValue(VatCheck.ValueByName("VATMATRAH").AsFloat() + items.DBFieldByName("VATMATRAH").AsFloat());
                vatvarmi = true;
            }
            //yok ise ekle
            if (vatvarmi == false) {
                DataRow myNewRow = VatGroup.NewRow();
                myNewRow.ValueByName("VAT").SetValue(items.DBFieldByName("VAT").AsFloat());
                myNewRow.ValueByName("VATMATRAH").SetValue(items.DBFieldByName("VATMATRAH").AsFloat());
                VatGroup.AddRow(myNewRow);
            }
            // Recomputed over every group after each line, so ToplamKdv ends as the VAT of the
            // per-rate bases, rounded once.
            double vatlaritopla = 0;
            for (DataRow VatCheck : VatGroup.getRows()) {
                vatlaritopla += (VatCheck.ValueByName("VATMATRAH").AsFloat() * (VatCheck.ValueByName("VAT").AsFloat() / 100));
            }
            double newvatcalc = Helper.RoundToNearest(vatlaritopla, 2);
            docTotal.ToplamKdv = newvatcalc;
            //yuvarlama farkını satır KDV'sine ekle
            if (newvatcalc > docTotal.TotalForVatamnt) {
                items.DBFieldByName("VATAMNT").SetValue(Helper.RoundToNearest(items.DBFieldByName("VATAMNT").AsFloat() + (newvatcalc - docTotal.TotalForVatamnt), 2));
                docTotal.TotalForVatamnt = newvatcalc;
            }

            //perakende belgede indirim yoksa satır toplamlarını biriktir
            if (belgePerakende && Helper.RoundToNearest((docTotal.SatirIndToplam + docTotal.GenelIndToplam), 2) == 0) {
                docTotal.tmpTopla = docTotal.tmpTopla + items.DBFieldByName("TOTAL").AsFloat();
            }
        }
        final Boolean isRetail = belgePerakende;

        //Alttoplamları hesapla.
        //Toplamları hesapla ve belge alanlarına yaz
        class NewTotalCalc {
            public NewTotalCalc() {
                docTotal.GenelIndToplam = Helper.RoundToNearest(docTotal.GenelIndToplam, Global.getPenny());

                docTotal.ToplamKdv = Helper.RoundToNearest(docTotal.ToplamKdv, Global.getPenny());

                docTotal.ToplamIndirim = Helper.RoundToNearest((docTotal.SatirIndToplam + docTotal.GenelIndToplam), Global.getPenny());

                // TotalDiscounted starts at 0, so here it equals GrossTotal less all discounts. Both
                // deposit branches below amount to subtracting TotalDepozito: a deposit of -5 adds 5.
                docTotal.TotalDiscounted = (docTotal.TotalDiscounted + Helper.RoundToNearest(docTotal.GrossTotal - docTotal.ToplamIndirim, Global.getPenny()));

                Boolean tmpFlagForTRCodesOtherThanKasaelden = false;

                if (docTotal.TotalDepozito > 0) {
                    docTotal.TotalDiscounted = (docTotal.TotalDiscounted - docTotal.TotalDepozito);
                }
                if (docTotal.TotalDepozito < 0) {
                    docTotal.TotalDiscounted = (docTotal.TotalDiscounted + (docTotal.TotalDepozito * -1));
                }


                // Toplam is gross less line and document discounts. Unlike TotalDiscounted, it
                // does not take deposits off.
                docTotal.ToplamIndArtiToplam = (docTotal.GenelIndToplam + (docTotal.SatirIndToplam));

                docTotal.Toplam = Helper.RoundToNearest(docTotal.GrossTotal - docTotal.ToplamIndArtiToplam, Global.getPenny());

                // Example with no deposits or discounts: gross 100 and VAT 18 give TotalDiscounted
                // 100 and Net 118.
                docTotal.Net = (docTotal.TotalDiscounted + (docTotal.ToplamKdv));

                // On retail documents without discounts, Net is forced to the plain line-TOTAL sum
                // by moving the difference into ToplamKdv. For example, Toplam 100, ToplamKdv
                // 18.01 and tmpTopla 118 give ToplamKdv 18.00 and Net 118.00. Only Net carries
                // this into the header, because TOTALVAT is taken from TotalForVatamnt.
                if (isRetail && docTotal.ToplamIndirim == 0 && docTotal.Net != docTotal.tmpTopla) {
                    if (docTotal.Net > docTotal.tmpTopla) {
                        docTotal.ToplamKdv = docTotal.ToplamKdv - (docTotal.Net - docTotal.tmpTopla);
                    }
                    if (docTotal.Net < docTotal.tmpTopla) {
                        docTotal.ToplamKdv = docTotal.ToplamKdv + (docTotal.tmpTopla - docTotal.Net);
                    }
                    docTotal.Net = docTotal.Toplam + docTotal.ToplamKdv;
                }
                // ADDDISCOUNTS holds document-level discounts only, while TOTALDISCOUNTS holds
                // line and document discounts together.
                DataFields.DBFieldByName("ADDDISCOUNTS").SetValue(docTotal.GenelIndToplam);
                DataFields.DBFieldByName("TOTALDISCOUNTS").SetValue(docTotal.ToplamIndirim);
                DataFields.DBFieldByName("TOTALDISCOUNTED").SetValue(docTotal.TotalDiscounted);

                DataFields.DBFieldByName("TOTALVAT").SetValue(docTotal.TotalForVatamnt);

                // GROSSTOTAL is the summed VAT base before any discount.
                DataFields.DBFieldByName("GROSSTOTAL").SetValue(Helper.RoundToNearest(docTotal.GrossTotal, Global.getPenny()));
                DataFields.DBFieldByName("NETTOTAL").SetValue(docTotal.Net);
                DataFields.DBFieldByName("TRNET").SetValue(docTotal.Net);
                // TOTALDEPOZITO is left as it was for TRCODE 1 and 2.
                if (DataFields.DBFieldByName("TRCODE").AsInteger() != 1 && DataFields.DBFieldByName("TRCODE").AsInteger() != 2) {
                    DataFields.DBFieldByName("TOTALDEPOZITO").SetValue(docTotal.TotalDepozito);
                }


            }
        }

        // Building the object performs the write-back; the instance itself is not kept.
        new NewTotalCalc();

    }


    @Override
    public void New() {

        for (Column dc : table) {

            DataFields.Add(new Field(dc.getColumName(), null, dc.getColumType()));
        }
        rowLine++;

    }

    @Override
    public Boolean Read(Integer Referans) {
        return true;
    }

    /**
     * Saves demand slips and stock slips (dispatches and material slips); other types do nothing
     * here. Each save runs in one transaction. Success sets LOGICALREF to the new header
     * reference; failure rolls back, sets LOGICALREF to -1 and fills errorInfo.
     */
    @Override
    public void Post() {


        // One Calendar snapshot is taken here, so the creation hour, minute and second and, for
        // stock slips, MONTH_ and YEAR_ all come from the same moment.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        if (process == DataObjectType.doDemand) {

            // The header and line inserts share this transaction, so a failed line undoes the
            // header too. Calling endTransaction without setTransactionSuccessful rolls the work
            // back.
            SQLiteDatabase sqltrn = EntiretyApplication.objSqlServerDAL.getDatabaseInstance();
            sqltrn.beginTransaction();

            // Creation stamp: creator 1, the date as yyyy-MM-dd text, and hour, minute and second
            // as separate numbers.
            DataFields.DBFieldByName("CAPIBLOCK_CREATEDBY").SetValue(1);
            DataFields.DBFieldByName("CAPIBLOCK_CREADEDDATE").SetValue(new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
            DataFields.DBFieldByName("CAPIBLOCK_CREATEDHOUR").SetValue(cal.get(Calendar.HOUR_OF_DAY));
            DataFields.DBFieldByName("CAPIBLOCK_CREATEDMIN").SetValue(cal.get(Calendar.MINUTE));
            DataFields.DBFieldByName("CAPIBLOCK_CREATEDSEC").SetValue(cal.get(Calendar.SECOND));

            // A GUID that is already set is kept; only an empty one is replaced with a random
            // upper-case UUID.
            if (DataFields.DBFieldByName("GUID").AsString().equals("")) {
                DataFields.DBFieldByName("GUID").SetValue(UUID.randomUUID().toString().toUpperCase());
            }
            String error = "";
            // stlineref starts at 0, so a document with no lines counts as saved once the header
            // insert succeeds.
            int stlineref = 0;
            // TableDirect returns the new row reference, or -1 on failure. The header is written
            // first because every line needs its reference in DEMANDFICHEREF.
            int Ficheref = EntiretyApplication.objSqlServerDAL.TableDirect(sqltrn, DocType.DEMANDFICHE.toString(), DataFields.FList());
            if (Ficheref != -1) {
                for (IFields stLine : DataFields.DBFieldByName(DocType.DEMANDLINE.toString()).Lines().GetFields()) {

                    stLine.DBFieldByName("DEMANDFICHEREF").SetValue(Ficheref);
                    stLine.DBFieldByName("FICHEDATE").SetValue(DataFields.DBFieldByName("DATE_").GetValue());


                    stlineref = EntiretyApplication.objSqlServerDAL.TableDirect(sqltrn, DocType.DEMANDLINE.toString(), stLine.FList());


                    // The first failing line stops the loop, and the remaining lines are not
                    // written.
                    if (stlineref == -1) {
                        break;
                    }
                }
            }
            // When the header failed, its message is the one reported, even though the lines were
            // never tried.
            if (Ficheref == -1) {
                error = DocType.DEMANDFICHE.toString() + " kaydedilemedi";
            } else if (stlineref == -1) {
                error = DocType.DEMANDLINE.toString() + " kaydedilemedi";
            }


            if (Ficheref != -1 && stlineref != -1) {
                sqltrn.setTransactionSuccessful();
                sqltrn.endTransaction();
                DataFields.DBFieldByName("LOGICALREF").SetValue(Ficheref);
            } else {
                sqltrn.endTransaction();
                DataFields.DBFieldByName("LOGICALREF").SetValue(-1);
                errorInfo = error;
            }
        }

        // Stock slips run NewCalc(0) before anything is written, so all line amounts and header
        // totals are current. trType then supplies the header's IOCODE and GRPCODE for its TRCODE.
        if (process == DataObjectType.doSalesDispatch || process == DataObjectType.doPurchDispatch || process == DataObjectType.doMaterialSlip) {
            int trCode = DataFields.DBFieldByName("TRCODE").AsInteger();
            NewCalc(0);
            trType trtype = new trType(trCode);

            SQLiteDatabase sqltrn = EntiretyApplication.objSqlServerDAL.getDatabaseInstance();
            sqltrn.beginTransaction();

            DataFields.DBFieldByName("IOCODE").SetValue(trtype.FicheForIOCODE);
            DataFields.DBFieldByName("GRPCODE").SetValue(trtype.GRPCODE);
            DataFields.DBFieldByName("CAPIBLOCK_CREATEDBY").SetValue(1);
            DataFields.DBFieldByName("CAPIBLOCK_CREADEDDATE").SetValue(new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
            DataFields.DBFieldByName("CAPIBLOCK_CREATEDHOUR").SetValue(cal.get(Calendar.HOUR_OF_DAY));
            DataFields.DBFieldByName("CAPIBLOCK_CREATEDMIN").SetValue(cal.get(Calendar.MINUTE));
            DataFields.DBFieldByName("CAPIBLOCK_CREATEDSEC").SetValue(cal.get(Calendar.SECOND));

            if (DataFields.DBFieldByName("GUID").AsString().equals("")) {
                DataFields.DBFieldByName("GUID").SetValue(UUID.randomUUID().toString().toUpperCase());
            }
            String error = "";
            int stlineref = 0;
            int Ficheref = EntiretyApplication.objSqlServerDAL.TableDirect(sqltrn, DocType.STFICHE.toString(), DataFields.FList());
            // BelgeAmbar is the number of passes per line. TRCODE 25 writes each line twice, once
            // for each warehouse side; every other code writes it once.
            int BelgeAmbar = 1;
            if (trtype.TRCODE == 25) {
                BelgeAmbar = 2;
            }
            // Stfichelnno goes up only on the first pass, so both passes of a transfer line share
            // one number; two lines on a TRCODE 25 slip get 1, 1, 2, 2.
            Integer Stfichelnno = 0;
            Integer tempStfichelnno = 0;
            // Holds the reference of the last saved LINETYPE 0 line. Discount lines with GLOBTRANS
            // 0 take it as PARENTLNREF, so each must follow its item in the line list.
            int tmpParentlnref = 0;
            // ambar transferinde ilk satırın referansı, ikinci geçişte kullanılır
            int ilklineref = 0;

            if (Ficheref != -1) {
                for (IFields stLine : DataFields.DBFieldByName(DocType.STLINE.toString()).Lines().GetFields()) {
                    // The loop condition also checks stlineref, so a failure on the first pass
                    // prevents the second.
                    for (int a = 0; a < BelgeAmbar && stlineref != -1; a++) {

                        if (a == 0) {
                            Stfichelnno = Stfichelnno + 1;
                        }
                        tempStfichelnno = Stfichelnno;

                        // Warehouse and cost group are read from the header on every pass and
                        // copied into the line.
                        int SOURCEINDEX_ = DataFields.DBFieldByName("SOURCEINDEX").AsInteger();
                        int SOURCECOSTGRP_ = DataFields.DBFieldByName("SOURCECOSTGRP").AsInteger();
                        int DESTINDEX_ = DataFields.DBFieldByName("DESTINDEX").AsInteger();
                        int DESTCOSTGRP_ = DataFields.DBFieldByName("DESTCOSTGRP").AsInteger();
                        byte LineForIOCODE = trtype.LineForIOCODE;

                        // For TRCODE 25 the first pass uses IOCODE 3 with the header's source and
                        // destination. The second uses IOCODE 2 with them swapped, so source 1 and
                        // destination 2 become source 2 and destination 1. Other codes take
                        // LineForIOCODE from trType.
                        if (trtype.TRCODE == 25 && a == 0)
                        {
                            LineForIOCODE = 3;
                        }
                        if (trtype.TRCODE == 25 && a == 1)
                        {
                            LineForIOCODE = 2;
                            SOURCEINDEX_ = DataFields.DBFieldByName("DESTINDEX").AsInteger();
                            SOURCECOSTGRP_ = DataFields.DBFieldByName("DESTCOSTGRP").AsInteger();
                            DESTINDEX_ = DataFields.DBFieldByName("SOURCEINDEX").AsInteger();
                            DESTCOSTGRP_ = DataFields.DBFieldByName("SOURCECOSTGRP").AsInteger();
                        }
                        stLine.DBFieldByName("SOURCEINDEX").SetValue(SOURCEINDEX_);
                        stLine.DBFieldByName("SOURCECOSTGRP").SetValue(SOURCECOSTGRP_);
                        stLine.DBFieldByName("DESTINDEX").SetValue(DESTINDEX_);
                        stLine.DBFieldByName("DESTCOSTGRP").SetValue(DESTCOSTGRP_);
                        stLine.DBFieldByName("TRCODE").SetValue(trCode);
                        stLine.DBFieldByName("IOCODE").SetValue(LineForIOCODE);
                        stLine.DBFieldByName("STFICHEREF").SetValue(Ficheref);
                        stLine.DBFieldByName("STFICHELNNO").SetValue(tempStfichelnno);
                        // Calendar months start at 0, hence the +1.
                        stLine.DBFieldByName("MONTH_").SetValue(cal.get(Calendar.MONTH) + 1);
                        stLine.DBFieldByName("YEAR_").SetValue(cal.get(Calendar.YEAR));
                        stLine.DBFieldByName("CLIENTREF").SetValue(DataFields.DBFieldByName("CLIENTREF").AsInteger());
                        stLine.DBFieldByName("DATE_").SetValue(DataFields.DBFieldByName("DATE_").AsString());

                        if (stLine.DBFieldByName("LINETYPE").AsInteger() == 2 && stLine.DBFieldByName("GLOBTRANS").AsInteger() == 0) {
                            stLine.DBFieldByName("PARENTLNREF").SetValue(tmpParentlnref);
                        }
                        // For deposit lines (LINETYPE 5): TOTAL flips sign when AMOUNT is
                        // negative, a negative VATMATRAH becomes 0, and a negative LINENET is
                        // flipped. All three checks read the value through AsInteger.
                        if (stLine.DBFieldByName("LINETYPE").AsInteger() == 5) {
                            if (stLine.DBFieldByName("AMOUNT").AsInteger() < 0) {
                                stLine.DBFieldByName("TOTAL").SetValue(stLine.DBFieldByName("TOTAL").AsFloat() * -1);
                            }
                            if (stLine.DBFieldByName("VATMATRAH").AsInteger() < 0) {
                                stLine.DBFieldByName("VATMATRAH").SetValue(0);
                            }
                            if (stLine.DBFieldByName("LINENET").AsInteger() < 0) {
                                stLine.DBFieldByName("LINENET").SetValue(stLine.DBFieldByName("LINENET").AsFloat() * -1);
                            }
                        }
                        // Lines on TRCODE 2 slips get RETCOSTTYPE 1.
                        if (trCode == 2) {
                            stLine.DBFieldByName("RETCOSTTYPE").SetValue(1);
                        }
                        // The same stLine object is written on both transfer passes, with its
                        // fields overwritten in between.
                        stlineref = EntiretyApplication.objSqlServerDAL.TableDirect(sqltrn, DocType.STLINE.toString(), stLine.FList());
                        if (stlineref == -1) {
                            break;
                        } else {
                            // Only item lines (type 0) become the parent for the discount lines
                            // that follow.
                            if (stLine.DBFieldByName("LINETYPE").AsInteger() == 0) {
                                tmpParentlnref = stlineref;
                            }

                        }

                        // Each serial/lot entry of the line is matched to an existing record and
                        // logged as an SLTRANS row tied to this line and header.
                        for (IFields serilot : stLine.DBFieldByName(DocType.SLTRANS.toString()).Lines().GetFields()) {
                            double tmpAmount = serilot.DBFieldByName("AMOUNT").AsFloat();
                            String sqltext = "";
                            // For TRCODE 6, 7, 8, 11, 12, 51 and 25, the entry consumes an earlier
                            // SLTRANS record named by INSLTRANSREF, with IOCODE 1 or 2 and
                            // REMAMOUNT above 0. On a transfer's second pass it instead looks for
                            // the IOCODE 3 record written by the first pass, matched on STTRANSREF
                            // = ilklineref and SLREF.
                            if (trCode == 6 || trCode == 7 || trCode == 8 || trCode == 11 || trCode == 12 || trCode == 51 || trCode == 25) {

                                String tmpwhere = "(IOCODE IN(1,2))  AND (REMAMOUNT > 0) AND (LOGICALREF=" + serilot.DBFieldByName("INSLTRANSREF").AsInteger() + ") ";
                                if (a == 1) {
                                    tmpwhere = "(IOCODE IN(3)) AND (REMAMOUNT = 0) AND (STTRANSREF=" + ilklineref + ") AND (SLREF=" + serilot.DBFieldByName("SLREF").AsInteger() + ") ";

                                } else {
                                    // The first pass records this line's reference for the second
                                    // pass's lookup.
                                    ilklineref = stlineref;
                                }


                                sqltext = "SELECT * FROM SLTRANS WHERE " + tmpwhere + "AND (ITEMREF =" + stLine.DBFieldByName("STOCKREF").AsInteger() + ")";
                            } else {
                                // Other codes look up the serial/lot master row in SERILOTN with
                                // STATE 0, matching SLTYPE, LOGICALREF = SLREF and the item.
                                sqltext = "SELECT * FROM SERILOTN WHERE (SLTYPE = " + serilot.DBFieldByName("SLTYPE").AsInteger() + ") AND (STATE = 0) AND (LOGICALREF=" + serilot.DBFieldByName("SLREF").AsInteger() + ") AND (ITEMREF =" + stLine.DBFieldByName("STOCKREF").AsInteger() + ")";
                            }
                            try {
                                // Only the first row of the result is used.
                                DataRow rr = EntiretyApplication.objSqlServerDAL.GetDataTable(sqltext).getRow(0);

                                // The SLTRANS row is built in the header-level SLTRANS lines: a
                                // line is appended, the entry at index 0 is filled, and that entry
                                // is inserted below.
                                IDataFields _Sltrans = DataFields.DBFieldByName("SLTRANS").Lines();
                                _Sltrans.AppendLine();

                                if (trCode == 6 || trCode == 7 || trCode == 8 || trCode == 11 || trCode == 12 || trCode == 51 || trCode == 25) {
                                    int tmpAmbar = DataFields.DBFieldByName("SOURCEINDEX").AsInteger();
                                    if (a == 1) {
                                        tmpAmbar = DataFields.DBFieldByName("DESTINDEX").AsInteger();
                                    }
                                    // Outgoing entries link back to the consumed record through
                                    // INTRANSREF and INSLTRANSREF. They take the warehouse from
                                    // SOURCEINDEX on the first pass and DESTINDEX on the second,
                                    // and copy OUTCOST from the found record.
                                    _Sltrans.Get(0).DBFieldByName("STFICHEREF").SetValue(Ficheref);
                                    _Sltrans.Get(0).DBFieldByName("STTRANSREF").SetValue(stlineref);
                                    _Sltrans.Get(0).DBFieldByName("INTRANSREF").SetValue(rr.ValueByName("STTRANSREF").AsInteger());
                                    _Sltrans.Get(0).DBFieldByName("INSLTRANSREF").SetValue(rr.ValueByName("LOGICALREF").AsInteger());
                                    _Sltrans.Get(0).DBFieldByName("INSLAMOUNT").SetValue(tmpAmount);
                                    _Sltrans.Get(0).DBFieldByName("LINENR").SetValue(stLine.DBFieldByName("STFICHELNNO").AsInteger());
                                    _Sltrans.Get(0).DBFieldByName("ITEMREF").SetValue(rr.ValueByName("ITEMREF").AsInteger());
                                    _Sltrans.Get(0).DBFieldByName("DATE_").SetValue(DataFields.DBFieldByName("DATE_").AsString());
                                    _Sltrans.Get(0).DBFieldByName("IOCODE").SetValue(stLine.DBFieldByName("IOCODE").GetValue());
                                    _Sltrans.Get(0).DBFieldByName("INVENNO").SetValue(tmpAmbar);
                                    _Sltrans.Get(0).DBFieldByName("FICHETYPE").SetValue(DataFields.DBFieldByName("TRCODE").AsInteger());
                                    _Sltrans.Get(0).DBFieldByName("SLTYPE").SetValue(rr.ValueByName("SLTYPE").AsInteger());
                                    _Sltrans.Get(0).DBFieldByName("SLREF").SetValue(rr.ValueByName("SLREF").AsInteger());
                                    _Sltrans.Get(0).DBFieldByName("LOCREF").SetValue(0);
                                    _Sltrans.Get(0).DBFieldByName("MAINAMOUNT").SetValue(tmpAmount);
                                    _Sltrans.Get(0).DBFieldByName("UOMREF").SetValue(stLine.DBFieldByName("UOMREF").AsInteger());
                                    _Sltrans.Get(0).DBFieldByName("AMOUNT").SetValue(tmpAmount);
                                    _Sltrans.Get(0).DBFieldByName("UINFO1").SetValue(stLine.DBFieldByName("UINFO1").AsFloat());
                                    _Sltrans.Get(0).DBFieldByName("UINFO2").SetValue(stLine.DBFieldByName("UINFO2").AsFloat());
                                    _Sltrans.Get(0).DBFieldByName("EXPDATE").SetValue(DataFields.DBFieldByName("DATE_").AsString());
                                    _Sltrans.Get(0).DBFieldByName("OUTCOST").SetValue(rr.ValueByName("OUTCOST").AsFloat());
                                    // When the found record's SLTYPE is 2, the matching SERILOTN
                                    // row is set to STATE 2 within the same transaction.
                                    if (rr.ValueByName("SLTYPE").AsInteger() == 2) {//SERILOTN pasife et

                                        sqltrn.execSQL("UPDATE SERILOTN SET STATE=2 WHERE LOGICALREF=" + rr.ValueByName("SLREF").AsInteger());
                                    }
                                    Log.e("aa", "5");

                                } else {
                                    //***** Normal Stok Fişleri ***************
                                    _Sltrans.Get(0).DBFieldByName("STFICHEREF").SetValue(Ficheref);
                                    // These slips consume no earlier record, so INTRANSREF,
                                    // INSLTRANSREF and INSLAMOUNT are 0. SLREF comes from the
                                    // SERILOTN row and OUTCOST from the line PRICE.
                                    _Sltrans.Get(0).DBFieldByName("STTRANSREF").SetValue(stlineref);
                                    _Sltrans.Get(0).DBFieldByName("INTRANSREF").SetValue(0);
                                    _Sltrans.Get(0).DBFieldByName("INSLTRANSREF").SetValue(0);
                                    _Sltrans.Get(0).DBFieldByName("INSLAMOUNT").SetValue(0);
                                    _Sltrans.Get(0).DBFieldByName("LINENR").SetValue(stLine.DBFieldByName("STFICHELNNO").AsInteger());
                                    _Sltrans.Get(0).DBFieldByName("ITEMREF").SetValue(rr.ValueByName("ITEMREF").AsInteger());
                                    _Sltrans.Get(0).DBFieldByName("DATE_").SetValue(DataFields.DBFieldByName("DATE_").AsString());
                                    _Sltrans.Get(0).DBFieldByName("IOCODE").SetValue(stLine.DBFieldByName("IOCODE").AsInteger());
                                    _Sltrans.Get(0).DBFieldByName("INVENNO").SetValue(DataFields.DBFieldByName("SOURCEINDEX").AsInteger());
                                    _Sltrans.Get(0).DBFieldByName("FICHETYPE").SetValue(DataFields.DBFieldByName("TRCODE").AsInteger());
                                    _Sltrans.Get(0).DBFieldByName("SLTYPE").SetValue(rr.ValueByName("SLTYPE").AsInteger());
                                    _Sltrans.Get(0).DBFieldByName("SLREF").SetValue(rr.ValueByName("LOGICALREF").AsInteger());
                                    _Sltrans.Get(0).DBFieldByName("LOCREF").SetValue(0);
                                    _Sltrans.Get(0).DBFieldByName("MAINAMOUNT").SetValue(tmpAmount);
                                    _Sltrans.Get(0).DBFieldByName("UOMREF").SetValue(stLine.DBFieldByName("UOMREF").AsInteger());
                                    _Sltrans.Get(0).DBFieldByName("AMOUNT").SetValue(tmpAmount);
                                    _Sltrans.Get(0).DBFieldByName("UINFO1").SetValue(stLine.DBFieldByName("UINFO1").AsFloat());
                                    _Sltrans.Get(0).DBFieldByName("UINFO2").SetValue(stLine.DBFieldByName("UINFO2").AsFloat());
                                    _Sltrans.Get(0).DBFieldByName("EXPDATE").SetValue(DataFields.DBFieldByName("DATE_").AsString());
                                    _Sltrans.Get(0).DBFieldByName("OUTCOST").SetValue(stLine.DBFieldByName("PRICE").AsFloat());
                                    // The found SERILOTN row itself is set to STATE 1 when its
                                    // SLTYPE is 2.
                                    if (rr.ValueByName("SLTYPE").AsInteger() == 2) {//SERILOTN pasife et
                                        sqltrn.execSQL("UPDATE SERILOTN SET STATE=1 WHERE LOGICALREF=" + rr.ValueByName("LOGICALREF").AsInteger());
                                    }
                                }

                                // A failed SLTRANS insert marks the line as failed, so the outer
                                // loops stop and the transaction rolls back.
                                if (EntiretyApplication.objSqlServerDAL.TableDirect(sqltrn, DocType.SLTRANS.toString(), _Sltrans.Get(0).FList()) == -1) {
                                    stlineref = -1;
                                    break;
                                }
                            } catch (SQLException ex) {
                                // Database errors count as a failed save of the line.
                                Log.e("aa", "SLTRANS INSERT " + ex.getMessage());
                                stlineref = -1;
                                break;
                            } catch (Exception ex) {
                                // Any other exception is logged and only this entry is skipped;
                                // the line and the document can still be saved.
                                Log.e("aa", "SLTRANS INSERT " + ex.getMessage());
                                continue;
                            }
                        }
                    }
                    // Leaves the line loop once any pass or serial/lot entry has failed.
                    if (stlineref == -1) {
                        break;
                    }
                }
            }
            if (Ficheref == -1) {
                error = DocType.STFICHE.toString() + " kaydedilemedi";
            } else if (stlineref == -1) {
                error = DocType.STLINE.toString() + " kaydedilemedi";
            }


            // Commits only when both the header and every line got a reference; otherwise ending
            // the transaction discards all inserts and SERILOTN updates.
            if (Ficheref != -1 && stlineref != -1) {
                sqltrn.setTransactionSuccessful();
                sqltrn.endTransaction();
                DataFields.DBFieldByName("LOGICALREF").SetValue(Ficheref);
            } else {
                sqltrn.endTransaction();
                DataFields.DBFieldByName("LOGICALREF").SetValue(-1);
                errorInfo = error;
            }
        }



    }

    /**
     * Returns the text from the last failed Post, of the form "<table> kaydedilemedi", or an empty
     * string if no save has failed.
     */
    @Override
    public String ErrorMessage() {
        return errorInfo;
    }

    /**
     * Lookup from a TRCODE to header group and IO codes, the line IO code, ClflineTrcode, Sign and
     * RetCostType. A code with no branch keeps every field at 0; Post uses only GRPCODE, TRCODE,
     * FicheForIOCODE and LineForIOCODE.
     */
    class trType {
        public byte GRPCODE = 0;
        public byte TRCODE = 0;
        public byte FicheForIOCODE = 0;
        public byte LineForIOCODE = 0;
        public byte ClflineTrcode = 0;
        public byte Sign = 0; //borç mu alacak mı
        public byte RetCostType = 0;

        /**
         * Each branch sets the values for one code. For example, TRCODE 8 gives GRPCODE 2,
         * FicheForIOCODE 3 and LineForIOCODE 4, while TRCODE 3 gives 2, 1 and 1.
         */
        public trType(int trCode) {
            if (trCode == 8) {
                this.GRPCODE = 2;
                this.TRCODE = 8;
                this.FicheForIOCODE = 3;
                this.LineForIOCODE = 4;
                this.ClflineTrcode = 38;
                this.Sign = 0;
            }
            if (trCode == 3) {
                this.GRPCODE = 2;
                this.TRCODE = 3;
                this.FicheForIOCODE = 1;
                this.LineForIOCODE = 1;
                this.ClflineTrcode = 33;
                this.Sign = 1;
                this.RetCostType = 1;
            }
            if (trCode == 7) {
                this.GRPCODE = 2;
                this.TRCODE = 7;
                this.FicheForIOCODE = 3;
                this.LineForIOCODE = 4;
                this.ClflineTrcode = 37;
                this.Sign = 0;
            }
            if (trCode == 2) {
                this.GRPCODE = 2;
                this.TRCODE = 2;
                this.FicheForIOCODE = 1;
                this.LineForIOCODE = 1;
                this.ClflineTrcode = 32;
                this.Sign = 1;
                this.RetCostType = 1;
            }
            if (trCode == 1) {
                this.GRPCODE = 1;
                this.TRCODE = 1;
                this.FicheForIOCODE = 1;
                this.LineForIOCODE = 1;
                this.ClflineTrcode = 31;
                this.Sign = 1;

            }
            if (trCode == 6) {
                this.GRPCODE = 1;
                this.TRCODE = 6;
                this.FicheForIOCODE = 3;
                this.LineForIOCODE = 4;
                this.ClflineTrcode = 36;
                this.Sign = 0;
                this.RetCostType = 1;
            }
            if (trCode == 26) {
                this.GRPCODE = 1;
                this.TRCODE = 26;
                this.FicheForIOCODE = 1;
                this.LineForIOCODE = 1;
            }
            // TRCODE 25 leaves LineForIOCODE at 0 because Post sets line IOCODE 3 and 2 itself on
            // the two passes.
            if (trCode == 25) {
                this.GRPCODE = 3;
                this.TRCODE = 25;
                this.FicheForIOCODE = 2;
            }
            if (trCode == 50) {
                this.GRPCODE = 3;
                this.TRCODE = 50;
                this.FicheForIOCODE = 1;
                this.LineForIOCODE = 1;
            }
            if (trCode == 51) {
                this.GRPCODE = 3;
                this.TRCODE = 51;
                this.FicheForIOCODE = 3;
                this.LineForIOCODE = 4;
            }
            if (trCode == 11) {
                this.GRPCODE = 3;
                this.TRCODE = 11;
                this.FicheForIOCODE = 3;
                this.LineForIOCODE = 4;
            }
            if (trCode == 12) {
                this.GRPCODE = 3;
                this.TRCODE = 12;
                this.FicheForIOCODE = 3;
                this.LineForIOCODE = 4;
            }
            if (trCode == 13) {
                this.GRPCODE = 3;
                this.TRCODE = 13;
                this.FicheForIOCODE = 1;
                this.LineForIOCODE = 1;
            }
            if (trCode == 14) {
                this.GRPCODE = 3;
                this.TRCODE = 14;
                this.FicheForIOCODE = 1;
                this.LineForIOCODE = 1;
            }
        }

    }

}
