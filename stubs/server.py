#!/usr/bin/env python3
"""Stand-in of the head-office server (test helper, not part of the app).

A small working replacement of the ERP / mobile-middleware server the app syncs with, for
running the app and its tests on this machine.  Python 3 standard library only.

    python3 stubs/server.py --port 8099 [--host 127.0.0.1] [--data DIR] [--seed FILE]
                            [--no-autoprovision] [--zip]

Prints "listening on PORT" once it accepts connections and serves until killed.  Its state
(a SQLite store built from stubs/seed.sql, plus the attached POSDB middleware database) lives
in --data DIR, by default a fresh temporary directory that is removed on exit; nothing is
written into the repository.

The app reaches it through its server-address setting (InternetAddress = 127.0.0.1:PORT):

  GET  /mobile/getjsonresult   progrestype=MESSAGES | QUERY | POSTBOXSERVICE | <TABLE> | _<KIND>
  GET  /mobile/setmessage      progrestype=<CONTENT>&progresokey=RECEIPT&machine_id=
  GET  /mobile/setMessageControl   MessageId=&machine_id=
  GET  /mobile/setInvoiceCheckControl  FirmNr=&Donemnr=&InvoiceId=&machine_id=
  POST /api/send/CreateOrder   one document as JSON (header columns, child arrays, MACHINE_ID, TABLE_NAME)
  POST /api/CreateCustomer/Create  a customer card as JSON
  GET  /Upload/Android/Barpos_<FFF>_<PP>.zip   the mobile database (see build_mobile_db)

Test helpers only (the app never calls them):

  GET  /stub/register?machine_id=X[&fulltables=0|1]  register a device (fulltables=1 queues FULLTABLES)
  GET  /stub/queue?machine_id=X&content=C[&recordcount=N]  queue a READY message for a device
  POST /stub/exec              run the SQLite script in the body on the store (e.g. change a price)
  GET  /stub/ping              {"Data": "1"}
"""

import argparse
import base64
import json
import os
import re
import shutil
import signal
import sqlite3
import sys
import tempfile
import threading
import traceback
import zipfile
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

sys.dont_write_bytecode = True  # no __pycache__ in the repository
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import tsql  # noqa: E402

HERE = os.path.dirname(os.path.abspath(__file__))
SUCCESS = 16111968  # CreateOrder answer the upload loop takes as "stored, no notification"

# POSDB tables that stay on the server; every other POSDB table goes into the mobile database
SERVER_ONLY = {"BS_DEFINITION", "BS_TERMINAL_MESSAGES", "BS_TERMINAL_TRANSFER", "BS_TERMINAL_SHORTMESSAGE",
               "BS_TERMINAL_DOCNUMBER", "BS_TERMINAL_POSTBOX", "BS_TERMINAL_INVOICECHECK"}
# period tables the device writes itself: shipped with their columns but without rows
DOCUMENT_TABLES = {"ORFICHE", "ORFLINE", "STFICHE", "STLINE", "INVOICE", "SLTRANS", "KSLINES", "CLFICHE",
                   "CLFLINE", "PAYTRANS", "CSROLL", "CSCARD", "CSTRANS", "BSVISIT", "CLRNUMS"}
# delta feeds the device polls once it holds them as RECEIPT: content -> (card table, children)
DELTAS = {
    "_ITEMS": ("ITEMS", [("PRCLIST", "CARDREF"), ("UNITBARCODE", "ITEMREF"), ("ITMUNITA", "ITEMREF"), ("VARIANT", "ITEMREF")]),
    "_CLCARD": ("CLCARD", []),
    "_CAMPAIGN": ("CAMPAIGN", [("CMPGNLINE", "CAMPCARDREF")]),
    "_NEWS": ("BS_WEB_NEWS", [("BS_WEB_NEWSLINE", "MESSAGEREF")]),
    "_ROUTE": ("ROUTE", [("ROUTETRS", "ROUTEREF")]),
}
# reference columns of uploaded rows -> table whose new LOGICALREF they take
REF_TARGETS = {"ORDFICHEREF": "ORFICHE", "STFICHEREF": "STFICHE", "INVOICEREF": "INVOICE", "ROLLREF": "CSROLL",
               "CSREF": "CSCARD", "STTRANSREF": "STLINE", "TRANSREF": "CLFLINE", "ORDTRANSREF": "ORFLINE"}

ISO_RE = re.compile(r"^\d{4}-\d{2}-\d{2}( \d{2}:\d{2}:\d{2}(\.\d+)?)?$")


def now_text():
    return datetime.now().strftime("%Y-%m-%d %H:%M:%S")


def wire_date(d=None):
    """Dates on the wire: MM/dd/yyyy HH:mm:ss (MessageSyncTask, DbHelper.parseDateTime)."""
    return (d or datetime.now()).strftime("%m/%d/%Y %H:%M:%S")


def iso_to_wire(text):
    d = tsql.parse_date_text(text)
    return wire_date(d) if d else text


def parse_client_date(text):
    d = tsql.parse_date_text(text or "")
    return d.strftime("%Y-%m-%d %H:%M:%S") if d else "1968-11-16 00:00:00"


class Store:
    """The server's data: main = ERP database, POSDB = middleware database."""

    def __init__(self, data_dir, seed_file, autoprovision):
        self.dir = data_dir
        self.autoprovision = autoprovision
        self.lock = threading.RLock()
        main = os.path.join(data_dir, "erp.db")
        fresh = not os.path.exists(main)
        self.db = sqlite3.connect(main, check_same_thread=False, isolation_level=None)
        self.db.text_factory = lambda b: b.decode("utf-8", "replace")
        self.db.execute("ATTACH DATABASE ? AS POSDB", (os.path.join(data_dir, "posdb.db"),))
        if fresh:
            with open(seed_file, encoding="utf-8") as f:
                self.db.executescript(f.read())

    # ---------------------------------------------------------------- helpers
    def rows(self, sql, args=()):
        cur = self.db.execute(sql, args)
        names = [d[0] for d in cur.description]
        return [dict(zip(names, r)) for r in cur.fetchall()]

    def one(self, sql, args=()):
        r = self.rows(sql, args)
        return r[0] if r else None

    def table_exists(self, name, schema="main"):
        return self.db.execute("SELECT 1 FROM %s.sqlite_master WHERE type IN ('table','view') AND name=? COLLATE NOCASE"
                               % schema, (name,)).fetchone() is not None

    def columns(self, name, schema="main"):
        return [(r[1], (r[2] or "")) for r in self.db.execute('PRAGMA %s.table_info("%s")' % (schema, name))]

    def blank_row(self, table):
        """Values an ERP row starts with: '' for text, 0 for numbers (dates and pictures stay NULL)."""
        out = {}
        for r in self.db.execute('PRAGMA main.table_info("%s")' % table).fetchall():
            c, t = r[1], (r[2] or "").lower()
            if r[5]:
                continue  # the key is given or numbered by SQLite
            if "char" in t or "text" in t:
                out[c] = ""
            elif "date" not in t and "image" not in t and "blob" not in t:
                out[c] = 0
        return out

    def default_firm(self):
        firm = self.one("SELECT NR, DBNAME FROM L_CAPIFIRM ORDER BY NR LIMIT 1") or {"NR": 1, "DBNAME": "ERPDB"}
        per = self.one("SELECT NR FROM L_CAPIPERIOD WHERE FIRMNR=? ORDER BY ACTIVE DESC, NR LIMIT 1", (firm["NR"],))
        return firm["NR"], (per["NR"] if per else 1), firm["DBNAME"]

    def device(self, machine_id, register=True):
        dev = self.one("SELECT * FROM POSDB.BS_DEFINITION WHERE MACADDRS=?", (machine_id,))
        if dev is None and register:
            self.register(machine_id, self.autoprovision)
            dev = self.one("SELECT * FROM POSDB.BS_DEFINITION WHERE MACADDRS=?", (machine_id,))
        return dev

    def register(self, machine_id, fulltables):
        dev = self.one("SELECT * FROM POSDB.BS_DEFINITION WHERE MACADDRS=?", (machine_id,))
        if dev is None:
            nr = self.db.execute("SELECT IFNULL(MAX(MOBILENR), 0) + 1 FROM POSDB.BS_DEFINITION").fetchone()[0]
            firm, period, dbname = self.default_firm()
            self.db.execute("INSERT INTO POSDB.BS_DEFINITION (MOBILENR, MOBILNAME, ACTIVE, MACADDRS, MACAPPROVED, "
                            "TABLECREATEDATE, FIRMNR, FIRMDNMNR, FULLGET, LOGINCOUNTER, DBNAME, WORKINFOID, THEDEALER) "
                            "VALUES (?, ?, 1, ?, 1, 0, ?, ?, 0, 1, ?, 1, 0)",
                            (nr, "MOBILE %d" % nr, machine_id, firm, period, dbname))
            dev = self.one("SELECT * FROM POSDB.BS_DEFINITION WHERE MOBILENR=?", (nr,))
        if fulltables:
            self.queue(dev, "FULLTABLES", 0)
        return dev

    def firm_period(self, machine_id):
        dev = self.device(machine_id, register=False)
        if dev:
            return "%03d" % int(dev["FIRMNR"]), "%02d" % int(dev["FIRMDNMNR"])
        firm, period, _ = self.default_firm()
        return "%03d" % int(firm), "%02d" % int(period)

    def queue(self, dev, content, recordcount=None):
        if recordcount is None:
            src = self.table_source(content, "%03d" % dev["FIRMNR"], "%02d" % dev["FIRMDNMNR"])
            recordcount = self.db.execute("SELECT COUNT(*) FROM %s" % src).fetchone()[0] if src else 0
        self.db.execute("DELETE FROM POSDB.BS_TERMINAL_MESSAGES WHERE MACHINEID=? AND CONTENT=?", (dev["MACADDRS"], content))
        self.db.execute("INSERT INTO POSDB.BS_TERMINAL_MESSAGES (MOBILENR, MACHINEID, CONTENT, STATUS, RECORDCOUNT, DATE_) "
                        "VALUES (?, ?, ?, 'READY', ?, ?)", (dev["MOBILENR"], dev["MACADDRS"], content, recordcount, now_text()))

    def table_source(self, content, firm, period):
        """The server table behind a table content name (progrestype=<TABLE>)."""
        name = content.lstrip("_")
        if name.upper().startswith("BS_"):
            return "POSDB.%s" % name if self.table_exists(name, "POSDB") else None
        cands = ["LV_%s_%s_%s" % (firm, period, name)] if ("GNTOTST" in name or "GNTOTCL" in name) else []
        cands += ["LG_%s_%s_%s" % (firm, period, name), "LG_%s_%s" % (firm, name), name]
        for c in cands:
            if self.table_exists(c):
                return c
        return None

    # ---------------------------------------------------------------- result encoding
    @staticmethod
    def shema_type(decl, values):
        t = (decl or "").strip().lower()
        if t in ("", "text", "ntext"):
            vals = [v for v in values if v is not None]
            if not vals:
                return "varchar(255)"
            if all(isinstance(v, bytes) for v in vals):
                return "image"
            if all(isinstance(v, int) for v in vals):
                return "int"
            if all(isinstance(v, (int, float)) for v in vals):
                return "float"
            if all(isinstance(v, str) and ISO_RE.match(v) for v in vals):
                return "datetime"
            return "varchar(%d)" % max(255, max(len(str(v)) for v in vals))
        if t in ("integer", "bigint", "tinyint", "bit"):
            return "int"
        if t in ("real", "double", "numeric", "money") or t.startswith("decimal"):
            return "float"
        if t in ("date", "smalldatetime", "datetime2"):
            return "datetime"
        if "char" in t and "(" not in t:
            return t + "(255)"
        if "char" in t and "max" in t:
            return re.sub(r"\(.*\)", "(4000)", t)
        return t

    @staticmethod
    def encode(value, typ):
        if value is None:
            return None
        if isinstance(value, bytes):
            return base64.b64encode(value).decode("ascii")
        if typ == "datetime" and isinstance(value, str):
            return iso_to_wire(value)
        return value

    def result(self, sql, with_schema=True):
        cur = self.db.execute(sql)
        names = [d[0] for d in cur.description] if cur.description else []
        if names and sql.lstrip()[:6].upper() == "SELECT":
            # SQL Server names an unaliased column as the query writes it; SQLite names it as the table
            # declares it, but as written when the select is wrapped in a sub-query.
            try:
                names = [d[0] for d in self.db.execute("SELECT * FROM (" + sql + ") LIMIT 0").description]
            except sqlite3.Error:
                pass
        data = cur.fetchall()
        decls = [""] * len(names)
        try:
            self.db.execute("DROP VIEW IF EXISTS temp._stub_q")
            self.db.execute("CREATE TEMP VIEW _stub_q AS " + sql)
            info = self.db.execute("PRAGMA temp.table_info(_stub_q)").fetchall()
            if len(info) == len(names):
                decls = [r[2] for r in info]
        except sqlite3.Error:
            pass
        finally:
            try:
                self.db.execute("DROP VIEW IF EXISTS temp._stub_q")
            except sqlite3.Error:
                pass
        types = [self.shema_type(decls[i], [r[i] for r in data]) for i in range(len(names))]
        rows = [{names[i]: self.encode(r[i], types[i]) for i in range(len(names))} for r in data]
        out = {"date_": wire_date(), "Data": rows}
        if with_schema:
            out["Shema"] = {names[i]: types[i] + " NULL" for i in range(len(names))}
        return out

    def run_query(self, tsql_text, firm, period):
        sql = tsql.rewrite(tsql_text, firm, period)
        tried = set()
        while True:
            try:
                return self.result(sql)
            except sqlite3.OperationalError as e:
                m = re.match(r"no such table: (?:main\.)?(\w+)$", str(e))
                name = m.group(1) if m else None
                if not name or name in tried:
                    raise
                tried.add(name)
                # a bare card / document table name: the device's firm and period tables
                src = self.table_source(name, firm, period)
                if not src or src == name:
                    raise
                sql = re.sub(r"(?<![\w.])%s(?![\w(])" % re.escape(name), src, sql)

    # ---------------------------------------------------------------- getjsonresult
    def messages(self, machine_id):
        dev = self.device(machine_id)
        rows = []
        if dev is not None:
            for m in self.rows("SELECT * FROM POSDB.BS_TERMINAL_MESSAGES WHERE MACHINEID=? AND STATUS='READY' "
                               "ORDER BY LOGICALREF", (machine_id,)):
                row = {"STATUS": m["STATUS"], "CONTENT": m["CONTENT"], "RECORDCOUNT": str(m["RECORDCOUNT"] or 0)}
                if m["CONTENT"] == "FULLTABLES":
                    row.update({"MOBILENR": str(dev["MOBILENR"]), "MACHINEID": dev["MACADDRS"],
                                "FIRMNR": str(dev["FIRMNR"]), "FIRMDNMNR": str(dev["FIRMDNMNR"]),
                                "WORKINFOID": str(dev["WORKINFOID"] or 1)})
                rows.append(row)
        return {"date_": wire_date(), "Data": rows}

    def table_page(self, content, extra, date_text, machine_id):
        firm, period = self.firm_period(machine_id)
        if content.startswith("_") and content in DELTAS:
            return self.delta(content, date_text, firm, period)
        src = self.table_source(content, firm, period)
        if src is None:
            return {"date_": wire_date(), "Data": []}
        where = extra.strip() if extra else ""
        sql = 'SELECT * FROM (SELECT ROW_NUMBER() OVER () AS RowNum, * FROM %s) T %s' % (src, where)
        res = self.result(sql, with_schema=False)
        for r in res["Data"]:
            r.pop("RowNum", None)
        return res

    def delta(self, content, date_text, firm, period):
        table, children = DELTAS[content]
        since = parse_client_date(date_text)
        src = self.table_source(table, firm, period)
        out = {"date_": wire_date(), "Data": []}
        if not src:
            return out
        cols = [c for c, _ in self.columns(*self._split(src))]
        stamp = [c for c in ("CAPIBLOCK_MODIFIEDDATE", "CAPIBLOCK_CREADEDDATE") if c in cols]
        if not stamp:
            return out
        cond = " OR ".join("IFNULL(%s, '') > ?" % c for c in stamp)
        head = self.result("SELECT * FROM %s WHERE %s ORDER BY LOGICALREF" % (src, cond.replace("?", "'%s'" % since)),
                           with_schema=False)
        for row in head["Data"]:
            for child, ref in children:
                csrc = self.table_source(child, firm, period)
                row[child] = self.result("SELECT * FROM %s WHERE %s=%d" % (csrc, ref, int(row["LOGICALREF"])),
                                         with_schema=False)["Data"] if csrc else []
        out["Data"] = head["Data"]
        return out

    @staticmethod
    def _split(src):
        return (src.split(".", 1)[1], "POSDB") if src.startswith("POSDB.") else (src, "main")

    def postbox(self, extra):
        fields = dict(p.split("=", 1) for p in (extra or "").split("|") if "=" in p)
        vkn = fields.get("VKN", "").strip()
        r = self.one("SELECT * FROM POSDB.BS_TERMINAL_POSTBOX WHERE VKN=?", (vkn,))
        record = ("ISGIBUSER=1;EINVOICEPKALIAS=%s;EINVOICEGBALIAS=%s" % (r["PKALIAS"], r["GBALIAS"])) if r else "ISGIBUSER=0"
        return {"date_": wire_date(), "Data": [{"RECORD": record}]}

    # ---------------------------------------------------------------- acknowledgements
    def setmessage(self, content, machine_id):
        self.db.execute("UPDATE POSDB.BS_TERMINAL_MESSAGES SET STATUS='RECEIPT', DATE_=? WHERE MACHINEID=? AND CONTENT=?",
                        (now_text(), machine_id, content))
        return {"Data": "1"}

    def set_message_control(self, message_id):
        n = self.db.execute("UPDATE POSDB.BS_TERMINAL_SHORTMESSAGE SET POSTED=1 WHERE ID=?", (message_id,)).rowcount
        return {"Data": "1" if n else "0"}

    def invoice_check(self, firm, period, invoice_id, machine_id):
        try:
            table = "LG_%03d_%02d_INVOICE" % (int(firm), int(period))
            ref = int(invoice_id)
        except ValueError:
            return {"Data": "0"}
        if not self.table_exists(table) or not self.one("SELECT 1 AS X FROM %s WHERE LOGICALREF=?" % table, (ref,)):
            return {"Data": "0"}
        self.db.execute("INSERT INTO POSDB.BS_TERMINAL_INVOICECHECK (FIRMNR, PERIODNR, INVOICEREF, MACHINEID, DATE_) "
                        "VALUES (?, ?, ?, ?, ?)", (int(firm), int(period), ref, machine_id, now_text()))
        return {"Data": "1"}

    # ---------------------------------------------------------------- uploads
    def target_table(self, name, firm, period):
        for c in ("LG_%s_%s_%s" % (firm, period, name), "LG_%s_%s" % (firm, name)):
            if self.table_exists(c):
                return c
        return None

    def next_ref(self, table, taken):
        base = self.db.execute("SELECT IFNULL(MAX(LOGICALREF), 0) FROM %s" % table).fetchone()[0]
        n = max(base, taken.get(table, 0)) + 1
        taken[table] = n
        return n

    def create_order(self, doc):
        machine_id = str(doc.get("MACHINE_ID") or "")
        head_name = str(doc.get("TABLE_NAME") or "").upper()
        dev = self.device(machine_id, register=False)
        firm, period = self.firm_period(machine_id)
        head_table = self.target_table(head_name, firm, period)
        if not head_name or head_table is None or "LOGICALREF" not in doc:
            return {"Data": -1}
        mobile_ref = int(doc["LOGICALREF"])
        body = json.dumps(doc, sort_keys=True)
        # a retry of a document already stored (same device, same content) is not stored twice
        done = self.one("SELECT SERVERREF FROM POSDB.BS_TERMINAL_TRANSFER WHERE MACHINEID=? AND TABLENAME=? AND MOBILEREF=? "
                        "AND PLACED=1 AND DATA=?", (machine_id, head_name, mobile_ref, body))
        if done:
            return {"Data": SUCCESS}
        groups = [(head_name, head_table, [doc])]
        for key, val in doc.items():
            if isinstance(val, list):
                t = self.target_table(key.upper(), firm, period)
                if t is None:
                    return {"Data": -1}
                groups.append((key.upper(), t, [r for r in val if isinstance(r, dict)]))
        # new LOGICALREFs for every uploaded row, then references between them follow
        taken, refmap = {}, {}
        for name, table, rows in groups:
            for r in rows:
                if "LOGICALREF" in r:
                    refmap.setdefault(name, {})[int(r["LOGICALREF"])] = self.next_ref(table, taken)
        head_new = refmap[head_name][mobile_ref]

        def mapped(name, col, val):
            if not isinstance(val, (int, float)) or val == 0:
                return val
            v = int(val)
            target = REF_TARGETS.get(col)
            if col == "PARENTLNREF":
                target = name
            elif col in ("SOURCEFREF",):
                target = head_name
            elif col == "FICHEREF":
                target = "CLFLINE" if head_name == "CLFICHE" else head_name
            if target and v in refmap.get(target, {}):
                return refmap[target][v]
            return val

        self.db.execute("BEGIN")
        try:
            for name, table, rows in groups:
                cols = {c.upper(): c for c, _ in self.columns(table)}
                for r in rows:
                    rec = self.blank_row(table)
                    for k, v in r.items():
                        if isinstance(v, (list, dict)) or k.upper() not in cols:
                            continue
                        rec[cols[k.upper()]] = refmap[name].get(int(v), v) if k.upper() == "LOGICALREF" else mapped(name, k.upper(), v)
                    self.db.execute("INSERT INTO %s (%s) VALUES (%s)" % (table, ", ".join(rec), ", ".join("?" * len(rec))),
                                    list(rec.values()))
            self.db.execute("INSERT INTO POSDB.BS_TERMINAL_TRANSFER (MACHINEID, MOBILENR, TABLENAME, MOBILEREF, SERVERREF, "
                            "TRCODE, PLACED, DATE_, DATA) VALUES (?, ?, ?, ?, ?, ?, 1, ?, ?)",
                            (machine_id, dev["MOBILENR"] if dev else 0, head_name, mobile_ref, head_new,
                             doc.get("TRCODE", 0), now_text(), body))
            self.db.execute("COMMIT")
        except Exception:
            self.db.execute("ROLLBACK")
            raise
        return {"Data": SUCCESS}

    def create_customer(self, card):
        machine_id = str(card.get("MACHINE_ID") or "")
        firm, _ = self.firm_period(machine_id)
        table = "LG_%s_CLCARD" % firm
        if not self.table_exists(table) or not str(card.get("DEFINITION_") or "").strip():
            return {"LOGICALREF": 0, "CODE": ""}
        cols = {c.upper(): c for c, _ in self.columns(table)}
        ref = self.db.execute("SELECT IFNULL(MAX(LOGICALREF), 0) + 1 FROM %s" % table).fetchone()[0]
        code = "120.M%05d" % ref
        rec = self.blank_row(table)
        rec.update({cols[k.upper()]: v for k, v in card.items() if k.upper() in cols and not isinstance(v, (list, dict))})
        rec.update({cols["LOGICALREF"]: ref, cols["CODE"]: code})
        for stamp in ("CAPIBLOCK_CREADEDDATE", "CAPIBLOCK_MODIFIEDDATE"):
            if stamp in cols:
                rec[cols[stamp]] = now_text()
        self.db.execute("INSERT INTO %s (%s) VALUES (%s)" % (table, ", ".join(rec), ", ".join("?" * len(rec))),
                        list(rec.values()))
        return {"LOGICALREF": ref, "CODE": code}

    # ---------------------------------------------------------------- mobile database
    def build_mobile_db(self, firm, period, path):
        """The SQLite file the app downloads as Barpos_<firm>_<period>.zip and renames to Barpos.Mobile.db."""
        if not self.one("SELECT 1 AS X FROM L_CAPIPERIOD WHERE FIRMNR=? AND NR=?", (int(firm), int(period))):
            return False
        if os.path.exists(path):
            os.remove(path)
        dbname = (self.one("SELECT DBNAME FROM L_CAPIFIRM WHERE NR=?", (int(firm),)) or {"DBNAME": ""})["DBNAME"]
        m = sqlite3.connect(path, isolation_level=None)
        m.execute("ATTACH DATABASE ? AS SRV", (os.path.join(self.dir, "erp.db"),))
        m.execute("ATTACH DATABASE ? AS SRVPOS", (os.path.join(self.dir, "posdb.db"),))
        m.execute("BEGIN")
        # bookkeeping tables as DbHelper.onCreate makes them (THEDEALER as HomeActivity adds it)
        m.execute("CREATE TABLE BS_DEFINITION (MOBILENR int PRIMARY KEY ,MOBILNAME NCHAR(51),ACTIVE smallint, "
                  "MACADDRS NCHAR (51), MACAPPROVED smallint,  TABLECREATEDATE int, FIRMNR smallint,FIRMDNMNR smallint, "
                  "FULLGET smallint, LOGINCOUNTER int, DBNAME NVARCHAR(81), WORKINFOID INT, THEDEALER SMALLINT DEFAULT(0))")
        m.execute("INSERT INTO BS_DEFINITION VALUES (0, 'MOBILE', 1, '', 0, 0, ?, ?, 0, 1, ?, 1, 0)",
                  (int(firm), int(period), dbname))
        m.execute("CREATE TABLE BS_TRANSFER (ID integer primary key autoincrement, REFERANSNR INTEGER, TABLENAME TEXT, "
                  "STATUS integer)")
        m.execute("CREATE TABLE BS_TERMINAL_VER (MAJDBVERS int, MINDBVERS int, RELDBVERS int, BUILD int)")
        m.execute("INSERT INTO BS_TERMINAL_VER VALUES (2, 26, 0, 0)")
        m.execute("CREATE TABLE BS_TERMINAL_MESSAGES ( CONTENT nvarchar(30), STATUS nvarchar(15), DATE_ datetime, "
                  "RECORDCOUNT int)")
        # the delta feeds start from the moment the database was built
        for content in DELTAS:
            m.execute("INSERT INTO BS_TERMINAL_MESSAGES VALUES (?, 'RECEIPT', ?, 0)", (content, now_text()))
        m.execute("CREATE TABLE SHORTMESSAGE (MESSAGEID int, MESSAGEEXP nvarchar(255), DATE_ DateTime, READ smallint)")

        def copy(schema, src, dst, rows=True):
            sql = m.execute("SELECT sql FROM %s.sqlite_master WHERE type='table' AND name=?" % schema, (src,)).fetchone()[0]
            sql = re.sub(r"^\s*CREATE\s+TABLE\s+(?:\"?\w+\"?\.)?\"?%s\"?" % re.escape(src), "CREATE TABLE %s" % dst, sql, flags=re.I)
            m.execute(sql)
            if rows:
                m.execute("INSERT INTO %s SELECT * FROM %s.%s" % (dst, schema, src))

        fp = re.compile(r"^LG_%s_%s_(\w+)$" % (firm, period), re.I)
        f_only = re.compile(r"^LG_%s_(?!\d\d_)(\w+)$" % firm, re.I)
        for (name,) in m.execute("SELECT name FROM SRV.sqlite_master WHERE type='table' ORDER BY name").fetchall():
            a, b = fp.match(name), f_only.match(name)
            if a:
                copy("SRV", name, a.group(1), a.group(1).upper() not in DOCUMENT_TABLES)
            elif b:
                copy("SRV", name, b.group(1))
            elif name.upper().startswith("L_") or name.upper() == "LG_SLSMAN":
                copy("SRV", name, name)
        for (name,) in m.execute("SELECT name FROM SRVPOS.sqlite_master WHERE type='table' ORDER BY name").fetchall():
            if name.upper() not in SERVER_ONLY:
                copy("SRVPOS", name, name)
        m.execute("COMMIT")
        m.execute("DETACH DATABASE SRV")
        m.execute("DETACH DATABASE SRVPOS")
        m.execute("PRAGMA user_version = 1")
        m.close()
        return True

    def exec_script(self, script):
        self.db.executescript(script)
        return {"Data": "1"}


def make_handler(store, zip_body):
    class Handler(BaseHTTPRequestHandler):
        server_version = "HeadOfficeStandIn/1.0"

        def log_message(self, fmt, *args):
            sys.stderr.write("[stub] %s - %s\n" % (self.address_string(), fmt % args))

        def reply(self, obj, status=200):
            body = json.dumps(obj, ensure_ascii=True).encode("ascii")
            self.send_response(status)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def params(self):
            q = parse_qs(urlsplit(self.path).query, keep_blank_values=True)
            return {k.lower(): v[0] for k, v in q.items()}

        def body_json(self):
            n = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(n) if n else b""
            return json.loads(raw.decode("utf-8")) if raw.strip() else {}

        def do_GET(self):
            path = urlsplit(self.path).path.lower().rstrip("/")
            p = self.params()
            try:
                with store.lock:
                    if path == "/mobile/getjsonresult":
                        self.getjsonresult(p)
                    elif path == "/mobile/setmessage":
                        self.reply(store.setmessage(p.get("progrestype", ""), p.get("machine_id", "")))
                    elif path == "/mobile/setmessagecontrol":
                        self.reply(store.set_message_control(p.get("messageid", "0")))
                    elif path == "/mobile/setinvoicecheckcontrol":
                        self.reply(store.invoice_check(p.get("firmnr", "0"), p.get("donemnr", "0"),
                                                       p.get("invoiceid", "0"), p.get("machine_id", "")))
                    elif path.startswith("/upload/android/"):
                        self.download(path.rsplit("/", 1)[1])
                    elif path == "/stub/register":
                        dev = store.register(p.get("machine_id", ""), p.get("fulltables", "1") != "0")
                        self.reply({"Data": dev})
                    elif path == "/stub/queue":
                        mid = p.get("machine_id", "")
                        dev = store.device(mid, register=False) or store.register(mid, False)
                        rc = p.get("recordcount")
                        store.queue(dev, p.get("content", ""), int(rc) if rc not in (None, "") else None)
                        self.reply({"Data": "1"})
                    elif path == "/stub/ping":
                        self.reply({"Data": "1"})
                    else:
                        self.reply({"Message": "not found"}, 404)
            except Exception as e:  # the app sees a failed call, the log says why
                traceback.print_exc()
                self.reply({"Message": str(e)}, 500)

        def getjsonresult(self, p):
            kind = p.get("progrestype", "")
            machine_id = p.get("machine_id", "")
            extra = p.get("extraquery", "")
            if kind == "MESSAGES":
                self.reply(store.messages(machine_id))
            elif kind == "QUERY":
                firm, period = store.firm_period(machine_id)
                self.reply(store.run_query(extra, firm, period))
            elif kind == "POSTBOXSERVICE":
                self.reply(store.postbox(extra))
            elif kind:
                self.reply(store.table_page(kind, extra, p.get("date", ""), machine_id))
            else:
                self.reply({"Message": "progrestype missing"}, 400)

        def download(self, name):
            m = re.match(r"^barpos_(\d{3})_(\d{2})\.zip$", name, re.I)
            path = os.path.join(store.dir, "mobile_%s_%s.db" % (m.group(1), m.group(2))) if m else None
            if not m or not store.build_mobile_db(m.group(1), m.group(2), path):
                self.reply({"Message": "not found"}, 404)
                return
            if zip_body:
                zpath = path + ".zip"
                with zipfile.ZipFile(zpath, "w", zipfile.ZIP_DEFLATED) as z:
                    z.write(path, "Barpos.Mobile.db")
                path = zpath
            with open(path, "rb") as f:
                data = f.read()
            self.send_response(200)
            self.send_header("Content-Type", "application/octet-stream")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_POST(self):
            path = urlsplit(self.path).path.lower().rstrip("/")
            try:
                if path == "/stub/exec":
                    n = int(self.headers.get("Content-Length") or 0)
                    script = self.rfile.read(n).decode("utf-8")
                    with store.lock:
                        self.reply(store.exec_script(script))
                    return
                doc = self.body_json()
                with store.lock:
                    if path == "/api/send/createorder":
                        self.reply(store.create_order(doc))
                    elif path == "/api/createcustomer/create":
                        self.reply(store.create_customer(doc))
                    else:
                        self.reply({"Message": "not found"}, 404)
            except Exception as e:
                traceback.print_exc()
                if path == "/api/send/createorder":
                    self.reply({"Data": -1})  # stored nowhere: the upload loop marks the row as failed
                else:
                    self.reply({"Message": str(e)}, 500)

    return Handler


def main():
    ap = argparse.ArgumentParser(description="Stand-in of the head-office server (test helper).")
    ap.add_argument("--port", type=int, default=8099)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--data", help="state directory (default: a fresh temporary directory, removed on exit)")
    ap.add_argument("--seed", default=os.path.join(HERE, "seed.sql"))
    ap.add_argument("--no-autoprovision", action="store_true",
                    help="do not queue FULLTABLES for a machine_id seen for the first time")
    ap.add_argument("--zip", action="store_true",
                    help="serve Barpos_*.zip as a zip archive holding Barpos.Mobile.db (default: the SQLite file itself)")
    args = ap.parse_args()

    temp = None
    data_dir = args.data
    if not data_dir:
        temp = data_dir = tempfile.mkdtemp(prefix="headoffice-stub-")
    os.makedirs(data_dir, exist_ok=True)

    store = Store(data_dir, args.seed, not args.no_autoprovision)
    httpd = ThreadingHTTPServer((args.host, args.port), make_handler(store, args.zip))
    httpd.daemon_threads = True

    def stop(*_):
        threading.Thread(target=httpd.shutdown, daemon=True).start()

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print("listening on %d" % httpd.server_address[1], flush=True)
    try:
        httpd.serve_forever()
    finally:
        httpd.server_close()
        if temp:
            shutil.rmtree(temp, ignore_errors=True)


if __name__ == "__main__":
    main()
