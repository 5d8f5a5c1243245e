/*
 * Entry point of the record API: the constructor opens a static Database shared by every instance,
 * LoginEx sets a static login flag, and NewDataObject hands out Data records whose fields are
 * filled through IFields and IDataFields. The static methods show the call order the other types
 * expect: log in, create a data object, call New or Read, set header fields by name, append lines
 * to a nested line collection and fill each one, then Post and Close. test0 works on an in-memory
 * DataTable instead, filtering, updating and sorting its rows and logging them before and after.
 */
package com.lanterex.commerce.EntiretyObjects;

import android.content.Context;
import android.util.Log;

import com.lanterex.commerce.Class.Predicate;
import com.lanterex.commerce.Datatable.Column;
import com.lanterex.commerce.Datatable.DataRow;
import com.lanterex.commerce.Datatable.DataTable;
import com.lanterex.commerce.Datatable.Filter;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class EntiretyApplication implements IEntiretyApplication{
    //region Variables
    private Context ctx;
    //endregion

    //region Constructor
    public EntiretyApplication(Context ctx) {
        this.ctx = ctx;
        // objSqlServerDAL is static, so building a second application closes the connection the
        // first one opened and replaces it, and all instances then share the newest Database.
        if (objSqlServerDAL != null)
            objSqlServerDAL.close();
        objSqlServerDAL = new Database(this.ctx);
        objSqlServerDAL.open();
    }
    //endregion

    public static void test0(){

        // Builds a two-column table in memory; this method touches no database.
        DataTable VatGroup = new DataTable("VatGroup");



        VatGroup.AddColumn(new Column("VAT", 1));
        VatGroup.AddColumn(new Column("VATMATRAH", 2));


        // Three rows are added as (VAT, VATMATRAH): (18, 1.0), (1, 3.0) and (8, 2.0). VAT holds
        // Integer values and VATMATRAH holds Double values, matching the AsInteger and AsFloat
        // reads below.
        DataRow row = VatGroup.NewRow();
        row.ValueByName("VAT").SetValue(18);
        row.ValueByName("VATMATRAH").SetValue(1.0);
        VatGroup.AddRow(row);

        row = VatGroup.NewRow();
        row.ValueByName("VAT").SetValue(1);
        row.ValueByName("VATMATRAH").SetValue(3.0);
        VatGroup.AddRow(row);

        row = VatGroup.NewRow();
        row.ValueByName("VAT").SetValue(8);
        row.ValueByName("VATMATRAH").SetValue(2.0);
        VatGroup.AddRow(row);


        // Keeps only rows whose VAT equals 18, so with the rows above the result holds the single
        // row (18, 1.0).
        List<DataRow> Verlist = Filter.filter(VatGroup.getRows(), new Predicate<DataRow>() {
            @Override
            public boolean apply(DataRow c) {
                return c.ValueByName("VAT").AsInteger() == 18;
            }
        });
        for (DataRow Ver_ : Verlist){
            // Adds 100 to VATMATRAH of each matched row, e.g. 1.0 becomes 101.0.
            Double aa = Ver_.ValueByName("VATMATRAH").AsFloat() + 100.0;
            Ver_.ValueByName("VATMATRAH").SetValue(aa);
        }

        // Logs VAT and VATMATRAH of every row before sorting.
        for (DataRow Ver_ : VatGroup.getRows()) {
            Log.e("aa" , Ver_.ValueByName("VAT").AsInteger() + " " + Ver_.ValueByName("VATMATRAH").AsFloat());
        }

        // Sorts the list returned by getRows ascending by VAT using Integer.compareTo, so rows
        // added as 18, 1, 8 come out as 1, 8, 18.
        Collections.sort(VatGroup.getRows(), new Comparator<DataRow>() {
            @Override
            public int compare(DataRow e1, DataRow e2) {
                return e1.ValueByName("VAT").AsInteger().compareTo( e2.ValueByName("VAT").AsInteger()); //ascending order
            }
        });


        // Logs the rows again after sorting, with the tag "aa > " to tell the two passes apart.
        for (DataRow Ver_ : VatGroup.getRows()) {
            Log.e("aa > " , Ver_.ValueByName("VAT").AsInteger() + " " + Ver_.ValueByName("VATMATRAH").AsFloat());
        }
    }

    /**
     * Logs in and reads record 1 of a sales dispatch. Only when Read returns true does it append
     * two lines to STLINE and log each line's LOGICALREF, STOCKREF and PARENTLNREF. Post and Close
     * are never called here.
     */
    public static void readTest(Context ctx){
        IEntiretyApplication barCom = new EntiretyApplication(ctx);
        // Only the last argument decides the login: 2144 makes LoginEx return true, whatever the
        // user name, password, firm and period.
        barCom.LoginEx("LOGO", "LOGO", 1, 1, 2144);

        //Giriş Örnek Data Object
        IData Dispatch = barCom.NewDataObject(DataObjectType.doSalesDispatch);

        //yeni kayıt oluştur
        Dispatch.New();


        //readData



        if (Dispatch.Read(1)) {

            // Lines() of the STLINE field returns the nested line collection that AppendLine
            // grows.
            IDataFields _stline = Dispatch.DataFields().DBFieldByName("STLINE").Lines();

            //line içine yeni line ekle
            _stline.AppendLine();
            // RecordCount() - 1 addresses the line just appended, so this works however many lines
            // Read loaded.
            _stline.Get(_stline.RecordCount() - 1 ).DBFieldByName("STOCKREF").SetValue( 2144);
            _stline.Get(_stline.RecordCount() - 1 ).DBFieldByName("LINETYPE").SetValue( 2);
            _stline.Get(_stline.RecordCount() - 1 ).DBFieldByName("AMOUNT").SetValue( 0.0);
            _stline.Get(_stline.RecordCount() - 1 ).DBFieldByName("PRICE").SetValue( 0.0);
            _stline.Get(_stline.RecordCount() - 1 ).DBFieldByName("GLOBTRANS").SetValue( 0);
            _stline.Get(_stline.RecordCount() - 1 ).DBFieldByName("VATINC").SetValue( 0);
            _stline.Get(_stline.RecordCount() - 1 ).DBFieldByName("VAT").SetValue( 0.0);
            _stline.Get(_stline.RecordCount() - 1 ).DBFieldByName("DISCPER").SetValue( 10.0);
            _stline.Get(_stline.RecordCount() - 1 ).DBFieldByName("USREF").SetValue( 0);
            _stline.Get(_stline.RecordCount() - 1 ).DBFieldByName("UOMREF").SetValue( 0);

            _stline.AppendLine();
            _stline.Get(_stline.RecordCount() - 1 ).DBFieldByName("STOCKREF").SetValue( 2144);
            _stline.Get(_stline.RecordCount() - 1 ).DBFieldByName("LINETYPE").SetValue( 2);
            _stline.Get(_stline.RecordCount() - 1 ).DBFieldByName("AMOUNT").SetValue( 0.0);
            _stline.Get(_stline.RecordCount() - 1 ).DBFieldByName("PRICE").SetValue( 0.0);
            _stline.Get(_stline.RecordCount() - 1 ).DBFieldByName("GLOBTRANS").SetValue( 0);
            _stline.Get(_stline.RecordCount() - 1 ).DBFieldByName("VATINC").SetValue( 0);
            _stline.Get(_stline.RecordCount() - 1 ).DBFieldByName("VAT").SetValue( 0.0);
            _stline.Get(_stline.RecordCount() - 1 ).DBFieldByName("DISCPER").SetValue( 10.0);
            _stline.Get(_stline.RecordCount() - 1 ).DBFieldByName("USREF").SetValue( 0);
            _stline.Get(_stline.RecordCount() - 1 ).DBFieldByName("UOMREF").SetValue( 0);


            // GetFields returns every line in the collection as an array, read and appended alike.
            for(IFields line : _stline.GetFields()){
                Log.e("line Z",  line.DBFieldByName("LOGICALREF").GetValue() + " " +
                        line.DBFieldByName("STOCKREF").GetValue() + " " +
                        line.DBFieldByName("PARENTLNREF").GetValue());

            }
        }


    }

    /**
     * Builds and posts a new sales dispatch: header fields first, then seven STLINE lines, one of
     * which carries a nested SLTRANS entry. It then logs the lines, posts, logs the header
     * LOGICALREF and closes the shared connection.
     */
    public static void test(Context ctx){
        IEntiretyApplication barCom = new EntiretyApplication(ctx);
        barCom.LoginEx("LOGO", "LOGO", 1, 1, 2144);

        //Giriş Örnek Data Object
        IData Dispatch = barCom.NewDataObject(DataObjectType.doSalesDispatch);

        //yeni kayıt oluştur
        Dispatch.New();

        //Set

        Dispatch.DataFields().DBFieldByName("TRCODE").SetValue( 7);
        Dispatch.DataFields().DBFieldByName("DOCODE").SetValue("Z212233");
        // DATE_ receives today's date as a yyyy-MM-dd String, not as a Date object.
        Dispatch.DataFields().DBFieldByName("DATE_").SetValue(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        Dispatch.DataFields().DBFieldByName("GUID").SetValue("");
        Dispatch.DataFields().DBFieldByName("CLIENTREF").SetValue( 694);
        Dispatch.DataFields().DBFieldByName("SOURCEINDEX").SetValue( 0);
        Dispatch.DataFields().DBFieldByName("SOURCECOSTGRP").SetValue( 0);
        Dispatch.DataFields().DBFieldByName("DESTINDEX").SetValue( 0);
        Dispatch.DataFields().DBFieldByName("DESTCOSTGRP").SetValue( 0);




        // The line collection is fetched once and reused; Field.Lines creates it on the first call
        // and returns the same one afterwards.
        IDataFields _stline = Dispatch.DataFields().DBFieldByName("STLINE").Lines();

        //line içine yeni line ekle
        _stline.AppendLine();
        // Index 0 is written directly because this is the first appended line, which assumes New()
        // left STLINE empty.
        _stline.Get(0).DBFieldByName("STOCKREF").SetValue( 11);
        _stline.Get(0).DBFieldByName("LINETYPE").SetValue( 0);
        _stline.Get(0).DBFieldByName("AMOUNT").SetValue( 1.0);
        _stline.Get(0).DBFieldByName("PRICE").SetValue( 100.0);
        _stline.Get(0).DBFieldByName("GLOBTRANS").SetValue( 0);
        _stline.Get(0).DBFieldByName("VATINC").SetValue( 1);
        _stline.Get(0).DBFieldByName("VAT").SetValue( 18.0);
        _stline.Get(0).DBFieldByName("DISCPER").SetValue( 0.0);
        _stline.Get(0).DBFieldByName("USREF").SetValue( 6);
        _stline.Get(0).DBFieldByName("UOMREF").SetValue( 24);


        // j holds the index of the most recently appended line. Each AppendLine below is followed
        // by j++, so the seven lines land at indexes 0 to 6.
        int j=0;

        _stline.AppendLine();
        j++;
        _stline.Get(j).DBFieldByName("STOCKREF").SetValue( 0);
        _stline.Get(j).DBFieldByName("LINETYPE").SetValue( 2);
        _stline.Get(j).DBFieldByName("AMOUNT").SetValue( 0.0);
        _stline.Get(j).DBFieldByName("PRICE").SetValue( 0.0);
        _stline.Get(j).DBFieldByName("GLOBTRANS").SetValue( 0);
        _stline.Get(j).DBFieldByName("VATINC").SetValue( 0);
        _stline.Get(j).DBFieldByName("VAT").SetValue( 0.0);
        _stline.Get(j).DBFieldByName("DISCPER").SetValue( 10.0);
        _stline.Get(j).DBFieldByName("USREF").SetValue( 0);
        _stline.Get(j).DBFieldByName("UOMREF").SetValue( 0);

        _stline.AppendLine();
        j++;
        _stline.Get(j).DBFieldByName("STOCKREF").SetValue( 16);
        _stline.Get(j).DBFieldByName("LINETYPE").SetValue( 0);
        _stline.Get(j).DBFieldByName("AMOUNT").SetValue( 1.0);
        _stline.Get(j).DBFieldByName("PRICE").SetValue( 100.0);
        _stline.Get(j).DBFieldByName("GLOBTRANS").SetValue( 0);
        _stline.Get(j).DBFieldByName("VATINC").SetValue( 1);
        _stline.Get(j).DBFieldByName("VAT").SetValue( 18.0);
        _stline.Get(j).DBFieldByName("DISCPER").SetValue( 0.0);
        _stline.Get(j).DBFieldByName("USREF").SetValue( 7);
        _stline.Get(j).DBFieldByName("UOMREF").SetValue( 27);

        _stline.AppendLine();
        j++;
        _stline.Get(j).DBFieldByName("STOCKREF").SetValue( 0);
        _stline.Get(j).DBFieldByName("LINETYPE").SetValue( 2);
        _stline.Get(j).DBFieldByName("AMOUNT").SetValue( 0.0);
        _stline.Get(j).DBFieldByName("PRICE").SetValue( 0.0);
        _stline.Get(j).DBFieldByName("GLOBTRANS").SetValue( 0);
        _stline.Get(j).DBFieldByName("VATINC").SetValue( 0);
        _stline.Get(j).DBFieldByName("VAT").SetValue( 0.0);
        _stline.Get(j).DBFieldByName("DISCPER").SetValue( 7.0);
        _stline.Get(j).DBFieldByName("USREF").SetValue( 0);
        _stline.Get(j).DBFieldByName("UOMREF").SetValue( 0);

        _stline.AppendLine();
        j++;
        _stline.Get(j).DBFieldByName("STOCKREF").SetValue( 0);
        _stline.Get(j).DBFieldByName("LINETYPE").SetValue( 2);
        _stline.Get(j).DBFieldByName("AMOUNT").SetValue( 0.0);
        _stline.Get(j).DBFieldByName("PRICE").SetValue( 0.0);
        _stline.Get(j).DBFieldByName("GLOBTRANS").SetValue( 0);
        _stline.Get(j).DBFieldByName("VATINC").SetValue( 0);
        _stline.Get(j).DBFieldByName("VAT").SetValue( 0.0);
        _stline.Get(j).DBFieldByName("DISCPER").SetValue( 3.0);
        _stline.Get(j).DBFieldByName("USREF").SetValue( 0);
        _stline.Get(j).DBFieldByName("UOMREF").SetValue( 0);

        _stline.AppendLine();
        j++;
        _stline.Get(j).DBFieldByName("STOCKREF").SetValue( 1);
        _stline.Get(j).DBFieldByName("LINETYPE").SetValue( 0);
        _stline.Get(j).DBFieldByName("AMOUNT").SetValue( 1.0);
        _stline.Get(j).DBFieldByName("PRICE").SetValue( 100.0);
        _stline.Get(j).DBFieldByName("GLOBTRANS").SetValue( 0);
        _stline.Get(j).DBFieldByName("VATINC").SetValue( 1);
        _stline.Get(j).DBFieldByName("VAT").SetValue( 18.0);
        _stline.Get(j).DBFieldByName("DISCPER").SetValue( 0.0);
        _stline.Get(j).DBFieldByName("USREF").SetValue( 5);
        _stline.Get(j).DBFieldByName("UOMREF").SetValue( 23);

            IDataFields mSerilot = _stline.Get(j).DBFieldByName("SLTRANS").Lines();

            mSerilot.AppendLine();
            mSerilot.Get(0).DBFieldByName("INSLTRANSREF").SetValue( 7);
            mSerilot.Get(0).DBFieldByName("SLTYPE").SetValue( 2);
            mSerilot.Get(0).DBFieldByName("SLREF").SetValue( 8);
            mSerilot.Get(0).DBFieldByName("AMOUNT").SetValue( 1.0);


        _stline.AppendLine();
        j++;
        _stline.Get(j).DBFieldByName("STOCKREF").SetValue( 0);
        _stline.Get(j).DBFieldByName("LINETYPE").SetValue( 2);
        _stline.Get(j).DBFieldByName("AMOUNT").SetValue( 0.0);
        _stline.Get(j).DBFieldByName("PRICE").SetValue( 0.0);
        _stline.Get(j).DBFieldByName("GLOBTRANS").SetValue( 1);
        _stline.Get(j).DBFieldByName("VATINC").SetValue( 0);
        _stline.Get(j).DBFieldByName("VAT").SetValue( 0.0);
        _stline.Get(j).DBFieldByName("DISCPER").SetValue( 10.0);
        _stline.Get(j).DBFieldByName("USREF").SetValue( 0);
        _stline.Get(j).DBFieldByName("UOMREF").SetValue( 0);

        for (IFields line : _stline.GetFields()) {
            Log.e("line Z", line.DBFieldByName("LOGICALREF").GetValue() + " " +
                    line.DBFieldByName("STOCKREF").GetValue() + " " +
                    line.DBFieldByName("PARENTLNREF").GetValue());
        }


        // Post runs only after all lines are filled, and the header LOGICALREF is read afterwards.
        Dispatch.Post();

        Log.e("aa", "Kayıt tamam " + Dispatch.DataFields().DBFieldByName("LOGICALREF").GetValue());

        // Close shuts the static Database, so every other EntiretyApplication instance loses its
        // connection too.
        barCom.Close();


    }

    //region IEntiretyApplication Members

    @Override
    public boolean LoginEx(String Username, String Password, int Firmnum, int Period, int KeyCode) {

        // Only KeyCode is checked and the other arguments are ignored. isLogin is static and is
        // never set back to false here, so after one successful call every later call returns
        // true, even with another key.
        if(KeyCode == 2144)
            isLogin = true;

        return isLogin;
    }

    @Override
    public void Close() {
        // Closes the Database shared by all instances.
        objSqlServerDAL.close();
    }

    @Override
    public boolean isConnection() {
        // Reports whether the shared Database's underlying instance is open.
        return objSqlServerDAL.getDatabaseInstance().isOpen();
    }

    @Override
    public int putData(String Query) {
        // Returns 0 for any query; the query is not used.
        return 0;
    }

    @Override
    public int getMajorVersion() {
        // Together with getMinorVersion, reports major 2 and minor 30.
        return 2;
    }

    @Override
    public int getMinorVersion() {
        return 30;
    }

    @Override
    public IData NewDataObject(DataObjectType DataType) {
        // Each call returns a new Data for the given type. Nothing from this instance, such as the
        // login flag or the Database, is passed to it.
        return new Data(DataType);
    }

    //endregion

    //region Variables
    static boolean isLogin = false;
    /**
     * Static, so one Database connection is shared by every instance; the constructor replaces it
     * and Close closes it.
     */
    static Database objSqlServerDAL; //Bağlantı için

    //endregion
}
