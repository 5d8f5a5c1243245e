/*
 * Groups the enums used for report selection and data tables with a static list of the six report
 * menu entries. Menu entry ids 0 to 5 equal the ReportType codes, so fromCode turns a chosen entry
 * into its report type.
 */
package app.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReportMenu {

    public enum ReportFilter {
        Kasa, isyeri, ambar, krediKart, Dept, Period, OdemePlan, Doviz
    }

    public enum TableName {
        ITEMS(1), VARIANT(1), PRCLIST(1), UNITBARCODE(1), ITMUNITA(1), INVDEF(1), CRDACREF(1), BANKACC(1), KSCARD(1), SHIPINFO(1),
        CLCARD(2), PAYPLANS(3), PAYLINES(3), UNITSETF(3), UNITSETL(3), ROUTE(3), ROUTETRS(3), SPECODES(3), ACCCODES(3), SLSCLREL(3),
        DECARDS(3), CAMPAIGN(3), CMPGNLINE(3), LG_SLSMAN(4), L_CURRENCYLIST(4), L_DAILYEXCHANGES(4), L_CAPIFIRM(4), L_CAPIPERIOD(4),
        L_CAPIDRIGHT(4), L_CAPIWHOUSE(4), L_CAPIDIV(4), L_CAPIDEPT(4), L_CAPIUSER(4), L_TRADGRP(4), GNTOTCL(5), GNTOTST(5), CLTOTFIL(5), CLRNUMS(5),
        ORFICHE(0), ORFLINE(0), KSLINES(0), CLFLINE(0), PAYTRANS(0), CLFICHE(0), CSROLL(0), CSCARD(0), CSTRANS(0), INVOICE(0), STLINE(0), STFICHE(0), SERILOTN(0),
        SLTRANS(0), BSVISIT(0), BSVISITLINE(0);

        /**
         * The number passed to each table constant is discarded, so it cannot be read back from
         * the enum.
         */
        private TableName(int value)
        {

        }
    }

    public enum ReportType {
        ORFICHE(0), KSLINES(1), CLFICHE(2), CSROLL(3), INVOICE(4), STFICHE(5);
        public int code;

        private ReportType(int code) {
            this.code = code;
        }

        /**
         * Scans the six declared constants in order; an unknown code returns null, so callers must
         * check the result before use.
         */
        public static ReportType fromCode(int code) {
            ReportType[] array = ReportType.values();
            for (int i = 0; i < 6; i++) {
                ReportType rt = array[i];
                if (rt.code == code)
                    return rt;
            }
            return null;
        }
    }

    public enum Language {
        def, tr, en;
    }

    public enum Edition {
        GO(1), TIGER(2);
        /**
         * As in TableName, the edition number is not stored.
         */
        private Edition(int value)
        {
        }
    }

    /**
     * enabled and date are plain state, read through the two getters below.
     */
    public boolean enabled = false;
    public Date date;

    /**
     * Builds a new list on each call. Entry order and ids follow the ReportType codes, so id 4
     * maps to INVOICE.
     */
    public static List<IdNamePair> getReportMenu() {
        List<IdNamePair> reports = new ArrayList<>();
        reports.add(new IdNamePair(0, "Siparişler"));
        reports.add(new IdNamePair(1, "Kasa İşlemleri"));
        reports.add(new IdNamePair(2, "Cari Fişleri"));
        reports.add(new IdNamePair(3, "Çek/Senet Bordroları "));
        reports.add(new IdNamePair(4, "Faturalar"));
        reports.add(new IdNamePair(5, "İrsaliyeler/Talep/Sayım"));
        return reports;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Date getDate() {
        return date;
    }
}
