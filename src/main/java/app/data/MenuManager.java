/*
 * Keeps an in-memory menu tree of ClientRecord entries and turns a chosen entry into the screen
 * for its document type. openMenu filters to action entries and checks the user's add right
 * through DbHelper. It then either opens OrderEnterActivity directly or hands the menu id to
 * CustomersActivity. openDocument takes a menu id and a client, repeats the right check, applies a
 * per-code allowance read from work info, fetches the user's access key and opens the editor that
 * matches the document's table. saveMenuXml and loadMenuXml write and read one Menu.xml file;
 * loading keeps only each entry's Id and takes everything else from the default tree.
 */
package app.data;

import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import app.ui.DbHelper;

import app.common.PrintHelper;

import app.util.StringUtils;

import com.lanterex.commerce.CashActivity;
import com.lanterex.commerce.CrediActivity;
import com.lanterex.commerce.CsrolActivity;
import com.lanterex.commerce.CustomersActivity;
import com.lanterex.commerce.HomeActivity;
import com.lanterex.commerce.OrderEnterActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class MenuManager {
  /**
   * Filled once by the constructor; findById and findByMasterId search only this list, so any
   * later change to it is what those lookups see.
   */
  public List<ClientRecord> menus;

  public MenuManager() {
    menus = createDefaultMenus();
  }

  /**
   * Needs a non-null menu and menu.id and a set HomeActivity.currentUser, since each is
   * dereferenced. Ids outside the list below, such as the group entries 1, 3 or 8, return
   * silently. For the listed ids, the DocumentType built from the id picks the path, and a table
   * name that matches neither group below also ends with nothing launched.
   */
  public void openMenu(Context context, ClientRecord menu) {
    // Sadece işlem menüleri için işlem yapılır
    if (menu.id != 4 && menu.id != 5 && menu.id != 6 && menu.id != 7 && menu.id != 9 &&
            menu.id != 17 && menu.id != 11 && menu.id != 12 && menu.id != 14 &&
            menu.id != 15 && menu.id != 24 && menu.id != 25 && menu.id != 29 &&
            menu.id != 30 && menu.id != 32 && menu.id != 33 && menu.id != 35 &&
            menu.id != 36 && menu.id != 19 && menu.id != 20 && menu.id != 21 &&
            menu.id != 22 && menu.id != 61 && menu.id != 62 && menu.id != 63) {
      return;
    }

    DbHelper db = DbHelper.getInstance(context);
    // The branches read three values from DocumentType: tableName picks the path, subKind is sent
    // on as the TRCODE, and kind is passed to the right check.
    DocumentType docType = new DocumentType(menu.id);

    // Malzeme işlemleri için yetki kontrolü
    if (docType.tableName.equals("SAYIM") || docType.tableName.equals("TALEP") ||
            docType.tableName.equals("STFICHE") || docType.tableName.equals("BARCODEPRINT")) {

      // Belirli işlem türleri için özel kontrol
      if (docType.subKind.equals(61) || docType.subKind.equals(62) ||
              docType.subKind.equals(64) || docType.subKind.equals(11) ||
              docType.subKind.equals(12) || docType.subKind.equals(13) ||
              docType.subKind.equals(25)) {

        JSONObject cypherObj = new JSONObject();
        try {
          cypherObj.put("TRCODE", docType.subKind);
          cypherObj.put("SALESMANREF", HomeActivity.currentUser.ref);
        } catch (JSONException e) {
          e.printStackTrace();
        }

        // For these sub kinds no client is picked. Once the add right holds, OrderEnterActivity
        // opens directly with client ref 0, an empty definition and DOC fixed to STFICHE whatever
        // the table was. The sub kind is narrowed to a short for Trcode.
        if (!db.hasUserRight(HomeActivity.currentUser.code, docType.kind, 0)) {
          PrintHelper.showToast(context, "Kayıt Ekleme Yetkiniz Bulunmamaktadır. !!!");
          return;
        }

        Intent intent = new Intent(context.getApplicationContext(), OrderEnterActivity.class);
        intent.putExtra("clcard_logicalref", 0);
        intent.putExtra("clcard_definition_", "");
        intent.putExtra("DOC", "STFICHE");
        intent.putExtra("Trcode", docType.subKind.shortValue());
        context.startActivity(intent);
        return;
      }

      // Diğer malzeme işlemleri için yetki kontrolü
      if (!db.hasUserRight(HomeActivity.currentUser.code, docType.kind, 0)) {
        PrintHelper.showToast(context, "Kayıt Ekleme Yetkiniz Bulunmamaktadır. !!!");
        return;
      }

      Intent intent = new Intent(context.getApplicationContext(), CustomersActivity.class);
      intent.putExtra("menuId", menu.id);
      context.startActivity(intent);
    }
    // Fatura, sipariş ve finans işlemleri için yetki kontrolü
    else if (docType.tableName.equals("INVOICE") || docType.tableName.equals("ORFICHE") ||
            docType.tableName.equals("KSLINES") || docType.tableName.equals("CLFICHE") ||
            docType.tableName.equals("CSROLL")) {

      // Invoice, order, cash, account-slip and cheque-roll entries follow the same two steps: the
      // right check, then CustomersActivity with the menu id.
      if (!db.hasUserRight(HomeActivity.currentUser.code, docType.kind, 0)) {
        PrintHelper.showToast(context, "Kayıt Ekleme Yetkiniz Bulunmamaktadır. !!!");
        return;
      }

      Intent intent = new Intent(context.getApplicationContext(), CustomersActivity.class);
      intent.putExtra("menuId", menu.id);
      context.startActivity(intent);
    }
  }

  /**
   * Called with a menu id and the chosen client's LOGICALREF. The client's DEFINITION_ is read
   * from CLCARD up front and is only forwarded to OrderEnterActivity. The checks run in order and
   * each can end the call: a usable DocumentType, then the user's add right for its kind, then the
   * per-code allowance from work info.
   */
  public void openDocument(Context context, Integer menuId, Integer clientId) {
    DbHelper db = DbHelper.getInstance(context);
    String clientCode = db.queryString("CLCARD", "DEFINITION_", "LOGICALREF=?",
            new String[]{String.valueOf(clientId)});

    DocumentType docType = new DocumentType(menuId);
    // A sub kind of 0 or an empty table name is treated as no document, so nothing opens and no
    // message is shown.
    if (docType.subKind.equals(0) || docType.tableName.length() == 0) {
      return;
    }

    // Yetki kontrolü
    if (!db.hasUserRight(HomeActivity.currentUser.code, docType.kind, 0)) {
      PrintHelper.showToast(context, "Kayıt Ekleme Yetkiniz Bulunmamaktadır. !!!");
      return;
    }

    // Fatura türü için yetki kontrolü
    Integer trCode = docType.subKind;
    String workInfo = null;
    boolean hasAuth = false;

    if (docType.tableName.equals("INVOICE")) {
      if (trCode.equals(8) || trCode.equals(3) || trCode.equals(7) || trCode.equals(2)) {
        workInfo = db.getWorkInfoValue(72);
      }
      if (trCode.equals(1) || trCode.equals(6)) {
        workInfo = db.getWorkInfoValue(73);
      }
    }

    // İrsaliye türü için yetki kontrolü
    if (docType.tableName.equals("STFICHE")) {
      if (trCode.equals(8) || trCode.equals(3) || trCode.equals(7) || trCode.equals(2)) {
        workInfo = db.getWorkInfoValue(75);
      }
      if (trCode.equals(1) || trCode.equals(6)) {
        workInfo = db.getWorkInfoValue(76);
      }
    }

    // Kasa işlemleri için yetki kontrolü
    if (docType.tableName.equals("KSLINES") && (trCode.equals(1) || trCode.equals(2))) {
      workInfo = db.getWorkInfoValue(74);
    }

    // Cari hesap fişleri için yetki kontrolü
    if (docType.tableName.equals("CLFICHE") && (trCode.equals(70) || trCode.equals(73) ||
            trCode.equals(71) || trCode.equals(72))) {
      workInfo = db.getWorkInfoValue(78);
    }

    // Null or empty work info means no restriction. Otherwise the value is read as a semicolon
    // list. For example, with workInfo "1; 6" and trCode 6, the pieces trim to "1" and "6", the
    // second matches and hasAuth becomes true; with trCode 2 neither piece matches.
    if (workInfo != null && !workInfo.isEmpty()) {
      String[] trCodes = workInfo.split(";");
      for (String code : trCodes) {
        if (PrintHelper.isNumeric(code.trim()) && trCode.equals(Integer.valueOf(code.trim()))) {
          hasAuth = true;
          break;
        }
      }
      if (!hasAuth && workInfo.matches("^[-+]?\\d+(\\.\\d+)?$") &&
              trCode.equals(Integer.valueOf(workInfo))) {
        hasAuth = true;
      }
    } else {
      hasAuth = true;
    }

    if (!hasAuth) {
      PrintHelper.showToast(context, "Belge Ekleme Yetkiniz Bulunmamaktadır. !!!");
      return;
    }

    // Parametre JSON nesnesini oluştur
    JSONObject cypherObj = null;
    // The object exists before any put, so cypherObj stays non-null below even if a put throws. A
    // failed put only leaves keys missing; a missing CYPHCODE later makes get throw, which is
    // printed, and that extra is left unset.
    try {
      cypherObj = new JSONObject();
      cypherObj.put("TRCODE", docType.subKind);
      cypherObj.put("CLIENTREF", clientId);
      cypherObj.put("SALESMANREF", HomeActivity.currentUser.ref);

      // Tabloya göre cypher kodu ekle
      if (docType.tableName.equals("INVOICE")) {
        String cypherCode = db.getAccessKeys(23, HomeActivity.currentUser.userId).replace("'", "");
        cypherObj.put("CYPHCODE", cypherCode);
      } else if (docType.tableName.equals("STFICHE")) {
        String cypherCode = db.getAccessKeys(19, HomeActivity.currentUser.userId).replace("'", "");
        cypherObj.put("CYPHCODE", cypherCode);
      } else if (docType.tableName.equals("ORFICHE")) {
        String cypherCode = db.getAccessKeys(14, HomeActivity.currentUser.userId).replace("'", "");
        cypherObj.put("CYPHCODE", cypherCode);
      } else if (docType.tableName.equals("KSLINES")) {
        String cypherCode = db.getAccessKeys(44, HomeActivity.currentUser.userId).replace("'", "");
        cypherObj.put("CYPHCODE", cypherCode);
      } else if (docType.tableName.equals("CLFICHE")) {
        String cypherCode = db.getAccessKeys(44, HomeActivity.currentUser.userId).replace("'", "");
        cypherObj.put("CYPHCODE", cypherCode);
      } else if (docType.tableName.equals("CSROLL")) {
        String cypherCode = db.getAccessKeys(30, HomeActivity.currentUser.userId).toString().replace("'", "");
        cypherObj.put("CYPHCODE", cypherCode);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // Belge türüne göre uygun Activity'ye yönlendir
    if ((docType.tableName.equals("ORFICHE") || docType.tableName.equals("INVOICE") ||
            docType.tableName.equals("STFICHE")) && cypherObj != null) {

      // Order, invoice and dispatch documents open OrderEnterActivity with the client's ref and
      // definition, the table name as DOC, the sub kind as a short Trcode, the access key, and
      // Change set to false.
      Intent intent = new Intent(context, OrderEnterActivity.class);
      intent.putExtra("clcard_logicalref", clientId);
      intent.putExtra("clcard_definition_", clientCode);
      intent.putExtra("DOC", docType.tableName);
      intent.putExtra("Trcode", docType.subKind.shortValue());

      try {
        intent.putExtra("CYPHCODE", (String) cypherObj.get("CYPHCODE"));
      } catch (JSONException e) {
        e.printStackTrace();
      }

      intent.putExtra("Change", false);
      context.startActivity(intent);
    }

    if ((docType.tableName.equals("KSLINES") || docType.tableName.equals("CLFICHE") ||
            docType.tableName.equals("CSROLL")) && cypherObj != null) {

      // The outer condition limits the table to these three names, so exactly one branch below
      // assigns intent before it is used. Unlike the editor path above, no client definition is
      // passed.
      Intent intent = null;
      if (docType.tableName.equals("KSLINES")) {
        intent = new Intent(context.getApplicationContext(), CashActivity.class);
      }
      if (docType.tableName.equals("CLFICHE")) {
        intent = new Intent(context.getApplicationContext(), CrediActivity.class);
      }
      if (docType.tableName.equals("CSROLL")) {
        intent = new Intent(context.getApplicationContext(), CsrolActivity.class);
      }

      intent.putExtra("clcard_logicalref", clientId);
      intent.putExtra("DOC", docType.tableName);
      intent.putExtra("Trcode", docType.subKind.shortValue());

      try {
        intent.putExtra("CYPHCODE", (String) cypherObj.get("CYPHCODE"));
      } catch (JSONException e) {
        e.printStackTrace();
      }

      intent.putExtra("Change", false);
      context.startActivity(intent);
    }
  }

  /**
   * Replaces the menu file with an XML dump of the given items. The old file is deleted first; if
   * it still exists, the call returns without writing. The whole document is built in a
   * StringWriter and written in one write, so a serializer error leaves an empty file rather than
   * part of a document. Each MenuInfo holds id, qty as MasterId, rate as OrderNr, sign as LangNr,
   * code as Explain and label as imageResource.
   */
  public void saveMenuXml(List<ClientRecord> menuItems) {
    // Built by the same expression as in loadMenuXml, so both methods use one file.
    String filePath = StringUtils.appendToString(StringUtils.appendToBuilder(new StringBuilder(), "/MobileSales/"), "/Menu.xml");

    try {
      File file = new File(filePath);
      file.delete();
    } catch (Exception e) {
    }

    File f = new File(filePath);
    if (new File(filePath).exists()) {
      return;
    }

    try {
      // A failed create is ignored; opening the FileOutputStream below also creates the file, or
      // throws FileNotFoundException, which is printed.
      f.createNewFile();
    } catch (IOException e1) {
    }

    FileOutputStream fileos = null;
    try {
      fileos = new FileOutputStream(f);
      XmlSerializer serializer = Xml.newSerializer();
      StringWriter writer = new StringWriter();

      serializer.setOutput(writer);
      serializer.startDocument("UTF-8", true);
      serializer.startTag(null, "ArrayOfMenuInfo");

      for (int i = 0; i < menuItems.size(); i++) {
        serializer.startTag(null, "MenuInfo");

        serializer.startTag(null, "Id");
        serializer.text(String.valueOf(menuItems.get(i).id));
        serializer.endTag(null, "Id");

        serializer.startTag(null, "MasterId");
        serializer.text(String.valueOf(menuItems.get(i).qty));
        serializer.endTag(null, "MasterId");

        serializer.startTag(null, "OrderNr");
        serializer.text(String.valueOf(menuItems.get(i).rate));
        serializer.endTag(null, "OrderNr");

        serializer.startTag(null, "LangNr");
        serializer.text(String.valueOf(menuItems.get(i).sign));
        serializer.endTag(null, "LangNr");

        serializer.startTag(null, "Explain");
        serializer.text(menuItems.get(i).code);
        serializer.endTag(null, "Explain");

        serializer.startTag(null, "imageResource");
        serializer.text(menuItems.get(i).label);
        serializer.endTag(null, "imageResource");

        serializer.endTag(null, "MenuInfo");
      }

      serializer.endTag(null, "ArrayOfMenuInfo");
      serializer.endDocument();
      serializer.flush();
      fileos.write(writer.toString().getBytes());
      fileos.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalStateException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // This second close covers the exception paths; closing a FileOutputStream that is already
      // closed has no effect.
      if (fileos != null) {
        try {
          fileos.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Returns a new list on each call, so every MenuManager, including the short-lived ones
   * loadMenuXml creates, owns its own copy. openMenu, DocumentType and MasterMenuFilter test
   * against these ids, so changing an id here changes which entry those checks pick out.
   */
  public List<ClientRecord> createDefaultMenus() {
    List<ClientRecord> items = new ArrayList<>();

    items.add(new ClientRecord(1, 0, 0, 0, "Malzeme Yönetimi", "forklift_master"));
    items.add(new ClientRecord(2, 0, 0, 0, "Malzeme Kartları", "warehouse"));
    items.add(new ClientRecord(3, 1, 0, 0, "Malzeme Yönetim Fişleri", "forklift_trans"));
    items.add(new ClientRecord(6, 3, 0, 0, "Talep Fişi", "forklift_trans"));
    items.add(new ClientRecord(61, 3, 1, 0, "Fire Fişi", "forklift_trans"));
    items.add(new ClientRecord(62, 3, 2, 0, "Sarf Fişi", "forklift_trans"));
    items.add(new ClientRecord(63, 3, 3, 0, "Üretim Fişi", "forklift_trans"));
    items.add(new ClientRecord(60, 1, 0, 0, "İşlemler", "forklift_prog"));
    items.add(new ClientRecord(4, 60, 0, 0, "Sayım Girişi", "forklift_prog"));
    items.add(new ClientRecord(5, 60, 1, 0, "Barkod Bas", "forklift_prog"));
    items.add(new ClientRecord(7, 60, 2, 0, "Ambar Transfer", "forklift_prog"));
    items.add(new ClientRecord(8, 0, 0, 0, "Satınalma", "buy_master"));
    items.add(new ClientRecord(9, 8, 0, 0, "Verilen Sipariş", "buy_trans"));
    items.add(new ClientRecord(10, 8, 0, 0, "Satınalma Faturaları", "buy_trans"));
    items.add(new ClientRecord(11, 10, 0, 0, "Mal Alım Faturası", "buy_trans"));
    items.add(new ClientRecord(12, 10, 1, 0, "Mal Alım İade Faturası", "buy_trans"));
    items.add(new ClientRecord(13, 8, 0, 0, "Satınalma İrsaliyelesi", "buy_trans"));
    items.add(new ClientRecord(14, 13, 0, 0, "Mal Alım İrsaliyelesi", "buy_trans"));
    items.add(new ClientRecord(15, 13, 1, 0, "Mal Alım İade İrsaliyelesi", "buy_trans"));
    items.add(new ClientRecord(16, 0, 0, 0, "Satış ve Dağıtım", "sales_master"));
    items.add(new ClientRecord(17, 16, 0, 0, "Satış Sipariş", "sales_trans"));
    items.add(new ClientRecord(18, 16, 0, 0, "Satış Faturaları", "sales_trans"));
    items.add(new ClientRecord(19, 18, 0, 0, "Toptan Satış Faturası", "sales_trans"));
    items.add(new ClientRecord(20, 18, 1, 0, "Toptan Satış İade Faturası", "sales_trans"));
    items.add(new ClientRecord(21, 18, 2, 0, "Perakende Satış Faturası", "sales_trans"));
    items.add(new ClientRecord(22, 18, 3, 0, "Perakende Satış İade Faturası", "sales_trans"));
    items.add(new ClientRecord(23, 16, 0, 0, "Satış İrsaliyeleri", "sales_trans"));
    items.add(new ClientRecord(24, 23, 0, 0, "Toptan Satış İrsaliyesi", "sales_trans"));
    items.add(new ClientRecord(25, 23, 1, 0, "Toptan Satış İade İrsaliyesi", "sales_trans"));
    items.add(new ClientRecord(26, 0, 0, 0, "Finans", "finance_master"));
    items.add(new ClientRecord(27, 26, 0, 0, "Cari Hesaplar", "customers_master"));
    items.add(new ClientRecord(28, 26, 0, 0, "Cari Hesap Fişleri", "finance_trans"));
    items.add(new ClientRecord(29, 28, 0, 0, "Kredi Kartı Fişi", "finance_trans"));
    items.add(new ClientRecord(30, 28, 1, 0, "Firma Kredi Kartı Fişi", "finance_trans"));
    items.add(new ClientRecord(31, 26, 0, 0, "Çek/Senet Bordroları", "finance_trans"));
    items.add(new ClientRecord(32, 31, 0, 0, "Çek Tahsilatı", "finance_trans"));
    items.add(new ClientRecord(33, 31, 1, 0, "Senet Tahsilatı", "finance_trans"));
    items.add(new ClientRecord(34, 26, 0, 0, "Kasa İşlemleri", "finance_trans"));
    items.add(new ClientRecord(35, 34, 0, 0, "Nakit Tahsilat", "finance_trans"));
    items.add(new ClientRecord(36, 34, 1, 0, "Nakit Ödeme", "finance_trans"));
    items.add(new ClientRecord(50, 0, 0, 0, "Satış Rotası", "route_master"));
    items.add(new ClientRecord(51, 0, 0, 0, "Fiyat Gör", "price_master"));
    items.add(new ClientRecord(52, 0, 0, 0, "Raporlar", "report_master"));
    items.add(new ClientRecord(53, 0, 0, 0, "Belgeler", "document_master"));
    items.add(new ClientRecord(64, 0, 0, 0, "Kontrollü Sevk İşlemleri", "forklift_prog"));

    return items;
  }

  /**
   * Returns the first entry in menus whose id equals the argument, found through
   * PrintHelper.findFirstInList. The argument must be non-null because equals is called on it.
   */
  public ClientRecord findById(final Integer id) {
    return PrintHelper.findFirstInList(menus, new Predicate() {
      @Override
      public boolean test(Object o) {
        ClientRecord menu = (ClientRecord) o;
        return id.equals(menu.id);
      }
    });
  }

  /**
   * Collects the entries whose qty equals masterId, the same value saveMenuXml writes as MasterId,
   * so this returns an entry's children. masterId must be non-null.
   */
  public List<ClientRecord> findByMasterId(final Integer masterId) {
    return PrintHelper.filterList(menus, new Predicate() {
      @Override
      public boolean test(Object o) {
        ClientRecord menu = (ClientRecord) o;
        return masterId.equals(menu.qty);
      }
    });
  }

  /**
   * Returns null when Menu.xml does not exist. A parse error inside the loop ends the reading, and
   * like setup errors it is printed and whatever was collected is returned.
   */
  public ArrayList<ClientRecord> loadMenuXml() {
    // Same path as in saveMenuXml.
    String filePath = StringUtils.appendToString(StringUtils.appendToBuilder(new StringBuilder(), "/MobileSales/"), "/Menu.xml");

    File f = new File(filePath);
    if (!new File(filePath).exists()) {
      return null;
    }

    XmlPullParserFactory factory = null;
    XmlPullParser parser = null;
    FileInputStream in_s = null;
    ArrayList<ClientRecord> result = null;
    ClientRecord currentItem = null;

    try {
      factory = XmlPullParserFactory.newInstance();
      parser = factory.newPullParser();
      in_s = new FileInputStream(f);
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      parser.setInput(in_s, null);

      // A new parser starts at START_DOCUMENT, so the loop's first pass creates result before any
      // tag is seen.
      int eventType = parser.getEventType();

      while (eventType != XmlPullParser.END_DOCUMENT) {
        try {
          String name = null;
          switch (eventType) {
            case XmlPullParser.START_DOCUMENT:
              result = new ArrayList<>();
              break;
            case XmlPullParser.START_TAG:
              // Only Id tags are read. The entry is looked up in a new MenuManager's default list,
              // so titles, icons and parent ids come from the code, not the file; the other saved
              // tags are passed over.
              name = parser.getName();
              if (!name.equals("MenuInfo") && name.equals("Id")) {
                int menuId = Integer.parseInt(parser.nextText());
                currentItem = new MenuManager().findById(menuId);
              }
              break;
            case XmlPullParser.END_TAG:
              name = parser.getName();
              // An entry is added at each closing MenuInfo. currentItem is not cleared after
              // adding, so it carries over until the next Id tag replaces it.
              if (name.equalsIgnoreCase("MenuInfo") && currentItem != null) {
                result.add(currentItem);
              }
          }
          eventType = parser.next();
        } catch (Exception e) {
          e.printStackTrace();
          break;
        }
      }
    } catch (XmlPullParserException e) {
      e.printStackTrace();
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

    return result;
  }
}
