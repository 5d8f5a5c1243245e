-- Stand-in of the head-office server (test helper, not part of the app): its one plain seed.
--
-- stubs/server.py runs this script once into a fresh SQLite store whose main schema plays the
-- ERP database (DBNAME 'ERPDB': system tables L_*, LG_SLSMAN, firm tables LG_001_*, period
-- tables LG_001_01_*, views LV_*) and whose attached schema POSDB plays the mobile middleware
-- database (BS_*).  The mobile database the app downloads (Upload/Android/Barpos_001_01.zip)
-- is built from the same store: LG_001_X and LG_001_01_X become X, L_*, LG_SLSMAN and the
-- POSDB BS_TERMINAL_* tables keep their names (server-only POSDB tables excepted, see server.py).
--
-- Column types are the ones the app understands when it reads PRAGMA table_info:
-- INTEGER PRIMARY KEY (LOGICALREF), int, smallint, float, datetime, varchar(n), image.
-- Dates are stored as text 'yyyy-MM-dd HH:mm:ss'.
--
-- Logins (HomeActivity): S001 / 1234 (SPECODE holds the AES hex the app computes for "1234"),
-- S002 / 4321 (plain SPECODE with CRYPT=0: the app encrypts it at the first login).

------------------------------------------------------------------------------------------------
-- ERP system tables
------------------------------------------------------------------------------------------------
CREATE TABLE L_CAPIFIRM (LOGICALREF INTEGER PRIMARY KEY, NR smallint, NAME varchar(51), TITLE varchar(201),
  DBNAME varchar(81), TAXOFFICE varchar(31), TAXNR varchar(51), ADDR1 varchar(201), CITY varchar(21));
INSERT INTO L_CAPIFIRM VALUES (1, 1, 'LANTEREX DEMO', 'Lanterex Ticaret A.S.', 'ERPDB', 'Kadikoy', '1112223334', 'Moda Cad. 1', 'Istanbul');

CREATE TABLE L_CAPIPERIOD (LOGICALREF INTEGER PRIMARY KEY, NR smallint, FIRMNR smallint, ACTIVE smallint,
  BEGDATE datetime, ENDDATE datetime, PERREPCURR smallint, PERLOCALCTYPE smallint);
INSERT INTO L_CAPIPERIOD VALUES (1, 1, 1, 1, '2020-01-01 00:00:00', '2099-12-31 00:00:00', 1, 160);

CREATE TABLE L_CAPIDIV (LOGICALREF INTEGER PRIMARY KEY, FIRMNR smallint, NR smallint, NAME varchar(51));
INSERT INTO L_CAPIDIV VALUES (1, 1, 0, 'Merkez'), (2, 1, 1, 'Sube 1');

CREATE TABLE L_CAPIDEPT (LOGICALREF INTEGER PRIMARY KEY, FIRMNR smallint, NR smallint, NAME varchar(51));
INSERT INTO L_CAPIDEPT VALUES (1, 1, 0, 'Satis');

CREATE TABLE L_CAPIWHOUSE (LOGICALREF INTEGER PRIMARY KEY, FIRMNR smallint, NR smallint, DIVISNR smallint,
  NAME varchar(51), COSTGRP smallint);
INSERT INTO L_CAPIWHOUSE VALUES (1, 1, 0, 0, 'Merkez Ambar', 0), (2, 1, 1, 0, 'Arac Ambari', 0);

-- access keys of a user (ID) for a card kind (ITEM 26 customers, 32 banks, 34 cash boxes ...): none
CREATE TABLE L_CAPIDRIGHT (LOGICALREF INTEGER PRIMARY KEY, OWNER smallint, ID int, ITEM int, ACSKEY varchar(11));

CREATE TABLE L_CURRENCYLIST (LOGICALREF INTEGER PRIMARY KEY, FIRMNR smallint, CURTYPE smallint,
  CURCODE varchar(11), CURNAME varchar(51));
INSERT INTO L_CURRENCYLIST VALUES (1, 1, 1, 'USD', 'Amerikan Dolari'), (2, 1, 20, 'EUR', 'Euro'), (3, 1, 160, 'TL', 'Turk Lirasi');

CREATE TABLE L_DAILYEXCHANGES (LREF INTEGER PRIMARY KEY, EDATE datetime, CRTYPE smallint, RATES1 float,
  RATES2 float, RATES3 float, RATES4 float);
INSERT INTO L_DAILYEXCHANGES VALUES
  (1, datetime('now', 'localtime', 'start of day'), 1, 32.50, 32.40, 32.60, 32.50),
  (2, datetime('now', 'localtime', 'start of day'), 20, 35.10, 35.00, 35.20, 35.10),
  (3, '2024-01-02 00:00:00', 1, 29.80, 29.70, 29.90, 29.80);

CREATE TABLE L_TRADGRP (LOGICALREF INTEGER PRIMARY KEY, GCODE varchar(17), GDEF varchar(51), GATTRIB smallint);
INSERT INTO L_TRADGRP VALUES (1, 'TG01', 'Yurt Ici', 0);

CREATE TABLE L_SHPAGENT (LOGICALREF INTEGER PRIMARY KEY, CODE varchar(25), TITLE varchar(51));
INSERT INTO L_SHPAGENT VALUES (1, 'ARAS', 'Aras Kargo'), (2, 'YURTICI', 'Yurtici Kargo');

-- salesmen: S001 / 1234 (encrypted), S002 / 4321 (plain, encrypted by the app at login),
-- S003 belongs to firm 2 (no login on firm 1)
CREATE TABLE LG_SLSMAN (LOGICALREF INTEGER PRIMARY KEY, FIRMNR smallint, CODE varchar(255), DEFINITION_ varchar(51),
  SPECODE varchar(255), CRYPT smallint, USERID int, CYPHCODE varchar(25), POSITION_ int, ACTIVE smallint);
INSERT INTO LG_SLSMAN VALUES
  (1, 1, 'S001', 'Ahmet Yilmaz', '7d4acc3ebd40ce652ed3032354a21299', 1, 1, '', 1, 0),
  (2, 1, 'S002', 'Ayse Demir', '4321', 0, 2, '', 2, 0),
  (3, 2, 'S003', 'Baska Firma', '7d4acc3ebd40ce652ed3032354a21299', 1, 3, '', 1, 0);

-- "Fis tipleri" lookup joined by the customer statement query (CustomerInfoActivity)
CREATE TABLE LogoFisTipleri (TRCODE smallint, FisTipi varchar(51));
INSERT INTO LogoFisTipleri VALUES (1, 'Nakit Tahsilat'), (2, 'Nakit Odeme'), (31, 'Satinalma Faturasi'),
  (33, 'Satis Iade Faturasi'), (37, 'Perakende Satis Faturasi'), (38, 'Toptan Satis Faturasi'),
  (61, 'Cek Girisi'), (70, 'Kredi Karti Fisi');

------------------------------------------------------------------------------------------------
-- firm 001 tables (cards)
------------------------------------------------------------------------------------------------
CREATE TABLE LG_001_ITEMS (LOGICALREF INTEGER PRIMARY KEY, ACTIVE smallint, CARDTYPE smallint, CODE varchar(25),
  NAME varchar(51), NAME3 varchar(201), PRODUCERCODE varchar(101), STGRPCODE varchar(17), SPECODE varchar(17),
  SPECODE2 varchar(17), SPECODE3 varchar(17), SPECODE4 varchar(17), SPECODE5 varchar(17), CYPHCODE varchar(11),
  UNITSETREF int, TRACKTYPE smallint, CANCONFIGURE smallint, VAT float, SELLVAT float, RETURNVAT float,
  SELLPRVAT float, RETURNPRVAT float, PAYMENTREF int, CAPIBLOCK_CREADEDDATE datetime, CAPIBLOCK_MODIFIEDDATE datetime);
INSERT INTO LG_001_ITEMS VALUES
  (1, 0, 1, 'M001', 'Su 0.5 L', '', 'PRD-001', 'ICECEK', 'A', '', '', '', '', '', 1, 0, 0, 10, 10, 10, 10, 10, 0, '2024-01-01 00:00:00', '2024-01-01 00:00:00'),
  (2, 0, 1, 'M002', 'Cay 1 kg', '', 'PRD-002', 'ICECEK', 'A', '', '', '', '', '', 2, 0, 0, 10, 10, 10, 10, 10, 0, '2024-01-01 00:00:00', '2024-01-01 00:00:00'),
  (3, 0, 1, 'M003', 'Deterjan 3 kg', '', 'PRD-003', 'TEMIZLIK', 'B', '', '', '', '', '', 1, 0, 0, 20, 20, 20, 20, 20, 0, '2024-01-01 00:00:00', '2024-01-01 00:00:00'),
  (4, 0, 1, 'M004', 'Seri Takipli Cihaz', '', 'PRD-004', 'CIHAZ', 'B', '', '', '', '', '', 1, 2, 0, 20, 20, 20, 20, 20, 0, '2024-01-01 00:00:00', '2024-01-01 00:00:00');

CREATE TABLE LG_001_UNITSETF (LOGICALREF INTEGER PRIMARY KEY, CODE varchar(25), NAME varchar(51), CARDTYPE smallint);
INSERT INTO LG_001_UNITSETF VALUES (1, '05', 'Adet / Koli', 0), (2, '06', 'Kilogram', 0);

CREATE TABLE LG_001_UNITSETL (LOGICALREF INTEGER PRIMARY KEY, UNITSETREF int, CODE varchar(11), NAME varchar(51),
  LINENR smallint, MAINUNIT smallint, CONVFACT1 float, CONVFACT2 float);
INSERT INTO LG_001_UNITSETL VALUES
  (1, 1, 'ADET', 'Adet', 1, 1, 1, 1),
  (2, 1, 'KOLI', 'Koli (12)', 2, 0, 1, 12),
  (3, 2, 'KG', 'Kilogram', 1, 1, 1, 1);

CREATE TABLE LG_001_ITMUNITA (LOGICALREF INTEGER PRIMARY KEY, ITEMREF int, UNITLINEREF int, LINENR smallint,
  CONVFACT1 float, CONVFACT2 float);
INSERT INTO LG_001_ITMUNITA VALUES
  (1, 1, 1, 1, 1, 1), (2, 1, 2, 2, 1, 12), (3, 2, 3, 1, 1, 1), (4, 3, 1, 1, 1, 1), (5, 3, 2, 2, 1, 12), (6, 4, 1, 1, 1, 1);

CREATE TABLE LG_001_UNITBARCODE (LOGICALREF INTEGER PRIMARY KEY, ITEMREF int, UNITLINEREF int, ITMUNITAREF int,
  VARIANTREF int, BARCODE varchar(51), LINENR smallint);
INSERT INTO LG_001_UNITBARCODE VALUES
  (1, 1, 1, 1, 0, '8690000000011', 1), (2, 1, 2, 2, 0, '8690000000028', 2), (3, 2, 3, 3, 0, '8690000000035', 1),
  (4, 3, 1, 4, 0, '8690000000042', 1), (5, 4, 1, 6, 0, '8690000000059', 1);

-- sales prices (PTYPE 2) and purchase prices (PTYPE 1); CURRENCY 160 = TL
CREATE TABLE LG_001_PRCLIST (LOGICALREF INTEGER PRIMARY KEY, CODE varchar(25), CARDREF int, PTYPE smallint, PRICE float,
  UOMREF int, INCVAT smallint, CURRENCY smallint, PAYPLANREF int, CLIENTCODE varchar(25), CLSPECODE varchar(11),
  GRPCODE varchar(17), CYPHCODE varchar(11), PRIORITY smallint, ORDERNR smallint, BEGDATE datetime, ENDDATE datetime,
  ACTIVE smallint, PRCALTERTYP1 smallint, PRCALTERLMT1 float);
INSERT INTO LG_001_PRCLIST VALUES
  (1, 'SF001', 1, 2, 5.00, 1, 1, 160, 0, '', '', '', '', 0, 1, '2020-01-01 00:00:00', '2099-12-31 00:00:00', 0, 0, 0),
  (2, 'SF002', 1, 2, 55.00, 2, 1, 160, 0, '', '', '', '', 0, 1, '2020-01-01 00:00:00', '2099-12-31 00:00:00', 0, 0, 0),
  (3, 'SF003', 2, 2, 150.00, 3, 1, 160, 0, '', '', '', '', 0, 1, '2020-01-01 00:00:00', '2099-12-31 00:00:00', 0, 0, 0),
  (4, 'SF004', 3, 2, 120.00, 1, 1, 160, 0, '', '', '', '', 0, 1, '2020-01-01 00:00:00', '2099-12-31 00:00:00', 0, 0, 0),
  (5, 'SF005', 4, 2, 1000.00, 1, 1, 160, 0, '', '', '', '', 0, 1, '2020-01-01 00:00:00', '2099-12-31 00:00:00', 0, 0, 0),
  (6, 'AF001', 1, 1, 3.00, 1, 0, 160, 0, '', '', '', '', 0, 1, '2020-01-01 00:00:00', '2099-12-31 00:00:00', 0, 0, 0);

CREATE TABLE LG_001_INVDEF (LOGICALREF INTEGER PRIMARY KEY, ITEMREF int, INVENNO smallint, NEGLEVELCTRL smallint,
  MINLEVEL float, MAXLEVEL float);
INSERT INTO LG_001_INVDEF VALUES (1, 1, 0, 0, 0, 0), (2, 2, 0, 0, 0, 0), (3, 3, 0, 0, 0, 0), (4, 4, 0, 1, 0, 0),
  (5, 1, 1, 0, 0, 0), (6, 2, 1, 0, 0, 0), (7, 3, 1, 0, 0, 0), (8, 4, 1, 1, 0, 0);

CREATE TABLE LG_001_ITEMSUBS (LOGICALREF INTEGER PRIMARY KEY, MAINITEMREF int, SUBITEMREF int);

CREATE TABLE LG_001_VARIANT (LOGICALREF INTEGER PRIMARY KEY, ITEMREF int, CARDTYPE smallint, CODE varchar(25),
  NAME varchar(51), ACTIVE smallint, UNITSETREF int);

CREATE TABLE LG_001_CHARCODE (LOGICALREF INTEGER PRIMARY KEY, CODE varchar(25), NAME varchar(51));
INSERT INTO LG_001_CHARCODE VALUES (1, 'RENK', 'Renk');
CREATE TABLE LG_001_CHARVAL (LOGICALREF INTEGER PRIMARY KEY, CODE varchar(25), NAME varchar(51), CHARCODEREF int, VALNO smallint);
INSERT INTO LG_001_CHARVAL VALUES (1, 'BEYAZ', 'Beyaz', 1, 1), (2, 'SIYAH', 'Siyah', 1, 2);
CREATE TABLE LG_001_CHARASGN (LOGICALREF INTEGER PRIMARY KEY, ITEMREF int, CHARCODEREF int, CHARVALREF int, LINENR smallint);
INSERT INTO LG_001_CHARASGN VALUES (1, 4, 1, 1, 1);

CREATE TABLE LG_001_SRVCARD (LOGICALREF INTEGER PRIMARY KEY, ACTIVE smallint, CARDTYPE smallint, CODE varchar(17),
  DEFINITION_ varchar(51), SPECODE varchar(11), VAT float, RETURNVAT float, UNITSETREF int, CYPHCODE varchar(11));
INSERT INTO LG_001_SRVCARD VALUES (1, 0, 2, 'HZM01', 'Nakliye Hizmeti', '', 20, 20, 1, '');

-- customers (CARDTYPE 3 buyer, 2 supplier); customer 3 is an e-invoice user, customer 4 is passive
CREATE TABLE LG_001_CLCARD (LOGICALREF INTEGER PRIMARY KEY, ACTIVE smallint, CARDTYPE smallint, CODE varchar(17),
  DEFINITION_ varchar(201), DEFINITION2 varchar(251), SPECODE varchar(11), SPECODE2 varchar(11), SPECODE3 varchar(11),
  SPECODE4 varchar(11), SPECODE5 varchar(11), CYPHCODE varchar(11), ADDR1 varchar(201), ADDR2 varchar(201),
  CITY varchar(21), TOWN varchar(51), DISTRICT varchar(51), TELNRS1 varchar(51), EMAILADDR varchar(251),
  EMAILADDR2 varchar(251), ORDSENDEMAILADDR varchar(251), DSPSENDEMAILADDR varchar(251), INVSENDEMAILADDR varchar(251),
  TAXOFFICE varchar(31), TAXNR varchar(51), TCKNO varchar(21), ISPERSCOMP smallint, PAYMENTREF int, DISCRATE float,
  LOWLEVELCODES1 int, TRADINGGRP varchar(17), PROFILEID smallint, ACCEPTEINV smallint, POSTLABELCODE varchar(101),
  SENDERLABELCODE varchar(101), SENDMOD smallint, ISPERCURR smallint, INSTEADOFDESP smallint, LATITUTE float,
  LONGITUDE float, CAPIBLOCK_CREADEDDATE datetime, CAPIBLOCK_MODIFIEDDATE datetime);
INSERT INTO LG_001_CLCARD VALUES
  (1, 0, 3, '120.001', 'Ornek Market Ltd.', '', '', '', '', '', '', '', 'Bagdat Cad. 10', 'Kadikoy', 'Istanbul', 'Kadikoy', 'Caddebostan',
   '02161112233', 'market@ornek.com', '', '', '', '', 'Kadikoy', '1234567890', '', 0, 1, 0, 0, 'TG01', 0, 0, '', '', 0, 0, 0, 40.97, 29.06,
   '2024-01-01 00:00:00', '2024-01-01 00:00:00'),
  (2, 0, 3, '120.002', 'Deneme Bakkal', '', '', '', '', '', '', '', 'Kizilay Mah. 5', '', 'Ankara', 'Cankaya', '',
   '03121112233', '', '', '', '', '', '', '', '11111111110', 1, 0, 0, 0, '', 0, 0, '', '', 0, 0, 0, 39.92, 32.85,
   '2024-01-01 00:00:00', '2024-01-01 00:00:00'),
  (3, 0, 3, '120.003', 'Mavi Toptan A.S.', '', 'B', '', '', '', '', '', 'Alsancak 3', '', 'Izmir', 'Konak', '',
   '02321112233', 'info@mavi.com.tr', '', '', '', '', 'Konak', '9876543210', '', 0, 1, 0, 0, '', 1, 1,
   'urn:mail:defaultpk@mavi.com.tr', 'urn:mail:defaultgb@mavi.com.tr', 0, 0, 0, 38.43, 27.14,
   '2024-01-01 00:00:00', '2024-01-01 00:00:00'),
  (4, 1, 3, '120.004', 'Pasif Musteri', '', '', '', '', '', '', '', '', '', 'Bursa', '', '', '', '', '', '', '', '',
   '', '2222222222', '', 0, 0, 0, 0, '', 0, 0, '', '', 0, 0, 0, 0, 0, '2024-01-01 00:00:00', '2024-01-01 00:00:00'),
  (5, 0, 2, '320.001', 'Tedarikci Gida A.S.', '', '', '', '', '', '', '', 'OSB 1', '', 'Kocaeli', '', '', '', '', '', '', '', '',
   'Gebze', '5555555555', '', 0, 0, 0, 0, '', 0, 0, '', '', 0, 0, 0, 0, 0, '2024-01-01 00:00:00', '2024-01-01 00:00:00');
CREATE VIEW LV_001_CLCARD AS SELECT * FROM LG_001_CLCARD;

CREATE TABLE LG_001_SHIPINFO (LOGICALREF INTEGER PRIMARY KEY, CLIENTREF int, CODE varchar(25), NAME varchar(51),
  ADDR1 varchar(201), ADDR2 varchar(201), CITY varchar(21));
INSERT INTO LG_001_SHIPINFO VALUES (1, 1, 'SEVK1', 'Depo Adresi', 'Sanayi Sok. 2', '', 'Istanbul');

CREATE TABLE LG_001_PAYPLANS (LOGICALREF INTEGER PRIMARY KEY, CODE varchar(25), DEFINITION_ varchar(51), ACTIVE smallint);
INSERT INTO LG_001_PAYPLANS VALUES (1, 'P30', '30 Gun Vade', 0), (2, 'PESIN', 'Pesin', 0);
CREATE TABLE LG_001_PAYLINES (LOGICALREF INTEGER PRIMARY KEY, PAYPLANREF int, LINENO_ smallint, DAY_ smallint, FORMULA varchar(201));
INSERT INTO LG_001_PAYLINES VALUES (1, 1, 1, 30, 'P1'), (2, 2, 1, 0, 'P1');

CREATE TABLE LG_001_SPECODES (LOGICALREF INTEGER PRIMARY KEY, CODETYPE smallint, SPECODETYPE smallint, SPECODE varchar(11),
  DEFINITION_ varchar(51), SPETYP1 smallint, SPETYP2 smallint, SPETYP3 smallint, SPETYP4 smallint, SPETYP5 smallint);
INSERT INTO LG_001_SPECODES VALUES (1, 1, 1, 'A', 'A Grubu Malzeme', 1, 0, 0, 0, 0), (2, 1, 1, 'B', 'B Grubu Malzeme', 1, 0, 0, 0, 0),
  (3, 1, 26, 'B', 'B Grubu Musteri', 1, 0, 0, 0, 0), (4, 4, 0, 'ICECEK', 'Icecek', 1, 0, 0, 0, 0);

CREATE TABLE LG_001_CAMPAIGN (LOGICALREF INTEGER PRIMARY KEY, CODE varchar(25), NAME varchar(51), CARDTYPE smallint,
  ACTIVE smallint, BEGDATE datetime, ENDDATE datetime, PRIORITY smallint, PRIORITYGRP smallint, CLIENTCODE varchar(25),
  CLSPECODE varchar(11), CLSPECODE2 varchar(11), CLCYPHCODE varchar(11), VARIABLEDEFS1 varchar(251),
  CAPIBLOCK_CREADEDDATE datetime, CAPIBLOCK_MODIFIEDDATE datetime);
CREATE TABLE LG_001_CMPGNLINE (LOGICALREF INTEGER PRIMARY KEY, CAMPCARDREF int, LINENR smallint, LINETYPE smallint,
  APPLYTYPE smallint, ITEMREF int, CONDITEMCODE varchar(25), CONDITION varchar(251), FORMULA varchar(251),
  PRIORITY smallint, PRIORITYGRP smallint, BEGDATE datetime, ENDDATE datetime, ACTIVE smallint, CLSPECODE varchar(11),
  CLCYPHCODE varchar(11), UOMREF int, USREF int);

CREATE TABLE LG_001_DECARDS (LOGICALREF INTEGER PRIMARY KEY, CODE varchar(25), DEFINITION_ varchar(51), CARDTYPE smallint,
  ACTIVE smallint, SPECODE varchar(11), FORMULA varchar(251));
INSERT INTO LG_001_DECARDS VALUES (1, 'ISK5', 'Yuzde 5 Iskonto', 2, 0, '', '5');

CREATE TABLE LG_001_ASCOND (LOGICALREF INTEGER PRIMARY KEY, USETYPE smallint, LINETYPE smallint, LINENO_ smallint,
  ACTIVE smallint, BEGDATE datetime, ENDDATE datetime, STCODES varchar(255), CICODES varchar(255), PAYCODES varchar(255),
  FORMULA varchar(255), CARDREF int);

CREATE TABLE LG_001_ROUTE (LOGICALREF INTEGER PRIMARY KEY, CODE varchar(25), NAME varchar(51), SALESMANREF int,
  STATUS smallint, CAPIBLOCK_CREADEDDATE datetime, CAPIBLOCK_MODIFIEDDATE datetime);
INSERT INTO LG_001_ROUTE VALUES (1, 'R1', 'Pazartesi Rotasi', 1, 1, '2024-01-01 00:00:00', '2024-01-01 00:00:00');
CREATE TABLE LG_001_ROUTETRS (LOGICALREF INTEGER PRIMARY KEY, ROUTEREF int, CLIENTREF int, LINENO_ smallint);
INSERT INTO LG_001_ROUTETRS VALUES (1, 1, 1, 1), (2, 1, 2, 2);

CREATE TABLE LG_001_KSCARD (LOGICALREF INTEGER PRIMARY KEY, CODE varchar(17), NAME varchar(51), ACTIVE smallint, CYPHCODE varchar(11));
INSERT INTO LG_001_KSCARD VALUES (1, 'KASA01', 'Merkez Kasa', 0, '');
CREATE TABLE LG_001_BANKACC (LOGICALREF INTEGER PRIMARY KEY, CODE varchar(17), DEFINITION_ varchar(51), CARDTYPE smallint,
  BANKREF int, CYPHCODE varchar(11));
INSERT INTO LG_001_BANKACC VALUES (1, 'POS01', 'Banka POS Hesabi', 5, 1, '');
CREATE TABLE LG_001_BNKCARD (LOGICALREF INTEGER PRIMARY KEY, CODE varchar(17), DEFINITION_ varchar(51));
INSERT INTO LG_001_BNKCARD VALUES (1, 'BNK01', 'Ornek Bankasi');

-- pictures: INFOTYP 20 item, 21 customer; LDATA is a 1x1 PNG (blue)
CREATE TABLE LG_001_FIRMDOC (LREF INTEGER PRIMARY KEY, INFOTYP smallint, INFOREF int, DOCTYP int, DOCNR int, LDATA image);
INSERT INTO LG_001_FIRMDOC VALUES
  (1, 20, 1, 0, 11, X'89504E470D0A1A0A0000000D4948445200000001000000010802000000907753DE0000000C49444154789C63D06B3B01000262017DAF6CF9390000000049454E44AE426082'),
  (2, 21, 1, 0, 11, X'89504E470D0A1A0A0000000D4948445200000001000000010802000000907753DE0000000C49444154789C63D06B3B01000262017DAF6CF9390000000049454E44AE426082');

------------------------------------------------------------------------------------------------
-- period 01 tables: totals and serial numbers (shipped with rows), documents (shipped empty)
------------------------------------------------------------------------------------------------
-- stock totals per warehouse (INVENNO -1 = all warehouses)
CREATE TABLE LG_001_01_GNTOTST (LOGICALREF INTEGER PRIMARY KEY, INVENNO smallint, STOCKREF int, ONHAND float,
  TEMPIN float, TEMPOUT float, RESERVED float);
INSERT INTO LG_001_01_GNTOTST (INVENNO, STOCKREF, ONHAND, TEMPIN, TEMPOUT, RESERVED) VALUES
  (-1, 1, 150, 0, 0, 0), (0, 1, 100, 0, 0, 0), (1, 1, 50, 0, 0, 0),
  (-1, 2, 40, 0, 0, 0), (0, 2, 30, 0, 0, 0), (1, 2, 10, 0, 0, 0),
  (-1, 3, 25, 0, 0, 0), (0, 3, 25, 0, 0, 0),
  (-1, 4, 2, 0, 0, 0), (0, 4, 2, 0, 0, 0);
CREATE VIEW LV_001_01_GNTOTST AS SELECT INVENNO, STOCKREF, ONHAND, TEMPIN, TEMPOUT, RESERVED FROM LG_001_01_GNTOTST;

-- customer totals per branch (TOTTYP 1 = account balance)
CREATE TABLE LG_001_01_GNTOTCL (LOGICALREF INTEGER PRIMARY KEY, CARDREF int, TOTTYP smallint, DEBIT float, CREDIT float,
  BRANCH smallint);
INSERT INTO LG_001_01_GNTOTCL (CARDREF, TOTTYP, DEBIT, CREDIT, BRANCH) VALUES
  (1, 1, 1500, 500, 0), (2, 1, 200, 200, 0), (3, 1, 0, 750, 0);
CREATE VIEW LV_001_01_GNTOTCL AS SELECT CARDREF, TOTTYP, DEBIT, CREDIT, BRANCH FROM LG_001_01_GNTOTCL;

CREATE TABLE LG_001_01_SERILOTN (LOGICALREF INTEGER PRIMARY KEY, CODE varchar(101), NAME varchar(201), ITEMREF int,
  SLTYPE smallint, STATE smallint);
INSERT INTO LG_001_01_SERILOTN VALUES (1, 'SN0001', 'Seri SN0001', 4, 2, 0), (2, 'SN0002', 'Seri SN0002', 4, 2, 0);

-- risk figures per customer (remote-only lookups)
CREATE TABLE LG_001_01_CLRNUMS (LOGICALREF INTEGER PRIMARY KEY, CLCARDREF int, ACCRISKLIMIT float, ORDRISKLIMIT float,
  ORDRISKLIMITSUGG float, RISKTOTAL float, ORDRISKTOTAL float, ORDRISKTOTALSUGG float, ACCRSKBLNCED float,
  ORDRSKBLNCED float, ORDRSKBLNCEDSUG float, ACCRISKOVER smallint, ORDRISKOVER smallint, ORDRISKOVERSUGG smallint);
INSERT INTO LG_001_01_CLRNUMS VALUES
  (1, 1, 10000, 0, 0, 1000, 0, 0, 0, 0, 0, 0, 0, 0),
  (2, 2, 500, 0, 0, 450, 0, 0, 0, 0, 0, 2, 0, 0),
  (3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

-- documents: one header column set for ORFICHE / STFICHE / INVOICE, one line column set for ORFLINE / STLINE
CREATE TABLE LG_001_01_ORFICHE (LOGICALREF INTEGER PRIMARY KEY, TRCODE smallint, FICHENO varchar(17), DATE_ datetime,
  TIME_ int, DOCODE varchar(33), SPECODE varchar(11), CYPHCODE varchar(11), CLIENTREF int, SOURCEINDEX smallint,
  BRANCH smallint, DEPARTMENT smallint, SALESMANREF int, PAYDEFREF int, SHIPINFOREF int, STATUS smallint,
  GUID varchar(37), GENEXP1 varchar(51), GENEXP2 varchar(51), GENEXP3 varchar(51), GENEXP4 varchar(51),
  ADDDISCOUNTS float, TOTALDISCOUNTS float, TOTALDISCOUNTED float, TOTALVAT float, GROSSTOTAL float, NETTOTAL float,
  TOTALPROMOTIONS float, TOTALDEPOZITO float, REPORTRATE float, REPORTNET float, TRCURR smallint, TRRATE float, TRNET float,
  GENEXCTYP smallint, LINEEXCTYP smallint, EINVOICE smallint, PROFILEID smallint, SHPAGNCOD varchar(13),
  WITHPAYTRANS smallint, CANCELLED smallint, CAPIBLOCK_CREATEDBY smallint, CAPIBLOCK_CREADEDDATE datetime,
  CAPIBLOCK_CREATEDHOUR smallint, CAPIBLOCK_CREATEDMIN smallint, CAPIBLOCK_CREATEDSEC smallint,
  CAPIBLOCK_MODIFIEDDATE datetime,
  GRPCODE smallint, GVATINC smallint, RECSTATUS smallint, COMPBRANCH smallint, RECVREF int, DEDUCTIONPART1 smallint, DEDUCTIONPART2 smallint, EARCHIVEDET smallint, TRADINGGRP varchar(17),
  SOURCECOSTGRP smallint);
CREATE TABLE LG_001_01_ORFLINE (LOGICALREF INTEGER PRIMARY KEY, ORDFICHEREF int, LINENO_ smallint, TRCODE smallint,
  DATE_ datetime, STOCKREF int, LINETYPE smallint, GLOBTRANS smallint, CALCTYPE smallint, SOURCEINDEX smallint,
  CLIENTREF int, SALESMANREF int, BRANCH smallint, DEPARTMENT smallint, AMOUNT float, SHIPPEDAMOUNT float,
  PRICE float, TOTAL float, DISCPER float, DISTCOST float, DISTDISC float, VAT float, VATINC smallint, VATAMNT float,
  VATMATRAH float, LINENET float, UOMREF int, USREF int, UINFO1 float, UINFO2 float, VARIANTREF int, PARENTLNREF int,
  LINEEXP varchar(251), SPECODE varchar(17), STATUS smallint, CLOSED smallint, WITHPAYTRANS smallint, DORESERVE smallint,
  DUEDATE datetime, PAYDEFREF int, PRCLISTREF int, CMPGLINEREF int, CAMPAIGNREFS1 int, CAMPAIGNREFS2 int,
  CAMPAIGNREFS3 int, CAMPAIGNREFS4 int, CAMPAIGNREFS5 int, REPORTRATE float, PRCURR smallint, PRPRICE float,
  PRRATE float, TRCURR smallint, TRRATE float, NUMBEROFREADINGBARCODE int, CANCELLED smallint,
  MONTH_ smallint, YEAR_ smallint, NETDISCFLAG smallint, NETDISCAMNT float, CONDITIONREF int, TIME_ int,
  SOURCECOSTGRP smallint);

CREATE TABLE LG_001_01_STFICHE (LOGICALREF INTEGER PRIMARY KEY, TRCODE smallint, IOCODE smallint, FICHENO varchar(17),
  DATE_ datetime, FTIME int, DOCODE varchar(33), SPECODE varchar(11), CYPHCODE varchar(11), CLIENTREF int,
  SOURCEINDEX smallint, DESTINDEX smallint, SOURCECOSTGRP smallint, DESTCOSTGRP smallint, BRANCH smallint,
  DEPARTMENT smallint, SALESMANREF int, PAYDEFREF int, SHIPINFOREF int, INVOICEREF int, STATUS smallint,
  BILLED smallint, DISPSTATUS smallint, GUID varchar(37), GENEXP1 varchar(51), GENEXP2 varchar(51),
  GENEXP3 varchar(51), GENEXP4 varchar(51), ADDDISCOUNTS float, TOTALDISCOUNTS float, TOTALDISCOUNTED float,
  TOTALVAT float, GROSSTOTAL float, NETTOTAL float, TOTALPROMOTIONS float, TOTALDEPOZITO float, REPORTRATE float, REPORTNET float,
  TRCURR smallint, TRRATE float, TRNET float, GENEXCTYP smallint, LINEEXCTYP smallint, EINVOICE smallint,
  PROFILEID smallint, SHPAGNCOD varchar(13), EDESPATCH smallint, CANCELLED smallint, CAPIBLOCK_CREATEDBY smallint,
  CAPIBLOCK_CREADEDDATE datetime, CAPIBLOCK_CREATEDHOUR smallint, CAPIBLOCK_CREATEDMIN smallint,
  CAPIBLOCK_CREATEDSEC smallint, CAPIBLOCK_MODIFIEDDATE datetime,
  GRPCODE smallint, GVATINC smallint, RECSTATUS smallint, COMPBRANCH smallint, RECVREF int, DEDUCTIONPART1 smallint, DEDUCTIONPART2 smallint, EARCHIVEDET smallint, FICHECNT smallint, INVNO varchar(17), TRADINGGRP varchar(17));
CREATE TABLE LG_001_01_INVOICE (LOGICALREF INTEGER PRIMARY KEY, TRCODE smallint, FICHENO varchar(17), DATE_ datetime,
  TIME_ int, DOCODE varchar(33), SPECODE varchar(11), CYPHCODE varchar(11), CLIENTREF int, SOURCEINDEX smallint,
  BRANCH smallint, DEPARTMENT smallint, SALESMANREF int, PAYDEFREF int, SHIPINFOREF int, STATUS smallint,
  GUID varchar(37), GENEXP1 varchar(51), GENEXP2 varchar(51), GENEXP3 varchar(51), GENEXP4 varchar(51),
  ADDDISCOUNTS float, TOTALDISCOUNTS float, TOTALDISCOUNTED float, TOTALVAT float, GROSSTOTAL float, NETTOTAL float,
  TOTALPROMOTIONS float, TOTALDEPOZITO float, REPORTRATE float, REPORTNET float, TRCURR smallint, TRRATE float,
  TRNET float, GENEXCTYP smallint, LINEEXCTYP smallint, EINVOICE smallint, PROFILEID smallint, SHPAGNCOD varchar(13),
  INSTEADOFDESP smallint, ENTEGSET smallint, EARCHIVEDET smallint, CANCELLED smallint, CAPIBLOCK_CREATEDBY smallint,
  CAPIBLOCK_CREADEDDATE datetime, CAPIBLOCK_CREATEDHOUR smallint, CAPIBLOCK_CREATEDMIN smallint,
  CAPIBLOCK_CREATEDSEC smallint, CAPIBLOCK_MODIFIEDDATE datetime,
  GRPCODE smallint, GVATINC smallint, RECSTATUS smallint, COMPBRANCH smallint, RECVREF int, DEDUCTIONPART1 smallint, DEDUCTIONPART2 smallint, SOURCECOSTGRP smallint, AFFECTRISK smallint, VAT float, PAYMENTTYPE smallint, TRADINGGRP varchar(17));
CREATE TABLE LG_001_01_STLINE (LOGICALREF INTEGER PRIMARY KEY, STFICHEREF int, STFICHELNNO smallint, INVOICEREF int,
  INVOICELNNO smallint, ORDFICHEREF int, ORDTRANSREF int, TRCODE smallint, IOCODE smallint, DATE_ datetime,
  STOCKREF int, LINETYPE smallint, GLOBTRANS smallint, CALCTYPE smallint, SOURCEINDEX smallint, DESTINDEX smallint,
  SOURCECOSTGRP smallint, DESTCOSTGRP smallint, CLIENTREF int, SALESMANREF int, BRANCH smallint, DEPARTMENT smallint,
  AMOUNT float, PRICE float, TOTAL float, DISCPER float, DISTCOST float, DISTDISC float, OUTCOST float, VAT float,
  VATINC smallint, VATAMNT float, VATMATRAH float, LINENET float, UOMREF int, USREF int, UINFO1 float, UINFO2 float,
  VARIANTREF int, PARENTLNREF int, LINEEXP varchar(251), SPECODE varchar(17), STATUS smallint, BILLED smallint,
  RETCOSTTYPE smallint, PAYDEFREF int, PRCLISTREF int, CMPGLINEREF int, CAMPAIGNREFS1 int, CAMPAIGNREFS2 int,
  CAMPAIGNREFS3 int, CAMPAIGNREFS4 int, CAMPAIGNREFS5 int, DEDUCTIONPART1 smallint, DEDUCTIONPART2 smallint,
  REPORTRATE float, PRCURR smallint, PRPRICE float, PRRATE float, TRCURR smallint, TRRATE float,
  NUMBEROFREADINGBARCODE int, CANCELLED smallint,
  MONTH_ smallint, YEAR_ smallint, NETDISCFLAG smallint, NETDISCAMNT float, CONDITIONREF int, FTIME int, RECSTATUS smallint);
CREATE TABLE LG_001_01_SLTRANS (LOGICALREF INTEGER PRIMARY KEY, STFICHEREF int, STTRANSREF int, ITEMREF int, SLREF int,
  SLTYPE smallint, TRCODE smallint, IOCODE smallint, INVENNO smallint, LOCREF int, DATE_ datetime, EXPDATE datetime,
  AMOUNT float, MAINAMOUNT float, REMAMOUNT float, UOMREF int, UINFO1 float, UINFO2 float, OUTCOST float,
  INTRANSREF int, INSLTRANSREF int, INSLAMOUNT float, LINENR smallint, FICHETYPE smallint, CANCELLED smallint,
  RECSTATUS smallint);
INSERT INTO LG_001_01_SLTRANS (STFICHEREF, STTRANSREF, ITEMREF, SLREF, SLTYPE, TRCODE, IOCODE, INVENNO, DATE_, AMOUNT,
  MAINAMOUNT, REMAMOUNT, UOMREF, UINFO1, UINFO2, LINENR, CANCELLED) VALUES
  (0, 0, 4, 1, 2, 1, 1, 0, '2024-01-02 00:00:00', 1, 1, 1, 1, 1, 1, 1, 0),
  (0, 0, 4, 2, 2, 1, 1, 0, '2024-01-02 00:00:00', 1, 1, 1, 1, 1, 1, 2, 0);

CREATE TABLE LG_001_01_KSLINES (LOGICALREF INTEGER PRIMARY KEY, CARDREF int, TRCODE smallint, FICHENO varchar(17),
  DATE_ datetime, HOUR_ smallint, MINUTE_ smallint, TIME_ int, DOCODE varchar(33), CUSTTITLE varchar(201),
  LINEEXP varchar(251), SPECODE varchar(11), CYPHCODE varchar(11), AMOUNT float, SIGN smallint, REPORTRATE float,
  REPORTNET float, TRCURR smallint, TRRATE float, TRNET float, BRANCH smallint, DEPARTMENT smallint, SALESMANREF int,
  TRANSREF int, GUID varchar(37), CANCELLED smallint, CAPIBLOCK_CREATEDBY smallint, CAPIBLOCK_CREADEDDATE datetime,
  CAPIBLOCK_CREATEDHOUR smallint, CAPIBLOCK_CREATEDMIN smallint, CAPIBLOCK_CREATEDSEC smallint,
  RECSTATUS smallint);
CREATE TABLE LG_001_01_CLFICHE (LOGICALREF INTEGER PRIMARY KEY, TRCODE smallint, FICHENO varchar(17), DATE_ datetime,
  TIME int, DOCODE varchar(33), SPECODE varchar(11), CYPHCODE varchar(11), CLCARDREF int, BANKACCREF int,
  GENEXP1 varchar(51), GENEXP2 varchar(51), GENEXP3 varchar(51), GENEXP4 varchar(51), DEBIT float, CREDIT float,
  REPDEBIT float, REPCREDIT float, BRANCH smallint, DEPARTMENT smallint, SALESMANREF int, GUID varchar(37),
  CANCELLED smallint, CAPIBLOCK_CREATEDBY smallint, CAPIBLOCK_CREADEDDATE datetime, CAPIBLOCK_CREATEDHOUR smallint,
  CAPIBLOCK_CREATEDMIN smallint, CAPIBLOCK_CREATEDSEC smallint,
  AFFECTRISK smallint, CARDMD smallint, CARDREF int, RECSTATUS smallint, GENEXCTYP smallint);
CREATE TABLE LG_001_01_CLFLINE (LOGICALREF INTEGER PRIMARY KEY, CLIENTREF int, SOURCEFREF int, MODULENR smallint,
  TRCODE smallint, DATE_ datetime, TRANNO varchar(17), DOCODE varchar(33), SPECODE varchar(11), CYPHCODE varchar(11),
  SIGN smallint, AMOUNT float, REPORTRATE float, REPORTNET float, TRCURR smallint, TRRATE float, TRNET float,
  LINEEXP varchar(251), BANKACCREF int, CASHACCOUNTREF int, CLACCREF int, PAYDEFREF int, BRANCH smallint,
  DEPARTMENT smallint, SALESMANREF int, TRADINGGRP varchar(17), AFFECTRISK smallint, PAIDINCASH smallint,
  BATCHNUM varchar(17), APPROVENUM varchar(17), CANCELLED smallint,
  FTIME int, LINENR smallint, MONTH_ smallint, YEAR_ smallint, CAPIBLOCK_CREATEDBY smallint, CAPIBLOCK_CREADEDDATE datetime, CAPIBLOCK_CREATEDHOUR smallint, CAPIBLOCK_CREATEDMIN smallint, CAPIBLOCK_CREATEDSEC smallint);
INSERT INTO LG_001_01_CLFLINE (CLIENTREF, SOURCEFREF, MODULENR, TRCODE, DATE_, TRANNO, DOCODE, SIGN, AMOUNT, REPORTRATE,
  REPORTNET, TRCURR, TRRATE, TRNET, LINEEXP, BRANCH, TRADINGGRP, PAIDINCASH, CANCELLED) VALUES
  (1, 1, 4, 38, '2024-01-05 00:00:00', 'F00000001', '', 0, 1500, 1, 1500, 0, 1, 1500, 'Toptan satis', 0, 'TG01', 0, 0),
  (1, 0, 10, 1, '2024-01-20 00:00:00', 'K00000001', '', 1, 500, 1, 500, 0, 1, 500, 'Nakit tahsilat', 0, 'TG01', 0, 0);
CREATE TABLE LG_001_01_PAYTRANS (LOGICALREF INTEGER PRIMARY KEY, CARDREF int, FICHEREF int, FICHELINEREF int,
  MODULENR smallint, SIGN smallint, TRCODE smallint, DATE_ datetime, DISCDUEDATE datetime, PROCDATE datetime,
  TOTAL float, PAID float, PAIDINCASH smallint, CANCELLED smallint, TRCURR smallint, TRRATE float, TRNET float,
  REPORTRATE float, CLOSINGRATE float, PAYNO smallint, PAYMENTTYPE smallint, BANKACCREF int, CROSSREF int,
  CROSSTOTAL float, PAYTRCURR smallint, PAYTRRATE float, PAYTRNET float, CURRSTAT smallint, BRANCH smallint,
  LINEEXP varchar(251));
INSERT INTO LG_001_01_PAYTRANS (CARDREF, FICHEREF, MODULENR, SIGN, TRCODE, DATE_, DISCDUEDATE, PROCDATE, TOTAL, PAID,
  PAIDINCASH, CANCELLED, TRCURR, TRRATE, TRNET, REPORTRATE, CLOSINGRATE, PAYNO, BRANCH) VALUES
  (1, 1, 4, 0, 8, '2024-01-05 00:00:00', '2024-02-04 00:00:00', '2024-02-04 00:00:00', 1000, 0, 0, 0, 0, 1, 1000, 1, 0, 1, 0);
CREATE TABLE LG_001_01_CSROLL (LOGICALREF INTEGER PRIMARY KEY, TRCODE smallint, ROLLNO varchar(17), FICHENO varchar(26),
  DATE_ datetime, TIME_ int, CARDREF int, TOTAL float, DOC smallint, DOCCNT smallint, BRANCH smallint,
  DEPARTMENT smallint, SALESMANREF int, SPECODE varchar(11), CYPHCODE varchar(11), GENEXP1 varchar(51),
  REPORTRATE float, REPORTNET float, TRCURR smallint, TRRATE float, TRNET float, GUID varchar(37), CANCELLED smallint,
  CAPIBLOCK_CREATEDBY smallint, CAPIBLOCK_CREADEDDATE datetime, CAPIBLOCK_CREATEDHOUR smallint,
  CAPIBLOCK_CREATEDMIN smallint, CAPIBLOCK_CREATEDSEC smallint,
  AFFECTRISK smallint, CARDMD smallint, RECSTATUS smallint, GENEXCTYP smallint);
CREATE TABLE LG_001_01_CSCARD (LOGICALREF INTEGER PRIMARY KEY, DOC smallint, PORTFOYNO varchar(17), NEWSERINO varchar(51),
  OWING varchar(51), BANKNAME varchar(51), BNBRANCHNO varchar(51), BNACCOUNTNO varchar(51), CITY varchar(51),
  IBAN varchar(51), DUEDATE datetime, SETDATE datetime, AMOUNT float, TRNET float, TRCURR smallint, TRRATE float,
  REPORTRATE float, REPORTNET float, CURRSTAT smallint, STATNO smallint, CARDMD smallint, BRANCH smallint, SPECODE varchar(11),
  CYPHCODE varchar(11),
  SALESMANREF int, CAPIBLOCK_CREATEDBY smallint, CAPIBLOCK_CREADEDDATE datetime, CAPIBLOCK_CREATEDHOUR smallint, CAPIBLOCK_CREATEDMIN smallint, CAPIBLOCK_CREATEDSEC smallint);
CREATE TABLE LG_001_01_CSTRANS (LOGICALREF INTEGER PRIMARY KEY, CSREF int, ROLLREF int, DATE_ datetime, TRCODE smallint,
  STATNO smallint, CURRSTAT smallint, CARDMD smallint, DOC smallint, BRANCH smallint,
  AFFECTRISK smallint, CARDREF int, LINENO_ smallint, RECSTATUS smallint, STATUS smallint);

-- visits recorded on the route screen (uploaded like documents)
CREATE TABLE LG_001_01_BSVISIT (LOGICALREF INTEGER PRIMARY KEY, CLIENTREF int, ROUTEREF int, SALESMANREF int,
  TRCODE smallint, DATE_ datetime, TIME int, BEGINDATE_ datetime, BEGINTIME int, ENDDATE datetime, ENDTIME int,
  VISITCONTENT varchar(255), GUID varchar(37), LATITUDE float, LONGITUDE float, NONVISIT smallint);

-- head-office documents: open sales orders (today - 1) for customers 1 and 3 (no overdue payment), a sales invoice for customer 1
INSERT INTO LG_001_01_ORFICHE (LOGICALREF, TRCODE, FICHENO, DATE_, TIME_, DOCODE, SPECODE, CYPHCODE, CLIENTREF,
  SOURCEINDEX, BRANCH, DEPARTMENT, SALESMANREF, PAYDEFREF, SHIPINFOREF, STATUS, GUID, GENEXP1, GENEXP2, GENEXP3, GENEXP4,
  ADDDISCOUNTS, TOTALDISCOUNTS, TOTALDISCOUNTED, TOTALVAT, GROSSTOTAL, NETTOTAL, REPORTRATE, REPORTNET, TRCURR, TRRATE,
  TRNET, GENEXCTYP, LINEEXCTYP, EINVOICE, PROFILEID, SHPAGNCOD, WITHPAYTRANS, CANCELLED) VALUES
  (1, 1, '00000001', datetime('now', 'localtime', 'start of day', '-1 day'), 0, 'SIP-1', '', '', 1, 0, 0, 0, 1, 0, 0, 4,
   '5F0C2A3E-0000-4000-8000-000000000001', '', '', '', '', 0, 0, 350, 35, 350, 385, 1, 385, 0, 1, 385, 0, 0, 0, 0, '', 0, 0),
  (2, 1, '00000002', datetime('now', 'localtime', 'start of day', '-1 day'), 0, 'SIP-2', '', '', 3, 0, 0, 0, 1, 0, 0, 4,
   '5F0C2A3E-0000-4000-8000-000000000003', '', '', '', '', 0, 0, 350, 35, 350, 385, 1, 385, 0, 1, 385, 0, 0, 0, 0, '', 0, 0);
INSERT INTO LG_001_01_ORFLINE (LOGICALREF, ORDFICHEREF, LINENO_, TRCODE, DATE_, STOCKREF, LINETYPE, GLOBTRANS, CALCTYPE,
  SOURCEINDEX, CLIENTREF, SALESMANREF, BRANCH, DEPARTMENT, AMOUNT, SHIPPEDAMOUNT, PRICE, TOTAL, DISCPER, DISTCOST, DISTDISC,
  VAT, VATINC, VATAMNT, VATMATRAH, LINENET, UOMREF, USREF, UINFO1, UINFO2, VARIANTREF, PARENTLNREF, LINEEXP, SPECODE,
  STATUS, CLOSED, WITHPAYTRANS, DORESERVE, REPORTRATE, PRCURR, PRPRICE, PRRATE, TRCURR, TRRATE, CANCELLED) VALUES
  (1, 1, 1, 1, datetime('now', 'localtime', 'start of day', '-1 day'), 1, 0, 0, 0, 0, 1, 1, 0, 0, 10, 4, 5, 50, 0, 0, 0,
   10, 0, 5, 50, 50, 1, 1, 1, 1, 0, 0, '', '', 4, 0, 0, 0, 1, 0, 5, 1, 0, 1, 0),
  (2, 1, 2, 1, datetime('now', 'localtime', 'start of day', '-1 day'), 2, 0, 0, 0, 0, 1, 1, 0, 0, 2, 0, 150, 300, 0, 0, 0,
   10, 0, 30, 300, 300, 3, 2, 1, 1, 0, 0, '', '', 4, 0, 0, 0, 1, 0, 150, 1, 0, 1, 0),
  (3, 2, 1, 1, datetime('now', 'localtime', 'start of day', '-1 day'), 1, 0, 0, 0, 0, 3, 1, 0, 0, 10, 4, 5, 50, 0, 0, 0,
   10, 0, 5, 50, 50, 1, 1, 1, 1, 0, 0, '', '', 4, 0, 0, 0, 1, 0, 5, 1, 0, 1, 0),
  (4, 2, 2, 1, datetime('now', 'localtime', 'start of day', '-1 day'), 2, 0, 0, 0, 0, 3, 1, 0, 0, 2, 0, 150, 300, 0, 0, 0,
   10, 0, 30, 300, 300, 3, 2, 1, 1, 0, 0, '', '', 4, 0, 0, 0, 1, 0, 150, 1, 0, 1, 0);
INSERT INTO LG_001_01_INVOICE (LOGICALREF, TRCODE, FICHENO, DATE_, TIME_, DOCODE, SPECODE, CYPHCODE, CLIENTREF,
  SOURCEINDEX, BRANCH, DEPARTMENT, SALESMANREF, PAYDEFREF, SHIPINFOREF, STATUS, GUID, GENEXP1, GENEXP2, GENEXP3, GENEXP4,
  ADDDISCOUNTS, TOTALDISCOUNTS, TOTALDISCOUNTED, TOTALVAT, GROSSTOTAL, NETTOTAL, REPORTRATE, REPORTNET, TRCURR, TRRATE,
  TRNET, GENEXCTYP, LINEEXCTYP, EINVOICE, PROFILEID, SHPAGNCOD, INSTEADOFDESP, CANCELLED) VALUES
  (1, 8, 'F00000001', datetime('now', 'localtime', 'start of day', '-1 day'), 0, 'FAT-1', '', '', 1, 0, 0, 0, 1, 1, 0, 0,
   '5F0C2A3E-0000-4000-8000-000000000002', '', '', '', 'GIB2024000000001', 0, 0, 1250, 130, 1250, 1380, 1, 1380, 0, 1,
   1380, 0, 0, 1, 1, '', 0, 0);
INSERT INTO LG_001_01_STLINE (LOGICALREF, STFICHEREF, STFICHELNNO, INVOICEREF, INVOICELNNO, ORDFICHEREF, ORDTRANSREF,
  TRCODE, IOCODE, DATE_, STOCKREF, LINETYPE, GLOBTRANS, CALCTYPE, SOURCEINDEX, DESTINDEX, CLIENTREF, SALESMANREF, BRANCH,
  DEPARTMENT, AMOUNT, PRICE, TOTAL, DISCPER, DISTCOST, DISTDISC, OUTCOST, VAT, VATINC, VATAMNT, VATMATRAH, LINENET, UOMREF,
  USREF, UINFO1, UINFO2, VARIANTREF, PARENTLNREF, LINEEXP, SPECODE, STATUS, BILLED, REPORTRATE, PRCURR, PRPRICE, PRRATE,
  TRCURR, TRRATE, CANCELLED) VALUES
  (1, 0, 1, 1, 1, 0, 0, 8, 4, datetime('now', 'localtime', 'start of day', '-1 day'), 1, 0, 0, 0, 0, 0, 1, 1, 0, 0, 50, 5,
   250, 0, 0, 0, 0, 10, 0, 25, 250, 250, 1, 1, 1, 1, 0, 0, '', '', 0, 1, 1, 0, 5, 1, 0, 1, 0),
  (2, 0, 2, 1, 2, 0, 0, 8, 4, datetime('now', 'localtime', 'start of day', '-1 day'), 4, 0, 0, 0, 0, 0, 1, 1, 0, 0, 1, 1000,
   1000, 0, 0, 0, 0, 20, 0, 200, 1000, 1000, 1, 1, 1, 1, 0, 0, '', '', 0, 1, 1, 0, 1000, 1, 0, 1, 0);

------------------------------------------------------------------------------------------------
-- POSDB: the mobile middleware database
------------------------------------------------------------------------------------------------
-- devices known to the head office (server-only; a new machine_id is added on its first poll)
CREATE TABLE POSDB.BS_DEFINITION (MOBILENR int PRIMARY KEY, MOBILNAME varchar(51), ACTIVE smallint, MACADDRS varchar(51),
  MACAPPROVED smallint, TABLECREATEDATE int, FIRMNR smallint, FIRMDNMNR smallint, FULLGET smallint, LOGINCOUNTER int,
  DBNAME varchar(81), WORKINFOID int, THEDEALER smallint);

-- message queue per device (server-only): READY rows are what MESSAGES answers
CREATE TABLE POSDB.BS_TERMINAL_MESSAGES (LOGICALREF INTEGER PRIMARY KEY, MOBILENR int, MACHINEID varchar(51),
  CONTENT varchar(30), STATUS varchar(15), RECORDCOUNT int, DATE_ datetime);

-- documents received through api/send/CreateOrder (server-only); PLACED=1 once written into the ERP tables
CREATE TABLE POSDB.BS_TERMINAL_TRANSFER (LOGICALREF INTEGER PRIMARY KEY, MACHINEID varchar(51), MOBILENR int,
  TABLENAME varchar(30), MOBILEREF int, SERVERREF int, TRCODE smallint, PLACED smallint, DATE_ datetime,
  DATA varchar(8000));

-- short messages to the devices (server-only)
CREATE TABLE POSDB.BS_TERMINAL_SHORTMESSAGE (ID INTEGER PRIMARY KEY, MOBILENR int, MESSAGEEXP varchar(255), DATE_ datetime,
  POSTED smallint);
INSERT INTO POSDB.BS_TERMINAL_SHORTMESSAGE VALUES (1, 1, 'Haftalik toplanti Cuma 09:00', '2024-01-10 09:00:00', 0);

-- e-document number seeds per device (server-only)
CREATE TABLE POSDB.BS_TERMINAL_DOCNUMBER (LOGICALREF INTEGER PRIMARY KEY, MOBILEID int, EFATURA varchar(17), EARSIV varchar(17));
INSERT INTO POSDB.BS_TERMINAL_DOCNUMBER VALUES (1, 1, 'EFA2024000000100', 'EAR2024000000100');

-- e-invoice registry (server-only) behind progrestype=POSTBOXSERVICE
CREATE TABLE POSDB.BS_TERMINAL_POSTBOX (VKN varchar(11), PKALIAS varchar(101), GBALIAS varchar(101));
INSERT INTO POSDB.BS_TERMINAL_POSTBOX VALUES ('9876543210', 'urn:mail:defaultpk@mavi.com.tr', 'urn:mail:defaultgb@mavi.com.tr');

-- invoices approved after the goods check (server-only), written by setInvoiceCheckControl
CREATE TABLE POSDB.BS_TERMINAL_INVOICECHECK (LOGICALREF INTEGER PRIMARY KEY, FIRMNR smallint, PERIODNR smallint,
  INVOICEREF int, MACHINEID varchar(51), DATE_ datetime);

-- work-info settings (value column WORKVALUE for WORKINFOID 1) and their texts in BS_TERMINAL_LANG.
-- COMBOORTEXT 'T' = editable on the work-info screen, 'C' = chosen by the head office.
-- Licence rows stay ungranted: 86 (route licence) is HAYIR.
CREATE TABLE POSDB.BS_TERMINAL_WORKINFO (LOGICALREF INTEGER PRIMARY KEY, MESSAGE_ID smallint, MESSAGE_NUM smallint,
  WORKVALUE varchar(25), WORKVALUE2 varchar(25), WORKVALUE3 varchar(25), COMBOORTEXT varchar(1));
CREATE TABLE POSDB.BS_TERMINAL_LANG (LOGICALREF INTEGER PRIMARY KEY, MESSAGE_ID smallint, MESSAGE_NUM smallint,
  MESSAGE_01 varchar(101));
INSERT INTO POSDB.BS_TERMINAL_WORKINFO (MESSAGE_ID, MESSAGE_NUM, WORKVALUE, WORKVALUE2, WORKVALUE3, COMBOORTEXT) VALUES
  (1, 0, '', '', '', 'T'), (1, 1, '', '', '', 'T'), (1, 2, '', '', '', 'T'), (1, 3, '', '', '', 'T'),
  (1, 4, '', '', '', 'T'), (1, 5, '', '', '', 'T'), (1, 6, '', '', '', 'T'), (1, 7, '', '', '', 'T'),
  (1, 8, '', '', '', 'T'), (1, 9, '', '', '', 'T'), (1, 10, '', '', '', 'T'), (1, 11, '', '', '', 'T'),
  (1, 12, '', '', '', 'T'), (1, 13, '', '', '', 'T'), (1, 14, '', '', '', 'T'), (1, 15, '', '', '', 'T'),
  (1, 16, '', '', '', 'T'), (1, 17, '', '', '', 'T'), (1, 20, '', '', '', 'T'), (1, 31, '', '', '', 'T'),
  (1, 36, '', '', '', 'T'), (1, 37, '', '', '', 'T'), (1, 38, '', '', '', 'T'), (1, 39, '', '', '', 'T'),
  (1, 21, 'OTOMATIK', 'OTOMATIK', 'OTOMATIK', 'C'),
  (1, 23, 'EVET', 'EVET', 'EVET', 'C'),
  (1, 24, '', '', '', 'T'),
  (1, 26, '', '', '', 'C'),
  (1, 27, '', '', '', 'T'),
  (1, 29, '', '', '', 'T'),
  (1, 34, 'HAYIR', 'HAYIR', 'HAYIR', 'C'),
  (1, 40, 'Sevkedilebilir', 'Sevkedilebilir', 'Sevkedilebilir', 'C'),
  (1, 42, 'HAYIR', 'HAYIR', 'HAYIR', 'C'),
  (1, 45, 'EVET', 'EVET', 'EVET', 'C'),
  (1, 46, 'HAYIR', 'HAYIR', 'HAYIR', 'C'),
  (1, 47, '', '', '', 'T'),
  (1, 51, 'HAYIR', 'HAYIR', 'HAYIR', 'C'),
  (1, 52, '', '', '', 'C'),
  (1, 53, '30', '30', '30', 'T'),
  (1, 55, 'HAYIR', 'HAYIR', 'HAYIR', 'C'),
  (1, 58, 'HAYIR', 'HAYIR', 'HAYIR', 'C'),
  (1, 59, '', '', '', 'C'),
  (1, 60, '2', '2', '2', 'C'),
  (1, 61, '0', '0', '0', 'T'),
  (1, 62, '0', '0', '0', 'C'),
  (1, 63, 'OFFLINE', 'OFFLINE', 'OFFLINE', 'C'),
  (1, 64, 'HAYIR', 'HAYIR', 'HAYIR', 'C'),
  (1, 66, '', '', '', 'T'),
  (1, 67, '', '', '', 'C'),
  (1, 68, '0', '0', '0', 'T'),
  (1, 69, 'HAYIR', 'HAYIR', 'HAYIR', 'C'),
  (1, 70, 'HAYIR', 'HAYIR', 'HAYIR', 'C'),
  (1, 71, 'HAYIR', 'HAYIR', 'HAYIR', 'C'),
  (1, 72, '', '', '', 'C'), (1, 73, '', '', '', 'C'), (1, 74, '', '', '', 'C'), (1, 75, '', '', '', 'C'),
  (1, 76, '', '', '', 'C'), (1, 78, '', '', '', 'C'),
  (1, 77, 'HAYIR', 'HAYIR', 'HAYIR', 'C'),
  (1, 80, '', '', '', 'C'),
  (1, 81, 'EVET', 'EVET', 'EVET', 'C'),
  (1, 82, 'HAYIR', 'HAYIR', 'HAYIR', 'C'),
  (1, 83, '', '', '', 'T'),
  (1, 85, 'HAYIR', 'HAYIR', 'HAYIR', 'C'),
  (1, 86, 'HAYIR', 'HAYIR', 'HAYIR', 'C'),
  (1, 87, 'HAYIR', 'HAYIR', 'HAYIR', 'C'),
  (1, 89, 'HAYIR', 'HAYIR', 'HAYIR', 'C'),
  (1, 90, 'HAYIR', 'HAYIR', 'HAYIR', 'C'),
  (1, 91, 'HAYIR', 'HAYIR', 'HAYIR', 'C');
INSERT INTO POSDB.BS_TERMINAL_LANG (MESSAGE_ID, MESSAGE_NUM, MESSAGE_01) VALUES
  (1, 0, 'Alim Irsaliyesi Son Belge No'), (1, 1, 'Alim Iade Irsaliyesi Son Belge No'),
  (1, 2, 'Toptan Satis Irsaliyesi Son Belge No'), (1, 3, 'Satis Iade Irsaliyesi Son Belge No'),
  (1, 4, 'Alim Faturasi Son Belge No'), (1, 5, 'Alim Iade Faturasi Son Belge No'),
  (1, 6, 'Toptan Satis Faturasi Son Belge No'), (1, 7, 'Satis Iade Faturasi Son Belge No'),
  (1, 8, 'Ambar Transfer Son Belge No'), (1, 9, 'Sayim Fazlasi Son Belge No'), (1, 10, 'Sayim Eksigi Son Belge No'),
  (1, 11, 'Sayim Belgesi Son Belge No'), (1, 12, 'Barkod Basim Son Belge No'), (1, 13, 'Talep Fisi Son Belge No'),
  (1, 14, 'Satis Siparisi Son Belge No'), (1, 15, 'Satinalma Siparisi Son Belge No'),
  (1, 16, 'Kasa Tahsilat Son Belge No'), (1, 17, 'Kasa Odeme Son Belge No'), (1, 20, 'Cek Girisi Son Belge No'),
  (1, 31, 'Uretimden Giris Son Belge No'), (1, 36, 'Perakende Satis Irsaliyesi Son Belge No'),
  (1, 37, 'Perakende Satis Iade Irsaliyesi Son Belge No'), (1, 38, 'Perakende Satis Faturasi Son Belge No'),
  (1, 39, 'Perakende Satis Iade Faturasi Son Belge No'),
  (1, 21, 'Belge Gonderim Sekli (OTOMATIK/MANUEL)'), (1, 23, 'Satir Duzeltme Izni'),
  (1, 24, 'Terazi Barkodu Agirlik Onekleri'), (1, 26, 'Sube Yetki Kodlari'), (1, 27, 'Satis Fiyati Onceligi'),
  (1, 29, 'Alis Fiyati Onceligi'), (1, 34, 'Rota Disi Ziyaret Izni'), (1, 40, 'Siparis Durumu'),
  (1, 42, 'Stok Kontrolu'), (1, 45, 'Belge Duzeltme Izni'), (1, 46, 'Siparis Rezervasyonu'),
  (1, 47, 'Azami Iskonto Orani'), (1, 51, 'Kullanici Ambar/Isyeri Yetkisi'), (1, 52, 'Belge Tarihi Alt Siniri'),
  (1, 53, 'Vade Gun Sayisi'), (1, 55, 'Kayittan Sonra Yazdir'), (1, 58, 'Sipariste Negatif Stok Kontrolu'),
  (1, 59, 'Asgari Satis Tutari'), (1, 60, 'Ondalik Hane Sayisi'), (1, 61, 'Vadesi Gecmis Bakiye Siniri'),
  (1, 62, 'Siparis Disi Satis Yetkisi'), (1, 63, 'Fiyat Gor Stok Kaynagi (ONLINE/OFFLINE)'),
  (1, 64, 'Vadesi Gecmis Fatura Kontrolu'), (1, 66, 'Terazi Barkodu Boleni'), (1, 67, 'Belgedeki Azami Satir Sayisi'),
  (1, 68, 'Vade Kontrol Turu'), (1, 69, 'Odemeli Siparis'), (1, 70, 'E-Fatura Tasiyici Zorunlu'),
  (1, 71, 'GIB E-Fatura Sorgusu'), (1, 72, 'Izinli Satis Fatura Turleri'), (1, 73, 'Izinli Alim Fatura Turleri'),
  (1, 74, 'Izinli Kasa Islem Turleri'), (1, 75, 'Izinli Satis Irsaliye Turleri'),
  (1, 76, 'Izinli Alim Irsaliye Turleri'), (1, 77, 'Kayitta Kosullari Uygula'), (1, 78, 'Izinli Cari Fis Turleri'),
  (1, 80, 'Calisma Saatleri (SS~SS)'), (1, 81, 'Bakiye Goster'), (1, 82, 'E-Belge Numaralandirma'),
  (1, 83, 'Terazi Barkodu Miktar Onekleri'), (1, 85, 'E-Irsaliye Tasiyici Zorunlu'), (1, 86, 'Satis Rotasi Lisansi'),
  (1, 87, 'Sunucu Tarihi Kontrolu'), (1, 89, 'Etiket Basimi'), (1, 90, 'Temel Birim Fiyati'),
  (1, 91, 'Satir Malzeme Degisikligi');

-- user rights templates: character n of RIGHTS holds the bits of right n ('?' = all bits set, '0' = none)
CREATE TABLE POSDB.BS_TERMINAL_TEMPLATE (LOGICALREF INTEGER PRIMARY KEY, NAME varchar(51), RIGHTS varchar(255));
INSERT INTO POSDB.BS_TERMINAL_TEMPLATE VALUES
  (1, 'Tam Yetki', substr(replace(hex(zeroblob(255)), '00', '?'), 1, 255)),
  (2, 'Satis Temsilcisi', substr(replace(hex(zeroblob(36)), '00', '?'), 1, 36) || '0'
      || substr(replace(hex(zeroblob(18)), '00', '?'), 1, 18) || '000'
      || substr(replace(hex(zeroblob(255)), '00', '?'), 1, 197));

CREATE TABLE POSDB.BS_TERMINAL_USERRIGHTS (LOGICALREF INTEGER PRIMARY KEY, USERNR int, FIRMNR smallint, BRANCHS varchar(101),
  DEPARTS varchar(101), WHOUSES varchar(101));
INSERT INTO POSDB.BS_TERMINAL_USERRIGHTS VALUES (1, 1, 1, '0,1', '0', '0,1'), (2, 2, 1, '0', '0', '1');

-- online reports (QueryRunListener sends QUERY through the QUERY endpoint)
CREATE TABLE POSDB.BS_TERMINAL_QUERYS (LOGICALREF INTEGER PRIMARY KEY, NAME varchar(51), QUERY varchar(4000), GRAPH smallint,
  CYPHCODE varchar(11));
INSERT INTO POSDB.BS_TERMINAL_QUERYS VALUES
  (1, 'Acik Siparisler', 'SELECT TOP 100 ORFICHE.FICHENO, CONVERT(varchar, ORFICHE.DATE_, 103) AS TARIH, CLCARD.DEFINITION_ AS UNVAN, ORFICHE.NETTOTAL FROM LG_FFF_DD_ORFICHE ORFICHE WITH (NOLOCK) INNER JOIN LG_FFF_CLCARD CLCARD WITH (NOLOCK) ON CLCARD.LOGICALREF = ORFICHE.CLIENTREF WHERE ORFICHE.STATUS = 4 ORDER BY ORFICHE.DATE_ DESC', 0, ''),
  (2, 'Temsilci Satislari', 'SELECT ITEMS.NAME AS NAME, SUM(STLINE.TOTAL) AS VALUE FROM LG_FFF_DD_STLINE STLINE WITH (NOLOCK) INNER JOIN LG_FFF_ITEMS ITEMS WITH (NOLOCK) ON ITEMS.LOGICALREF = STLINE.STOCKREF INNER JOIN LG_SLSMAN SLSMAN ON SLSMAN.LOGICALREF = STLINE.SALESMANREF WHERE SLSMAN.CODE = SALES_CODE_FIXED AND STLINE.TRCODE IN (7,8) GROUP BY ITEMS.NAME', 1, '');

CREATE TABLE POSDB.BS_TERMINAL_PRINTDEF (LOGICALREF INTEGER PRIMARY KEY, DEFINITION_ varchar(51), TURKISHFONT smallint);
INSERT INTO POSDB.BS_TERMINAL_PRINTDEF VALUES (1, 'Zebra MZ320', 1);

-- print forms: APPMODULE 15 = order (DOCIDEN = TRCODE 1), 12 = sales invoice (DOCIDEN 8)
-- FORMLINE: LINETYPE H header / L line / E end / V vat; FIELDCONTENT F field / T fixed text / D date;
-- CONTENT TARIH / PARA / SAAT / YAZI formats; ALIGN SAG = right
CREATE TABLE POSDB.BS_TERMINAL_FORMHEAD (LOGICALREF INTEGER PRIMARY KEY, FORMNAME varchar(51), APPMODULE smallint,
  DOCIDEN smallint, PAGEWIDTH smallint, PAGEHEIGHT smallint, COMPRESSPAGE smallint, TEXTSIZE_ smallint);
INSERT INTO POSDB.BS_TERMINAL_FORMHEAD VALUES (1, 'Siparis Formu', 15, 1, 48, 40, 0, 0), (2, 'Satis Faturasi', 12, 8, 48, 50, 0, 0);
CREATE TABLE POSDB.BS_TERMINAL_FORMLINE (LOGICALREF INTEGER PRIMARY KEY, FORMREF int, PRINTING varchar(5), LINETYPE varchar(1),
  ROWNR smallint, COLNR smallint, FIELDNAME varchar(51), FIELDCONTENT varchar(1), CONTENT varchar(11), ALIGN varchar(3),
  LENGHT smallint);
INSERT INTO POSDB.BS_TERMINAL_FORMLINE (FORMREF, PRINTING, LINETYPE, ROWNR, COLNR, FIELDNAME, FIELDCONTENT, CONTENT, ALIGN, LENGHT) VALUES
  (1, 'EVET', 'H', 1, 1, 'SIPARIS', 'T', '', 'SOL', 20),
  (1, 'EVET', 'H', 2, 1, 'SIP_BELGENO', 'F', '', 'SOL', 16),
  (1, 'EVET', 'H', 2, 30, 'SIP_TARIH', 'F', 'TARIH', 'SOL', 10),
  (1, 'EVET', 'H', 3, 1, 'CAR_KOD', 'F', '', 'SOL', 16),
  (1, 'EVET', 'H', 4, 1, 'CAR_UNVAN', 'F', '', 'SOL', 40),
  (1, 'EVET', 'L', 6, 1, 'STOK_KODU', 'F', '', 'SOL', 8),
  (1, 'EVET', 'L', 6, 10, 'STOK_ADI', 'F', '', 'SOL', 16),
  (1, 'EVET', 'L', 6, 27, 'STOK_MIKTAR', 'F', 'PARA', 'SAG', 6),
  (1, 'EVET', 'L', 6, 34, 'STOK_TUTAR', 'F', 'PARA', 'SAG', 12),
  (1, 'EVET', 'E', 30, 1, 'TOPLAM', 'T', '', 'SOL', 10),
  (1, 'EVET', 'E', 30, 34, 'SIP_NET', 'F', 'PARA', 'SAG', 12),
  (1, 'HAYIR', 'E', 31, 1, 'SIP_ACIKLAMA1', 'F', '', 'SOL', 40),
  (2, 'EVET', 'H', 1, 1, 'SATIS FATURASI', 'T', '', 'SOL', 20),
  (2, 'EVET', 'H', 2, 1, 'FAT_BELGENO', 'F', '', 'SOL', 16),
  (2, 'EVET', 'H', 2, 30, 'FAT_TARIH', 'F', 'TARIH', 'SOL', 10),
  (2, 'EVET', 'H', 3, 1, 'CAR_UNVAN', 'F', '', 'SOL', 40),
  (2, 'EVET', 'H', 4, 1, 'CAR_VERGINO', 'F', '', 'SOL', 20),
  (2, 'EVET', 'L', 6, 1, 'STOK_ADI', 'F', '', 'SOL', 20),
  (2, 'EVET', 'L', 6, 22, 'STOK_MIKTAR', 'F', 'PARA', 'SAG', 6),
  (2, 'EVET', 'L', 6, 29, 'STOK_FIYAT', 'F', 'PARA', 'SAG', 8),
  (2, 'EVET', 'L', 6, 38, 'STOK_TUTAR', 'F', 'PARA', 'SAG', 10),
  (2, 'EVET', 'E', 40, 1, 'FAT_TOPLAMKDV', 'F', 'PARA', 'SAG', 12),
  (2, 'EVET', 'E', 41, 1, 'FAT_NET', 'F', 'PARA', 'SAG', 12),
  (2, 'EVET', 'E', 42, 1, 'YAZIYLA', 'D', 'YAZI', 'SOL', 48);

CREATE TABLE POSDB.BS_TERMINAL_IMAGE (LOGICALREF INTEGER PRIMARY KEY, NR int, NAME varchar(255), DATA image);

CREATE TABLE POSDB.BS_WEB_NEWS (LOGICALREF INTEGER PRIMARY KEY, TITLE varchar(101), DATE_ datetime,
  CAPIBLOCK_CREADEDDATE datetime, CAPIBLOCK_MODIFIEDDATE datetime);
CREATE TABLE POSDB.BS_WEB_NEWSLINE (LOGICALREF INTEGER PRIMARY KEY, MESSAGEREF int, LINENR smallint, TEXT_ varchar(255));
