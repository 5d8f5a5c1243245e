/*
 * Maps one numeric reference type to the table that holds that document (tableName), a group
 * number (kind) and a subtype number (subKind), all set once in the constructor. Each table has
 * its own group of cases, and within a group chained equals checks pick kind and subKind. A type
 * that no case matches leaves tableName empty and both numbers at 0.
 */
package app.data;

public class DocumentType {

    public Integer kind = 0;
    public String tableName = "";

    public Integer subKind = 0;

    /**
     * The argument is unboxed to an int, so null throws NullPointerException; for example, 12
     * gives INVOICE, kind 11 and subKind 6.
     */
    public DocumentType(Integer plibrefType)  {

        int libRefTpye = plibrefType;

        switch (libRefTpye) {
            case 11:
            case 12:
            case 21:
            case 20:
            case 19:
            case 22:
                tableName = "INVOICE";
                // Types 19, 20, 21 and 22 keep kind 12, and only 11 and 12 are lowered to 11.
                kind = 12;
                if (plibrefType.equals(11) || plibrefType.equals(12)) kind = 11;
                if (plibrefType.equals(11) )  subKind = 1;
                else if (plibrefType.equals(12) ) subKind = 6;
                else if (plibrefType.equals(19) ) subKind = 8;
                else if (plibrefType.equals(20) ) subKind = 3;
                else if (plibrefType.equals(21) ) subKind = 7;
                else if (plibrefType.equals(22) ) subKind = 2;
                break;

            case 14:
            case 15:
            case 24:
            case 25:
                tableName = "STFICHE";
                // Types 24 and 25 keep kind 3, while 14 and 15 get kind 2; for example, 24 yields
                // subKind 8.
                kind = 3;
                if  (plibrefType.equals(14) || plibrefType.equals(15)) kind = 2;
                if (plibrefType.equals(4) ||  plibrefType.equals(5) || plibrefType.equals(6)  || plibrefType.equals(7)||
                    plibrefType.equals(61) ||  plibrefType.equals(62) || plibrefType.equals(63) ) kind=0;
                if (plibrefType.equals(4) )  subKind = 61;
                else if (plibrefType.equals(5) ) subKind = 62;
                else if (plibrefType.equals(6) ) subKind = 64;
                else if (plibrefType.equals(7) ) subKind = 25;
                else if (plibrefType.equals(14) ) subKind = 1;
                else if (plibrefType.equals(15) ) subKind = 6;
                else if (plibrefType.equals(24) ) subKind = 8;
                else if (plibrefType.equals(25) ) subKind = 3;
                else if (plibrefType.equals(61) ) subKind  = 11;
                else if (plibrefType.equals(62) ) subKind  = 12;
                else if (plibrefType.equals(63) ) subKind  = 13;
                break;

            case 9:
            case 17:
                tableName = "ORFICHE";
                // Type 17 keeps kind 15 with subKind 1, and type 9 gets kind 16 with subKind 2.
                kind = 15;
                if (plibrefType.equals(9)) kind = 16;
                if  (plibrefType.equals(9)) subKind = 2;
                else if (plibrefType.equals(17))  subKind = 1;
                break;

            case 29:
            case 30:
                tableName = "CLFICHE";
                // Types 29 and 30 share kind 18 and differ only in subKind, 70 or 72.
                kind = 18;
                if (plibrefType.equals(29)) subKind = 70;
                else if (plibrefType.equals(30)) subKind = 72;
                break;

            case 35:
            case 36:
                tableName = "KSLINES";
                kind = 19;
                if (plibrefType.equals(35) )  subKind = 1;
                else if (plibrefType.equals(36) ) subKind = 2;
                break;

            // These types also use STFICHE but always get kind 0, with subKind set per type; for
            // example, 6 gives 64.
            case 4:
            case 5:
            case 6:
            case 7:
            case 61:
            case 62:
            case 63:
                tableName = "STFICHE";
                kind = 0;
                if (plibrefType.equals(61)) subKind = 11;
                else if (plibrefType.equals(62))  subKind = 12;
                else if (plibrefType.equals(4))  subKind = 61;
                else if (plibrefType.equals(5))  subKind = 62;
                else if (plibrefType.equals(6))  subKind =64;
                else if (plibrefType.equals(7))  subKind = 25;
                else if (plibrefType.equals(63))  subKind = 13;
                break;


            case 32:
            case 33:
                tableName = "CSROLL";
                // Type 32 ends with kind 20 and subKind 1, and type 33 ends with kind 54 and
                // subKind 2.
                kind = 20;
                if (plibrefType.equals(32)) kind = 20;
                if (plibrefType.equals(33)) kind = 54;
                if (plibrefType.equals(32)) subKind = 1;
                else if (plibrefType.equals(33))  subKind = 2;
                break;



        }


    }


}
