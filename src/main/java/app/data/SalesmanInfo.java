package app.data;

/**
 * The logged-in salesman (a row of LG_SLSMAN), held in HomeActivity.currentUser. A fresh instance
 * (no login yet) has code == null and ref == 0; the ADMIN login has code "ADMIN" and ref 0.
 */
public class SalesmanInfo {
    /** LG_SLSMAN.LOGICALREF: what documents store in SALESMANREF. */
    public int ref;
    /** LG_SLSMAN.CODE: the login name that user rights are looked up by. */
    public String code;
    /** LG_SLSMAN.USERID: the user number that access keys (L_CAPIDRIGHT.ID) and user rights are kept under. */
    public int userId;
    /** LG_SLSMAN.CYPHCODE. */
    public String cyphCode;
    /** LG_SLSMAN.POSITION_: the terminal template that holds the rights. */
    public int position;
    /** Decimal places shown for amounts and prices (work-info setting 60). */
    public byte decimals = 2;
}
