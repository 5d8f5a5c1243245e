/*
 * Builds a fixed in-memory menu catalogue of MenuClass entries, looks entries up by id or by
 * master id, and turns a chosen menu entry into a new document record followed by the screen that
 * edits it. getAllMenu is the single source of entries: the listMenu field, getDefaultMenu and
 * getXmlList all resolve menus against it by id. writeXml saves a list of entries to Menu.xml
 * under MobileSales on external storage, and getXmlList reads that file back, rebuilding entries
 * from their Id values alone. SelectMenu sends document-type ids to docAddNew, which either
 * inserts a stock record at once or checks the user right and opens CustomersActivity with the
 * menu id; addFiche inserts a record for a given client after right and flag checks.
 */
package com.lanterex.commerce.Class;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Xml;

import com.lanterex.commerce.CashActivity;
import com.lanterex.commerce.CrediActivity;
import com.lanterex.commerce.CsrolActivity;
import com.lanterex.commerce.CustomersActivity;
import com.lanterex.commerce.Helper;
import com.lanterex.commerce.HomeActivity;
import com.lanterex.commerce.OrderEnterActivity;
import com.lanterex.commerce.TransferService;
import app.common.PrintHelper;
import com.lanterex.commerce.Datatable.Filter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class IconClass {


    /**
     * Filled once per IconClass instance from getAllMenu, so every lookup method on the same
     * instance searches the same entries; creating a new IconClass rebuilds the whole list.
     */
    List<MenuClass> listMenu = getAllMenu();

    /**
     * Matches on id with menuId.equals, so a null menuId throws NullPointerException before any
     * comparison; which entry comes back, and what comes back when none matches, is decided by
     * Filter.filterForSingle.
     */
    public MenuClass getMenu(final Integer menuId) {
        return Filter.filterForSingle(listMenu, new Predicate<MenuClass>() {
            @Override
            public boolean apply(MenuClass c) {
                return menuId.equals(c.getId());
            }
        });
    }

    /**
     * Returns every entry whose getMasterId equals MenuId; for example MenuId 18 selects the four
     * entries built with 18 as second argument (ids 19, 20, 21 and 22).
     */
    public List<MenuClass> getMenusInMaster(final Integer MenuId){
        return Filter.filter(listMenu, new Predicate<MenuClass>() {
            @Override
            public boolean apply(MenuClass c) {
                return MenuId.equals(c.getMasterId());
            }
        });
    }

    /**
     * Builds a fresh catalogue rather than using listMenu and keeps exactly the seven entries with
     * ids 1, 8, 16, 19, 26, 50 and 51; changing an id in getAllMenu silently drops it from this
     * default set.
     */
    public List<MenuClass> getDefaultMenu(){
        return Filter.filter(new IconClass().getAllMenu(), new Predicate<MenuClass>() {
            @Override
            public boolean apply(MenuClass c) {
                return c.getId().equals(1) || c.getId().equals(8) || c.getId().equals(16)
                        || c.getId().equals(26) || c.getId().equals(19) || c.getId().equals(50)
                        || c.getId().equals(51);
            }
        });
    }

    /**
     * Ids must stay unique, because getMenu, getXmlList and SelectMenu all pick an entry by id
     * alone; the ids used in getDefaultMenu and SelectMenu must also exist here for those methods
     * to find them.
     */
    public List<MenuClass> getAllMenu() {
        List<MenuClass> tmpMenu = new ArrayList<>();

        //MENÜLER
        tmpMenu.add(new MenuClass(1, 0, 0, 0, "Malzeme Yönetimi", "forklift_master"));/*Malzeme Yönetimi*/
        tmpMenu.add(new MenuClass(2, 0, 0, 0, "Malzeme Kartları", "warehouse"));/*Malzeme Yönetimi*/
        tmpMenu.add(new MenuClass(3, 1, 0, 0, "Malzeme Yönetim Fişleri", "forklift_trans"));/*Malzeme Yönetimi*/

        // Ids 61, 62 and 63 are placed next to 6 in the list, so list order is not id order; code
        // that depends on order must use the list as built.
        tmpMenu.add(new MenuClass(6, 3, 0, 0, "Talep Fişi", "forklift_trans"));/*Malzeme Yönetimi*/
        tmpMenu.add(new MenuClass(61, 3, 1, 0, "Fire Fişi", "forklift_trans"));/*Malzeme Yönetimi*/
        tmpMenu.add(new MenuClass(62, 3, 2, 0, "Sarf Fişi", "forklift_trans"));/*Malzeme Yönetimi*/
        tmpMenu.add(new MenuClass(63, 3, 3, 0, "Üretim Fişi", "forklift_trans"));/*Malzeme Yönetimi*/

        tmpMenu.add(new MenuClass(60, 1, 0, 0, "İşlemler", "forklift_prog"));/*Malzeme Yönetimi*/
        tmpMenu.add(new MenuClass(4, 60, 0, 0, "Sayım Girişi", "forklift_prog"));/*Malzeme Yönetimi*/
        tmpMenu.add(new MenuClass(5, 60, 1, 0, "Barkod Bas", "forklift_prog"));/*Malzeme Yönetimi*/
        tmpMenu.add(new MenuClass(7, 60, 2, 0, "Ambar Transfer", "forklift_prog"));/*Malzeme Yönetimi*/

        tmpMenu.add(new MenuClass(8, 0, 0, 0, "Satınalma", "buy_master"));/*Satınalma*/

        tmpMenu.add(new MenuClass(9, 8, 0, 0, "Verilen Sipariş", "buy_trans"));
        tmpMenu.add(new MenuClass(10, 8, 0, 0, "Satınalma Faturaları", "buy_trans"));

        tmpMenu.add(new MenuClass(11, 10, 0, 0, "Mal Alım Faturası", "buy_trans"));
        tmpMenu.add(new MenuClass(12, 10, 1, 0, "Mal Alım İade Faturası", "buy_trans"));

        tmpMenu.add(new MenuClass(13, 8, 0, 0, "Satınalma İrsaliyelesi", "buy_trans"));

        tmpMenu.add(new MenuClass(14, 13, 0, 0, "Mal Alım İrsaliyelesi", "buy_trans"));
        tmpMenu.add(new MenuClass(15, 13, 1, 0, "Mal Alım İade İrsaliyelesi", "buy_trans"));


        tmpMenu.add(new MenuClass(16, 0, 0, 0, "Satış ve Dağıtım", "sales_master"));/*Satış ve Dağıtım*/
        tmpMenu.add(new MenuClass(17, 16, 0, 0, "Satış Sipariş", "sales_trans"));/*Satış ve Dağıtım*/

        tmpMenu.add(new MenuClass(18, 16, 0, 0, "Satış Faturaları", "sales_trans"));

        tmpMenu.add(new MenuClass(19, 18, 0, 0, "Toptan Satış Faturası", "sales_trans"));
        tmpMenu.add(new MenuClass(20, 18, 1, 0, "Toptan Satış İade Faturası", "sales_trans"));
        tmpMenu.add(new MenuClass(21, 18, 2, 0, "Perakende Satış Faturası", "sales_trans"));
        tmpMenu.add(new MenuClass(22, 18, 3, 0, "Perakende Satış İade Faturası", "sales_trans"));

        tmpMenu.add(new MenuClass(23, 16, 0, 0, "Satış İrsaliyeleri", "sales_trans"));/*Satış ve Dağıtım*/

        tmpMenu.add(new MenuClass(24, 23, 0, 0, "Toptan Satış İrsaliyesi", "sales_trans"));
        tmpMenu.add(new MenuClass(25, 23, 1, 0, "Toptan Satış İade İrsaliyesi", "sales_trans"));

        tmpMenu.add(new MenuClass(26, 0, 0, 0, "Finans", "finance_master"));/*Finans*/
        tmpMenu.add(new MenuClass(27, 26, 0, 0, "Cari Hesaplar", "customers_master"));/*Finans*/
        tmpMenu.add(new MenuClass(28, 26, 0, 0, "Cari Hesap Fişleri", "finance_trans"));/*Finans*/
        tmpMenu.add(new MenuClass(29, 28, 0, 0, "Kredi Kartı Fişi", "finance_trans"));/*Finans*/
        tmpMenu.add(new MenuClass(30, 28, 1, 0, "Firma Kredi Kartı Fişi", "finance_trans"));/*Finans*/
        tmpMenu.add(new MenuClass(31, 26, 0, 0, "Çek/Senet Bordroları", "finance_trans"));/*Finans*/
        tmpMenu.add(new MenuClass(32, 31, 0, 0, "Çek Tahsilatı", "finance_trans"));/*Finans*/
        tmpMenu.add(new MenuClass(33, 31, 1, 0, "Senet Tahsilatı", "finance_trans"));/*Finans*/
        tmpMenu.add(new MenuClass(34, 26, 0, 0, "Kasa İşlemleri", "finance_trans"));/*Finans*/
        tmpMenu.add(new MenuClass(35, 34, 0, 0, "Nakit Tahsilat", "finance_trans"));/*Finans*/
        tmpMenu.add(new MenuClass(36, 34, 1, 0, "Nakit Ödeme", "finance_trans"));/*Finans*/

        // Entries 50 to 53 and 64 have no case in SelectMenu, so selecting them through that
        // method does nothing.
        tmpMenu.add(new MenuClass(50, 0, 0, 0, "Satış Rotası", "route_master"));/*Satış ve Dağıtım*/
        tmpMenu.add(new MenuClass(51, 0, 0, 0, "Fiyat Gör", "price_master"));/*Fiyat Gör*/
        tmpMenu.add(new MenuClass(52, 0, 0, 0, "Raporlar", "report_master"));/*Raporlar*/


        tmpMenu.add(new MenuClass(53, 0, 0, 0, "Belgeler", "document_master"));/*Belgeler*/


       /* PERAKENDECİ MAĞAZA*/
        tmpMenu.add(new MenuClass(64, 0, 0, 0, "Kontrollü Sevk İşlemleri", "forklift_prog"));/*Malzeme Yönetimi*/

        return tmpMenu;
    }

    /**
     * Replaces Menu.xml with one MenuInfo element per entry, holding Id, MasterId, OrderNr,
     * LangNr, Explain and imageResource; every failure is printed or ignored, so callers never see
     * an exception and cannot tell whether the file was written.
     */
    public void writeXml(List<MenuClass> menus) {

        // The file name appends "/Menu.xml" to a path that already ends in "/", and getXmlList
        // builds the very same string, so both methods address the same file.
        String app_path = Environment.getExternalStorageDirectory().getPath() + "/MobileSales/";
        String xmlFileName = app_path + "/Menu.xml";

        try {
            // The old file is deleted first so the exists check below passes and the file is
            // written from scratch instead of appended to; if deletion fails, the check is false
            // and nothing is written.
            new File(xmlFileName).delete();
        } catch (Exception e) {
        }

        File newxmlfile = new File(xmlFileName);

        if (!new File(xmlFileName).exists()) {
            try {
                newxmlfile.createNewFile();
            } catch (IOException e) {
            }

            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(newxmlfile);
                // The whole document is serialized into a StringWriter in memory and written to
                // the file in a single write afterwards, so a serializer error leaves an empty
                // file rather than half an XML document.
                XmlSerializer xmlSerializer = Xml.newSerializer();
                StringWriter writer = new StringWriter();
                xmlSerializer.setOutput(writer);
                xmlSerializer.startDocument("UTF-8", true);
                xmlSerializer.startTag(null, "ArrayOfMenuInfo");
                for (int i = 0; i < menus.size(); i++) {
                    xmlSerializer.startTag(null, "MenuInfo");
                    {
                        /*Id*/
                        xmlSerializer.startTag(null, "Id");
                        // Only Id is read back by getXmlList; MasterId, OrderNr, LangNr, Explain
                        // and imageResource are written, but on reading they are taken from
                        // getAllMenu instead, so changed values in those fields do not survive a
                        // round trip.
                        xmlSerializer.text(String.valueOf(menus.get(i).getId()));
                        xmlSerializer.endTag(null, "Id");
                        /*MasterId*/
                        xmlSerializer.startTag(null, "MasterId");
                        xmlSerializer.text(String.valueOf(menus.get(i).getMasterId()));
                        xmlSerializer.endTag(null, "MasterId");
                        /*OrderNr*/
                        xmlSerializer.startTag(null, "OrderNr");
                        xmlSerializer.text(String.valueOf(menus.get(i).getOrderNr()));
                        xmlSerializer.endTag(null, "OrderNr");
                        /*LangNr*/
                        xmlSerializer.startTag(null, "LangNr");
                        xmlSerializer.text(String.valueOf(menus.get(i).getLangNr()));
                        xmlSerializer.endTag(null, "LangNr");
                        /*Explain*/
                        xmlSerializer.startTag(null, "Explain");
                        xmlSerializer.text(menus.get(i).getExplain());
                        xmlSerializer.endTag(null, "Explain");
                        /*imageResource*/
                        xmlSerializer.startTag(null, "imageResource");
                        xmlSerializer.text(menus.get(i).getImageResource());
                        xmlSerializer.endTag(null, "imageResource");
                    }
                    xmlSerializer.endTag(null, "MenuInfo");
                }

                xmlSerializer.endTag(null, "ArrayOfMenuInfo");
                xmlSerializer.endDocument();
                xmlSerializer.flush();

                // getBytes uses the platform default charset, which is UTF-8 on Android and so
                // matches the encoding declared in startDocument.
                fileOutputStream.write(writer.toString().getBytes());
                fileOutputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream is already closed on the success path; closing again here covers the
                // exception paths, and any error from the second close is ignored.
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                    }
                }
            }

        }
    }

    /**
     * Rebuilds a menu list from Menu.xml by mapping each Id element back to its entry in a fresh
     * getAllMenu catalogue; a file written by writeXml with ids 1 and 8 yields those two catalogue
     * entries in file order.
     */
    public ArrayList<MenuClass> getXmlList() {

        // Stays null until the parser reports START_DOCUMENT, which is what gives the null results
        // listed in the comment before the return.
        ArrayList<MenuClass> Querys = null;
        MenuClass currentMenu = null;


        String app_path = Environment.getExternalStorageDirectory().getPath() + "/MobileSales/";
        String xmlFileName = app_path + "/Menu.xml";
        File newxmlfile = new File(xmlFileName);

        if (new File(xmlFileName).exists()) {
            InputStream in_s = null;
            try {
                XmlPullParserFactory pullParserFactory;
                pullParserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = pullParserFactory.newPullParser();
                in_s = new FileInputStream(newxmlfile);

                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // auto-detect the encoding from the stream
                parser.setInput(in_s, null);
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // errors while reading the entries end the loop with a null result
                    try {
                        String name = null;
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                // Each START_DOCUMENT event starts a new list, which is then
                                // filled as END_TAG events for MenuInfo arrive.
                                Querys = new ArrayList<MenuClass>();
                                break;
                            case XmlPullParser.START_TAG:
                                name = parser.getName();
                                if (name.equals("MenuInfo")) {
                                } else if (name.equals("Id")) {
                                    // currentMenu is not cleared when a new MenuInfo starts, so an
                                    // entry without an Id element adds the previous entry's menu
                                    // again; nextText moves the parser past the Id end tag, so
                                    // END_TAG here only sees MenuInfo and the other fields.
                                    currentMenu = new IconClass().getMenu(Integer.parseInt(parser.nextText()));
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                // Entries whose Id lookup produced null are skipped; the name
                                // comparison ignores case, unlike the START_TAG checks above.
                                if (parser.getName().equalsIgnoreCase("MenuInfo") && currentMenu != null) {
                                    Querys.add(currentMenu);
                                }
                                break;
                        }
                        eventType = parser.next();
                    } catch (Exception e) {
                        // Every error inside the loop is handled here. This includes
                        // XmlPullParserException from next() and NumberFormatException from a bad
                        // Id. The catch blocks below only cover opening the file and setting up
                        // the parser.
                        e.printStackTrace();
                        Querys = null;
                        break;
                    }
                }

            } catch (XmlPullParserException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (in_s != null) {
                    try {
                        in_s.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        // Null when Menu.xml does not exist, when setting up the parser fails before the first
        // event is handled, or when reading the entries fails.
        return Querys;
    }

    /**
     * Only the ids in the case list below open a document through docAddNew; any other id, such as
     * the group headings 1, 3, 8 or 60, falls through the switch and nothing happens.
     */
    public void SelectMenu(Context context, MenuClass iconId) {
        switch (iconId.getId()) {
            case 61:
            case 62:
            case 63:
            case 4: /*Sayım Girişi - Empty Document*/
            case 5: /*Barkod Bas - Empty Document*/
            case 6: /*Talep Fişi - Empty Document*/
            case 7: /*Ambar Transfer - Empty Document*/
            case 9: /*Verilen Sipariş - Empty Document*/
            case 11: /*Mal Alım Faturası - Empty Document*/
            case 12: /*Mal Alım İade Faturası - Empty Document*/
            case 14: /*Mal Alım İrsaliyelesi - Empty Document*/
            case 15: /*Mal Alım İade İrsaliyelesi - Empty Document*/
            case 17: /*Satış Sipariş - Empty Document*/
            case 19: /*Toptan Satış Faturası - Empty Document*/
            case 20: /*Toptan Satış İade Faturası - Empty Document*/
            case 21: /*Perakende Satış Faturası - Empty Document*/
            case 22: /*Perakende Satış İade Faturası - Empty Document*/
            case 24: /*Toptan Satış İrsaliyesi - Empty Document*/
            case 25: /*Toptan Satış İade İrsaliyesi - Empty Document*/
            case 29: /*Kredi Kartı Fişi - Empty Document*/
            case 30: /*Firma Kredi Kartı Fişi - Empty Document*/
            case 32: /*Çek Tahsilatı - Empty Document*/
            case 33: /*Senet Tahsilatı - Empty Document*/
            case 35: /*Nakit Tahsilat - Empty Document*/
            case 36: /*Nakit Ödeme - Empty Document*/
                docAddNew(context, iconId);
                break;

        }
    }

    /**
     * Creates a new document for client Clientref from the menu with menuId and opens its editor;
     * it returns silently when MenuInfo gives trcode 0 or an empty table name, and shows a toast
     * when the user right or the document-type flag check fails.
     */
    public void addFiche(Context context, Integer menuId, Integer Clientref) {

        // The client's CLCARD DEFINITION_ is read up front and passed to whichever editor activity
        // is opened later.
        String clcard_definition_ = TransferService.databaseadapter.queryString("CLCARD", "DEFINITION_", "LOGICALREF=?", new String[]{String.valueOf(Clientref)});

        MenuInfo menuInfo = new MenuInfo(menuId);

        // Both the trcode and the table name come from MenuInfo, and everything below relies on
        // them; the table name picks the access-key number, the insert target and the activity
        // that opens.
        if (!(menuInfo.getTrcode().equals(0) || menuInfo.getTableName().length() == 0)) {

            // Same user-right check as docAddNew, using the right number that MenuInfo gives for
            // this menu.
            if (TransferService.databaseadapter.hasUserRight(HomeActivity.currentUser.code, menuInfo.getRightNum(), 0)) {

                JSONObject vals = null;

                /*Bu Kısımda bazı Firmalara belge tipi gönderilmeyebiliyor. Burada kontrol yapılacak*/
                /* YETKİ FLAG Records Checked*/
                class yetkiBelgeTurleriKlas{
                    /**
                     * Allows the trcode unless a configured flag list exists for this table and
                     * trcode group and does not contain it; the work-info key is chosen by table
                     * and trcode, and any table or trcode outside those groups, such as ORFICHE or
                     * CSROLL, leaves flags null and is allowed.
                     */
                    boolean getYetkiFlagCheck(Integer aTrcode,String aTable){
                        boolean kayitVar =true;
                        String flags = null;
                        if(aTable.equals("INVOICE")){
                            if (aTrcode.equals(8) || aTrcode.equals(3) || aTrcode.equals(7) || aTrcode.equals(2)) {
                                flags = TransferService.databaseadapter.getWorkInfoValue(72);
                            }
                            if (aTrcode.equals(1) || aTrcode.equals(6)) {
                                flags = TransferService.databaseadapter.getWorkInfoValue(73);
                            }
                        }
                        if(aTable.equals("STFICHE")){
                            if (aTrcode.equals(8) || aTrcode.equals(3) || aTrcode.equals(7) || aTrcode.equals(2)) {
                                flags = TransferService.databaseadapter.getWorkInfoValue(75);
                            }
                            if (aTrcode.equals(1) || aTrcode.equals(6)) {
                                flags = TransferService.databaseadapter.getWorkInfoValue(76);
                            }
                        }
                        if(aTable.equals("KSLINES")){
                            if (aTrcode.equals(1) || aTrcode.equals(2)) {
                                flags = TransferService.databaseadapter.getWorkInfoValue(74);
                            }
                        }
                        if(aTable.equals("CLFICHE")){
                            if (aTrcode.equals(70) || aTrcode.equals(73) || aTrcode.equals(71) || aTrcode.equals(72)) {
                                flags = TransferService.databaseadapter.getWorkInfoValue(78);
                            }
                        }
                        // With flags "2;8", trcode 8 matches the second entry and is allowed,
                        // while trcode 3 matches none and is refused; entries that are not numeric
                        // after trimming are skipped rather than causing a parse error.
                        if(flags!=null &&  !flags.isEmpty()) {
                            kayitVar = false;
                            for (String flag : flags.split(";")) {
                                if (Helper.isNumeric(flag.trim())) {
                                    if (aTrcode.equals(Integer.valueOf(flag.trim()))) {
                                        kayitVar = true;
                                        break;
                                    }
                                }
                            }
                            // A single-value flag string such as "7" is already handled by the
                            // split loop, which yields that one value, so this second check only
                            // runs after the loop has found no match.
                            if(!kayitVar){
                                if (Helper.isNumeric(flags)) {
                                    if (aTrcode.equals(Integer.valueOf(flags))) {
                                        kayitVar = true;
                                    }
                                }
                            }
                        }else{
                            // A missing or empty flag value does not restrict anything; every
                            // trcode is allowed.
                            kayitVar = true;
                        }
                        return kayitVar;
                    }
                }
                // The local class only wraps this one check; it reads flags from
                // TransferService.databaseadapter at call time, so they are fetched fresh on each
                // addFiche call.
                boolean yetkiBelge = (new yetkiBelgeTurleriKlas()).getYetkiFlagCheck(menuInfo.getTrcode(),menuInfo.getTableName());
                /* YETKİ FLAG Records Checked*/
                if(yetkiBelge) {
                    try {
                        vals = new JSONObject();
                        vals.put("TRCODE", menuInfo.getTrcode());
                        vals.put("CLIENTREF", Clientref);
                        vals.put("SALESMANREF", HomeActivity.currentUser.ref);

                        if (menuInfo.getTableName().equals("INVOICE")) {
                            // CYPHCODE comes from the user's access keys for a number chosen by
                            // the table (23 for INVOICE, 19 for STFICHE, 14 for ORFICHE, 44 for
                            // both KSLINES and CLFICHE, 30 for CSROLL), with every single quote
                            // removed.
                            vals.put("CYPHCODE", TransferService.databaseadapter.getAccessKeys(23, HomeActivity.currentUser.userId).replace("'", ""));
                        }

                        if (menuInfo.getTableName().equals("STFICHE")) {
                            vals.put("CYPHCODE", TransferService.databaseadapter.getAccessKeys(19, HomeActivity.currentUser.userId).replace("'", ""));
                        }

                        if (menuInfo.getTableName().equals("ORFICHE")) {
                            vals.put("CYPHCODE", TransferService.databaseadapter.getAccessKeys(14, HomeActivity.currentUser.userId).replace("'", ""));
                        }

                        if (menuInfo.getTableName().equals("KSLINES")) {
                            vals.put("CYPHCODE", TransferService.databaseadapter.getAccessKeys(44, HomeActivity.currentUser.userId).replace("'", ""));
                        }

                        if (menuInfo.getTableName().equals("CLFICHE")) {
                            vals.put("CYPHCODE", TransferService.databaseadapter.getAccessKeys(44, HomeActivity.currentUser.userId).replace("'", ""));
                        }

                        if (menuInfo.getTableName().equals("CSROLL")) {
                            vals.put("CYPHCODE", TransferService.databaseadapter.getAccessKeys(30, HomeActivity.currentUser.userId).toString().replace("'", ""));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // An exception while filling vals is only printed, so a partly filled object
                    // is still inserted; a document opens only when insertObject returns a
                    // reference above zero.
                    if (menuInfo.getTableName().equals("ORFICHE") || menuInfo.getTableName().equals("INVOICE") || menuInfo.getTableName().equals("STFICHE")) {
                        Integer heref = TransferService.databaseadapter.insertObject(menuInfo.getTableName(), vals);

                        // Order, invoice and stock-slip documents all open OrderEnterActivity,
                        // which receives the client reference, client definition, new record
                        // reference and table name.
                        if (vals != null && (heref > 0)) {
                            Intent intent = new Intent(context, OrderEnterActivity.class);
                            intent.putExtra("clcard_logicalref", Clientref);
                            intent.putExtra("clcard_definition_", clcard_definition_);

                            intent.putExtra("FicheReference", heref);
                            intent.putExtra("DOC", menuInfo.getTableName());
                            context.startActivity(intent);
                        }
                    }
                    // Cash, client-slip and CSROLL documents each get their own activity, created
                    // with the application context and given the same extras as
                    // OrderEnterActivity.
                    if (menuInfo.getTableName().equals("KSLINES") || menuInfo.getTableName().equals("CLFICHE") || menuInfo.getTableName().equals("CSROLL")) {
                        Integer heref = TransferService.databaseadapter.insertObject(menuInfo.getTableName(), vals);
                        if (vals != null && (heref > 0)) {


                            Intent intent = null;

                            if (menuInfo.getTableName().equals("KSLINES")) {
                                intent = new Intent(context.getApplicationContext(), CashActivity.class);
                            }

                            if (menuInfo.getTableName().equals("CLFICHE")) {
                                intent = new Intent(context.getApplicationContext(), CrediActivity.class);
                            }

                            if (menuInfo.getTableName().equals("CSROLL")) {
                                intent = new Intent(context.getApplicationContext(), CsrolActivity.class);
                            }

                            // intent is never null here, because this block is only reached for
                            // KSLINES, CLFICHE or CSROLL and each of them sets it above.
                            intent.putExtra("clcard_logicalref", Clientref);
                            intent.putExtra("clcard_definition_", clcard_definition_);

                            intent.putExtra("FicheReference", heref);
                            intent.putExtra("DOC", menuInfo.getTableName());
                            context.startActivity(intent);
                        }
                    }
                }else{
                    // Shown when the user right was granted but the trcode is missing from the
                    // configured flag list.
                    PrintHelper.showToast(context, "Belge Ekleme Yetkiniz Bulunmamaktadır. !!!");
                }
            } else {
                PrintHelper.showToast(context, "Kayıt Ekleme Yetkiniz Bulunmamaktadır. !!!");
            }
        }
    }

    /**
     * Routes a menu entry to document creation by its MenuInfo table name and trcode; stock-type
     * tables with listed trcodes get a client-free STFICHE record at once, and the other document
     * tables open CustomersActivity with the menu id. Tables outside both groups do nothing.
     */
    void docAddNew(Context context, MenuClass menuClass) {
        MenuInfo menuInfo = new MenuInfo(menuClass.getId());

        class viewClass {
            /**
             * Captures context and menuClass from docAddNew and repeats the user-right check
             * before opening CustomersActivity, which receives only the menu id.
             */
            void view(MenuInfo menuInfo) {
                if (TransferService.databaseadapter.hasUserRight(HomeActivity.currentUser.code, menuInfo.getRightNum(), 0)) {
                    Intent intent = new Intent(context.getApplicationContext(), CustomersActivity.class);
                    intent.putExtra("menuId", menuClass.getId());
                    context.startActivity(intent);
                } else {
                    PrintHelper.showToast(context, "Kayıt Ekleme Yetkiniz Bulunmamaktadır. !!!");
                }
            }
        }


        // For SAYIM, TALEP, STFICHE and BARCODEPRINT the user right is checked only after the
        // trcode test; trcodes outside the list below fall through to viewClass instead.
        if (menuInfo.getTableName().equals("SAYIM") || menuInfo.getTableName().equals("TALEP")
                || menuInfo.getTableName().equals("STFICHE") || menuInfo.getTableName().equals("BARCODEPRINT")) {
            // Only trcodes 61, 62, 64, 11, 12, 13 and 25 skip client selection; for example a
            // STFICHE menu with trcode 25 inserts its record here directly, without ever opening
            // CustomersActivity.
            if (menuInfo.getTrcode().equals(61) || menuInfo.getTrcode().equals(62) || menuInfo.getTrcode().equals(64) || menuInfo.getTrcode().equals(11) ||
                    menuInfo.getTrcode().equals(12) || menuInfo.getTrcode().equals(13) || menuInfo.getTrcode().equals(25)) {
                JSONObject vals = new JSONObject();

                try {

                    vals.put("TRCODE", menuInfo.getTrcode());
                    vals.put("SALESMANREF", HomeActivity.currentUser.ref);

                } catch (JSONException e) {
                    e.printStackTrace();
                }


                if (TransferService.databaseadapter.hasUserRight(HomeActivity.currentUser.code, menuInfo.getRightNum(), 0)) {
                    // The insert target is always STFICHE, whatever the table name; the record
                    // holds only TRCODE and SALESMANREF, with no client or CYPHCODE.
                    Integer ficheref = TransferService.databaseadapter.insertObject("STFICHE", vals);

                    if (vals != null && (ficheref > 0)) {
                        Intent intent = new Intent(context.getApplicationContext(), OrderEnterActivity.class);
                        // Client reference 0 and an empty definition tell OrderEnterActivity that
                        // the document has no client attached.
                        intent.putExtra("clcard_logicalref", 0);
                        intent.putExtra("clcard_definition_", "");

                        intent.putExtra("FicheReference", ficheref);
                        intent.putExtra("DOC", "STFICHE");
                        context.startActivity(intent);
                    }


                } else {
                    PrintHelper.showToast(context, "Kayıt Ekleme Yetkiniz Bulunmamaktadır. !!!");
                }

            } else {
                new viewClass().view(menuInfo);
            }

        } else if (menuInfo.getTableName().equals("INVOICE") || menuInfo.getTableName().equals("ORFICHE") ||
                menuInfo.getTableName().equals("KSLINES") || menuInfo.getTableName().equals("CLFICHE") ||
                menuInfo.getTableName().equals("CSROLL")) {
            // These tables never insert a record in this method; record creation for them is left
            // to whatever CustomersActivity does with the menu id.
            new viewClass().view(menuInfo);
        }

    }
}
