/*
 * Maps a numeric menu id to a table name, a transaction code (Trcode) and a rights number
 * (RightNum), all fixed once by the constructor's switch. The getters then read them back, and the
 * setters can overwrite them. Ids that match no case keep the defaults of an empty table name, 0
 * and 0. For example, menu 14 gives STFICHE with RightNum 2 and Trcode 1, and menu 11 gives
 * INVOICE with RightNum 11 and Trcode 1. A Trcode value alone does not identify a menu, since the
 * same code appears under several tables.
 */
package com.lanterex.commerce.Class;

public class MenuInfo {
    private String TableName;
    private Integer Trcode;
    private Integer RightNum;

    /**
     * Defaults are set before the switch so that unmatched ids still return "", 0 and 0 rather
     * than null. A null menuId throws NullPointerException when the switch unboxes it.
     */
    public MenuInfo(Integer menuId) {
        setRightNum(0);
        setTableName("");
        setTrcode(0);

        switch (menuId)
        {
            case 4:
            case 5:
            case 6:
            case 7:
            case 14:
            case 15:
            case 24:
            case 25:
            case 61:
            case 62:
            case 63:
                setTableName("STFICHE");
                // The common value 3 is overwritten afterwards: 14 and 15 get 2, while 4–7 and
                // 61–63 get 0. That leaves 3 only for 24 and 25.
                setRightNum(3);
                if (menuId.equals(14) || menuId.equals(15))
                    setRightNum(2);
                if (menuId.equals(4) || menuId.equals(5) || menuId.equals(6) || menuId.equals(7)
                        || menuId.equals(61) || menuId.equals(62) || menuId.equals(63))
                    setRightNum(0);

                // Each id in this group gets its own Trcode; for example, 6 gives 64, 7 gives 25
                // and 24 gives 8.
                if (menuId.equals(4))
                    setTrcode(61);
                else if (menuId.equals(5))
                    setTrcode(62);
                else if (menuId.equals(6))
                    setTrcode(64);
                else if (menuId.equals(7))
                    setTrcode(25);
                else if (menuId.equals(14))
                    setTrcode(1);
                else if (menuId.equals(15))
                    setTrcode(6);
                else if (menuId.equals(24))
                    setTrcode(8);
                else if (menuId.equals(25))
                    setTrcode(3);
                else if (menuId.equals(61))
                    setTrcode(11);
                else if (menuId.equals(62))
                    setTrcode(12);
                else if (menuId.equals(63))
                    setTrcode(13);
                break;
            case 9:
            case 17:
                setTableName("ORFICHE");
                setRightNum(15);
                // Menu 9 is raised to RightNum 16 and gets Trcode 2, while 17 keeps 15 and gets
                // Trcode 1.
                if (menuId.equals(9))
                    setRightNum(16);

                if (menuId.equals(9))
                    setTrcode(2);
                else if (menuId.equals(17))
                    setTrcode(1);
                break;
            case 11:
            case 12:
            case 19:
            case 20:
            case 21:
            case 22:
                setTableName("INVOICE");
                setRightNum(12);
                // Ids 11 and 12 drop to RightNum 11, and ids 19–22 keep 12.
                if (menuId.equals(11) || menuId.equals(12))
                    setRightNum(11);

                if (menuId.equals(11))
                    setTrcode(1);
                else if (menuId.equals(12))
                    setTrcode(6);
                else if (menuId.equals(19))
                    setTrcode(8);
                else if (menuId.equals(20))
                    setTrcode(3);
                else if (menuId.equals(21))
                    setTrcode(7);
                else if (menuId.equals(22))
                    setTrcode(2);
                break;
            case 29:
            case 30:
                setTableName("CLFICHE");
                setRightNum(18);

                if (menuId.equals(29))
                    setTrcode(70);
                else if (menuId.equals(30))
                    setTrcode(72);
                break;
            case 32:
            case 33:
                setTableName("CSROLL");
                // Unlike the other groups, this one has no shared RightNum: 32 gets 20 and 33 gets
                // 54.
                if (menuId.equals(32))
                    setRightNum(20);
                if (menuId.equals(33))
                    setRightNum(54);

                if (menuId.equals(32))
                    setTrcode(1);
                else if (menuId.equals(33))
                    setTrcode(2);
                break;
            case 35:
            case 36:
                setTableName("KSLINES");
                setRightNum(19);

                if (menuId.equals(35))
                    setTrcode(1);
                else if (menuId.equals(36))
                    setTrcode(2);
                break;
        }
    }

    public Integer getTrcode() {
        return Trcode;
    }

    public void setTrcode(Integer trcode) {
        Trcode = trcode;
    }

    public String getTableName() {
        return TableName;
    }

    public void setTableName(String tableName) {
        TableName = tableName;
    }

    public Integer getRightNum() {
        return RightNum;
    }

    public void setRightNum(Integer rightNum) {
        RightNum = rightNum;
    }

}
