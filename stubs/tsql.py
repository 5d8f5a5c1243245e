"""Stand-in of the head-office server (test helper, not part of the app).

T-SQL -> SQLite rewriting for the stand-in's QUERY endpoint.

The app sends SQL Server statements written against the ERP database
(``<db>.dbo.LG_FFF_DD_STLINE WITH (NOLOCK)``, ``TOP 13``, ``ISNULL``,
``CONVERT(datetime, '31/12/2024', 103)`` ...).  The stand-in keeps its data in
SQLite, so only the forms the app's SQL uses are rewritten here; everything
else is passed through unchanged.
"""

import re
from datetime import datetime

_LIT = "\x00%d\x00"
_LIT_RE = re.compile(r"\x00(\d+)\x00")


def _protect(sql):
    """Replace string literals by placeholders; returns (code, literals)."""
    out, lits, i, n = [], [], 0, len(sql)
    while i < n:
        ch = sql[i]
        if ch == "'":
            j = i + 1
            buf = []
            while j < n:
                if sql[j] == "'":
                    if j + 1 < n and sql[j + 1] == "'":
                        buf.append("'")
                        j += 2
                        continue
                    break
                buf.append(sql[j])
                j += 1
            # drop a T-SQL unicode prefix N'...'
            if out and out[-1] in ("N", "n") and (len(out) < 2 or not (out[-2].isalnum() or out[-2] == "_")):
                out.pop()
            lits.append("".join(buf))
            out.append(_LIT % (len(lits) - 1))
            i = j + 1
        else:
            out.append(ch)
            i += 1
    return "".join(out), lits


def _restore(code, lits):
    return _LIT_RE.sub(lambda m: "'" + lits[int(m.group(1))].replace("'", "''") + "'", code)


def _split_args(s):
    """Split a function argument list on top-level commas."""
    args, depth, cur = [], 0, []
    for ch in s:
        if ch == "(":
            depth += 1
        elif ch == ")":
            depth -= 1
        if ch == "," and depth == 0:
            args.append("".join(cur).strip())
            cur = []
        else:
            cur.append(ch)
    args.append("".join(cur).strip())
    return args


def _find_close(code, open_idx):
    depth = 0
    for k in range(open_idx, len(code)):
        if code[k] == "(":
            depth += 1
        elif code[k] == ")":
            depth -= 1
            if depth == 0:
                return k
    return -1


def _rewrite_calls(code, name, fn):
    """Rewrite every call name(...) with fn(args) -> replacement text (innermost first)."""
    pat = re.compile(r"(?<![\w.])" + name + r"\s*\(", re.I)
    # last call first: calls nested in an earlier one are done before it, and the
    # start of every earlier call stays where it was
    for start, end in reversed([(m.start(), m.end()) for m in pat.finditer(code)]):
        open_idx = end - 1
        close = _find_close(code, open_idx)
        if close < 0:
            continue
        rep = fn(_split_args(code[open_idx + 1:close]))
        code = code[:start] + rep + code[close + 1:]
    return code


_STYLE_OUT = {
    "101": "%m/%d/%Y", "103": "%d/%m/%Y", "104": "%d.%m.%Y", "105": "%d-%m-%Y",
    "108": "%H:%M:%S", "112": "%Y%m%d", "120": "%Y-%m-%d %H:%M:%S", "121": "%Y-%m-%d %H:%M:%S",
    "23": "%Y-%m-%d", "102": "%Y.%m.%d",
}
_STYLE_IN = {
    "101": ["%m/%d/%Y"], "103": ["%d/%m/%Y"], "104": ["%d.%m.%Y"], "105": ["%d-%m-%Y"],
    "112": ["%Y%m%d"], "102": ["%Y.%m.%d"],
}
_GENERIC_IN = ["%Y-%m-%d %H:%M:%S", "%Y-%m-%d %H:%M:%S.%f", "%Y-%m-%dT%H:%M:%S", "%Y-%m-%d",
               "%Y%m%d", "%m/%d/%Y %H:%M:%S", "%m/%d/%Y", "%d.%m.%Y %H:%M:%S", "%d.%m.%Y"]


def parse_date_text(text, style=None):
    text = text.strip()
    fmts = []
    if style and style in _STYLE_IN:
        fmts += [f + " %H:%M:%S" for f in _STYLE_IN[style]] + _STYLE_IN[style]
    fmts += _GENERIC_IN
    for f in fmts:
        try:
            return datetime.strptime(text, f)
        except ValueError:
            pass
    return None


def _sqlite_type(t):
    t = t.strip().lower()
    base = re.sub(r"\(.*", "", t).strip()
    if base in ("datetime", "date", "smalldatetime", "datetime2"):
        return "DATETIME"
    if base in ("varchar", "nvarchar", "char", "nchar", "text", "ntext"):
        return "TEXT"
    if base in ("int", "integer", "bigint", "smallint", "tinyint", "bit"):
        return "INTEGER"
    return "REAL"  # float, real, money, decimal, numeric


def _convert(lits):
    def fn(args):
        if len(args) < 2:
            return "(" + ", ".join(args) + ")"
        typ, expr = args[0], args[1]
        style = args[2].strip() if len(args) > 2 else None
        kind = _sqlite_type(typ)
        if kind == "DATETIME":
            m = _LIT_RE.fullmatch(expr.strip())
            if m:
                d = parse_date_text(lits[int(m.group(1))], style)
                if d is not None:
                    lits.append(d.strftime("%Y-%m-%d %H:%M:%S"))
                    return _LIT % (len(lits) - 1)
            return "datetime(%s)" % expr
        if kind == "TEXT":
            if style and style in _STYLE_OUT:
                lits.append(_STYLE_OUT[style])
                return "strftime(%s, %s)" % (_LIT % (len(lits) - 1), expr)
            return "CAST(%s AS TEXT)" % expr
        return "CAST(%s AS %s)" % (expr, kind)
    return fn


def _cast(args):
    inner = args[0]
    m = re.match(r"(?is)(.*)\s+AS\s+([\w]+(?:\s*\([^)]*\))?)\s*$", inner)
    if not m:
        return "CAST(" + inner + ")"
    expr, typ = m.group(1), m.group(2)
    kind = _sqlite_type(typ)
    if kind == "DATETIME":
        return "datetime(%s)" % expr
    return "CAST(%s AS %s)" % (expr, kind)


_UNITS = {"day": "days", "dd": "days", "d": "days", "month": "months", "mm": "months", "m": "months",
          "year": "years", "yy": "years", "yyyy": "years", "hour": "hours", "hh": "hours",
          "minute": "minutes", "mi": "minutes", "n": "minutes", "second": "seconds", "ss": "seconds", "s": "seconds"}


def _dateadd(lits):
    def fn(args):
        if len(args) != 3:
            return "DATEADD(" + ", ".join(args) + ")"
        unit = _UNITS.get(args[0].strip().lower(), "days")
        lits.append(" " + unit)
        return "datetime(%s, (%s) || %s)" % (args[2], args[1], _LIT % (len(lits) - 1))
    return fn


def _datediff(args):
    if len(args) != 3:
        return "DATEDIFF(" + ", ".join(args) + ")"
    unit = _UNITS.get(args[0].strip().lower(), "days")
    factor = {"days": "1", "hours": "24", "minutes": "1440", "seconds": "86400"}.get(unit)
    if factor:
        return "CAST((julianday(%s) - julianday(%s)) * %s AS INTEGER)" % (args[2], args[1], factor)
    if unit == "months":
        return ("((CAST(strftime('%%Y', %s) AS INTEGER) - CAST(strftime('%%Y', %s) AS INTEGER)) * 12 + "
                "CAST(strftime('%%m', %s) AS INTEGER) - CAST(strftime('%%m', %s) AS INTEGER))") % (args[2], args[1], args[2], args[1])
    return "(CAST(strftime('%%Y', %s) AS INTEGER) - CAST(strftime('%%Y', %s) AS INTEGER))" % (args[2], args[1])


def _apply_top(code):
    """SELECT [DISTINCT] TOP n / TOP(n) -> ... LIMIT n, at the end of that SELECT."""
    pat = re.compile(r"\bSELECT(\s+DISTINCT)?\s+TOP\s*(?:\(\s*(\d+)\s*\)|(\d+))(\s+PERCENT)?\s*", re.I)
    guard = 0
    while True:
        guard += 1
        m = pat.search(code)
        if not m or guard > 50:
            return code
        n = m.group(2) or m.group(3)
        head = "SELECT" + (m.group(1) or "") + " "
        # the SELECT ends at the ')' closing the parenthesis it opens in, or at the end
        depth, end = 0, len(code)
        for k in range(m.end(), len(code)):
            if code[k] == "(":
                depth += 1
            elif code[k] == ")":
                if depth == 0:
                    end = k
                    break
                depth -= 1
        body = code[m.end():end].rstrip()
        semi = body.endswith(";")
        if semi:
            body = body[:-1].rstrip()
        code = code[:m.start()] + head + body + " LIMIT " + n + (";" if semi else "") + code[end:]


def rewrite(sql, firm, period):
    """Rewrite one T-SQL statement for SQLite. firm: '001', period: '01'."""
    code, lits = _protect(sql)
    # <db>.dbo.TABLE / <db>..TABLE: POSDB stays a schema of its own, the ERP database is main
    code = re.sub(r"(?<![\w.])([A-Za-z_][\w]*)\s*\.\s*(?:dbo)?\s*\.\s*(?=[A-Za-z_\[])",
                  lambda m: "POSDB." if m.group(1).upper() == "POSDB" else
                  (m.group(0) if m.group(1).upper() in ("MAIN", "TEMP") else ""),
                  code, flags=re.I) if re.search(r"\.\s*dbo\s*\.|\.\.", code, re.I) else code
    code = re.sub(r"\bWITH\s*\(\s*NOLOCK\s*\)", " ", code, flags=re.I)
    code = re.sub(r"\(\s*NOLOCK\s*\)", " ", code, flags=re.I)
    # firm / period placeholders of the ERP table names
    code = re.sub(r"\b(L[GV])_FFF_DD_", lambda m: "%s_%s_%s_" % (m.group(1).upper(), firm, period), code, flags=re.I)
    code = re.sub(r"\b(L[GV])_FFF_", lambda m: "%s_%s_" % (m.group(1).upper(), firm), code, flags=re.I)
    code = re.sub(r"\b(L[GV])_(\d{3})_DD_", lambda m: "%s_%s_%s_" % (m.group(1).upper(), m.group(2), period), code, flags=re.I)
    code = re.sub(r"(?<![\w.])ISNULL\s*\(", "IFNULL(", code, flags=re.I)
    code = re.sub(r"(?<![\w.])GETDATE\s*\(\s*\)", "datetime('now','localtime')", code, flags=re.I)
    code = re.sub(r"(?<![\w.])LEN\s*\(", "LENGTH(", code, flags=re.I)
    code = re.sub(r"(?<![\w.])SUBSTRING\s*\(", "SUBSTR(", code, flags=re.I)
    code = _rewrite_calls(code, "CHARINDEX", lambda a: "INSTR(%s, %s)" % (a[1], a[0]) if len(a) >= 2 else "INSTR(" + ", ".join(a) + ")")
    code = _rewrite_calls(code, "YEAR", lambda a: "CAST(strftime('%%Y', %s) AS INTEGER)" % a[0])
    code = _rewrite_calls(code, "MONTH", lambda a: "CAST(strftime('%%m', %s) AS INTEGER)" % a[0])
    code = _rewrite_calls(code, "DAY", lambda a: "CAST(strftime('%%d', %s) AS INTEGER)" % a[0])
    code = _rewrite_calls(code, "DATEADD", _dateadd(lits))
    code = _rewrite_calls(code, "DATEDIFF", _datediff)
    code = _rewrite_calls(code, "CONVERT", _convert(lits))
    code = _rewrite_calls(code, "CAST", _cast)
    # string concatenation with + next to a literal
    code = re.sub(r"(\x00\d+\x00)\s*\+(?!=)", r"\1 ||", code)
    code = re.sub(r"\+\s*(\x00\d+\x00)", r"|| \1", code)
    code = _apply_top(code)
    code = code.strip()
    while code.endswith(";"):
        code = code[:-1].rstrip()
    return _restore(code, lits)
