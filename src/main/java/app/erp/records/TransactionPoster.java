package app.erp.records;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.common.PrintHelper;
import app.data.Predicate;
import app.data2.ColumnSpec;
import app.data2.Row;
import app.util.StringUtils;

public class TransactionPoster {
  private String tableName;
  private Record record;
  private double exchOne;
  private double exchTwo;

  public TransactionPoster(String table, Record record, double exchOne, double exchTwo) {
    this.tableName = table;
    this.record = record;
    this.exchOne = exchOne;
    this.exchTwo = exchTwo;
  }

  // Rounds an amount to two decimals.
  public double round2(double value) {
    return Math.round(value * 100.0) / 100.0;
  }

  public void updateClientTotals(SQLiteDatabase database, Integer clientRef, byte sign, Double amount, Double oldAmount, Short branch) {
  }

  public void updateStockTotals(SQLiteDatabase database, int stockRef, short invenNo, short ioType, double amount, double oldAmount, short trCode) {
  }

  public class CsRefFilter implements Predicate {
    public final int csRef;

    @Override
    public boolean test(Object o) {
      return ((Record) o).field("CSREF").getInt().equals(csRef);
    }

    public CsRefFilter(int csRef) {
      this.csRef = csRef;
    }
  }

  public class FicheLineRefFilter implements Predicate {
    public final int ficheLineRef;

    @Override
    public boolean test(Object o) {
      return ((Record) o).field("FICHELINEREF").getInt().equals(ficheLineRef);
    }

    public FicheLineRefFilter(int ficheLineRef) {
      this.ficheLineRef = ficheLineRef;
    }
  }

  public class TableQuery {
    public SQLiteDatabase database;
    public String table;
    public String where;
    public String orderBy;

    public Record[] fetch() {
      SQLiteDatabase db = database;
      String sql = StringUtils.newBuilder("SELECT * FROM ").append(table).append(" WHERE ").append(where).append(" ").append(orderBy)
          .toString();
      TableRecord[] records = null;
      Cursor cursor = db.rawQuery(sql, null);
      // When the query returns no rows, this returns null, not an empty array.
      if (cursor.moveToFirst()) {
        short index = 0;
        records = new TableRecord[cursor.getCount()];
        do {
          TableRecord row = new TableRecord();
          for (ColumnSpec column : Session.database.getColumns(table)) {
            if (column.name.equals("RECORDSTATUS")) {
              continue;
            }
            int columnIndex = cursor.getColumnIndex(column.name);
            // Column types 1 to 4 map to int, double, string and blob. Any other type is stored as
            // null.
            Object value = column.type.intValue() == 1 ? Integer.valueOf(cursor.getInt(columnIndex))
                : column.type.intValue() == 2 ? Double.valueOf(cursor.getDouble(columnIndex))
                : column.type.intValue() == 3 ? cursor.getString(columnIndex)
                : column.type.intValue() == 4 ? cursor.getBlob(columnIndex) : null;
            RecordField field = new RecordField(column.name, value, column.type);
            row.fields.add(field);
          }
          // RECORDSTATUS is never read from the cursor. Every fetched row is marked 1, which the
          // updaters treat as a record that already has a stored row.
          RecordField status = new RecordField("RECORDSTATUS", 1, 1);
          row.fields.add(status);
          records[index] = new TableRecord();
          records[index] = row;
          index++;
        } while (cursor.moveToNext());
      }
      cursor.close();
      return records;
    }

    public TableQuery(SQLiteDatabase database, String table, String where, String... orderColumns) {
      this.database = database;
      this.table = table;
      this.where = where;
      // Only the first order column is used. With no columns, no ORDER BY clause is added.
      orderBy = orderColumns.length != 0 ? StringUtils.newBuilder("ORDER BY ").append(orderColumns[0]).toString() : "";
    }
  }

  public class ClientBalanceUpdater {
    public void update(Integer clientRef, Double amount, Short branch, SQLiteDatabase database, byte sign) {
      double oldAmount;
      // Only a record with RECORDSTATUS 1 has a stored row whose amount is read back as oldAmount.
      // New records pass 0, so their whole amount is applied.
      if (record.field("RECORDSTATUS").getInt().equals(1)) {
        Row row;
        short oldBranch;
        // The checks run in this order, so a table name containing more than one of these words
        // takes the first branch that matches. A name matching none of them gets an old amount and
        // branch of 0.
        if (tableName.contains("INVOICE")) {
          row = Session.database.query(StringUtils.newBuilder("SELECT NETTOTAL, BRANCH FROM INVOICE WHERE LOGICALREF=")
              .append(record.field("LOGICALREF").getInt()).toString()).rows.get(0);
          oldAmount = row.findCell("NETTOTAL").getName();
          oldBranch = row.findCell("BRANCH").getValue().shortValue();
        } else if (tableName.contains("CSROLL")) {
          row = Session.database.query(StringUtils.newBuilder("SELECT TOTAL, BRANCH FROM CSROLL WHERE LOGICALREF=")
              .append(record.field("LOGICALREF").getInt()).toString()).rows.get(0);
          oldAmount = row.findCell("TOTAL").getName();
          oldBranch = row.findCell("BRANCH").getValue().shortValue();
        } else if (!tableName.contains("KSLINES")) {
          if (tableName.contains("CLFICHE")) {
            row = Session.database.query(StringUtils.newBuilder("SELECT CREDIT, DEBIT, BRANCH FROM CLFICHE WHERE LOGICALREF=")
                .append(record.field("LOGICALREF").getInt()).toString()).rows.get(0);
            String amountColumn;
            // A sign of 1 compares against the stored CREDIT column. Any other sign compares
            // against DEBIT.
            if (sign == 1) {
              amountColumn = "CREDIT";
            } else {
              amountColumn = "DEBIT";
            }
            oldAmount = row.findCell(amountColumn).getName();
            oldBranch = row.findCell("BRANCH").getValue().shortValue();
          } else {
            oldAmount = 0.0;
            oldBranch = 0;
          }
        } else {
          row = Session.database.query(StringUtils.newBuilder("SELECT AMOUNT, BRANCH FROM KSLINES WHERE LOGICALREF=")
              .append(record.field("LOGICALREF").getInt()).toString()).rows.get(0);
          oldAmount = row.findCell("AMOUNT").getName();
          oldBranch = row.findCell("BRANCH").getValue().shortValue();
        }
        // Branch changed: take the old amount off the old branch first.
        if (branch.shortValue() != oldBranch) {
          updateClientTotals(database, clientRef, sign, 0.0, oldAmount, oldBranch);
          oldAmount = 0.0;
        }
      } else {
        oldAmount = 0.0;
      }
      updateClientTotals(database, clientRef, sign, amount, oldAmount, branch);
    }
  }

  public class StockLineDeleter {
    public void deleteLines(SQLiteDatabase database, int trCode, byte ioType) {
      for (Record line : PrintHelper.filterAll(((LineSet) record.field("STLINE").getObject()).removed, new Predicate() {
        @Override
        public boolean test(Object o) {
          return ((Record) o).field("RECORDSTATUS").getInt().equals(1);
        }
      })) {
        // Only lines with LINETYPE 0 and GLOBTRANS 0 reverse stock totals and lose their SLTRANS
        // rows. Every stored removed line still has its STLINE row deleted below.
        if (line.field("LINETYPE").getInt().equals(0) && line.field("GLOBTRANS").getInt().equals(0)) {
          Row row = Session.database.query(StringUtils.newBuilder("SELECT UINFO1, UINFO2, AMOUNT FROM STLINE WHERE LOGICALREF=")
              .append(line.field("LOGICALREF").getInt()).toString()).rows.get(0);
          // The amount being reversed is the stored AMOUNT times the stored UINFO1/UINFO2 ratio,
          // not the in-memory values.
          double f = PrintHelper.ratio(row.findCell("UINFO1").getName(), row.findCell("UINFO2").getName());
          double departure = row.findCell("AMOUNT").getName() * f;

          updateStockTotals(database, StringUtils.getInt(line, "STOCKREF"), line.field("SOURCEINDEX").getInt().shortValue(), (short) ioType, 0.0, departure, (short) trCode);

          if (trCode == 25)
            updateStockTotals(database, StringUtils.getInt(line, "STOCKREF"), line.field("DESTINDEX").getInt().shortValue(), (short) 2, 0.0, departure, (short) trCode);

          for (Record trans : PrintHelper.filterArray(((LineSet) line.field("SLTRANS").getObject()).items, new Predicate() {
            @Override
            public boolean test(Object o) {
              Integer stTransRef = ((Record) o).field("STTRANSREF").getInt();
              return StringUtils.intEquals(line, "LOGICALREF", stTransRef);
            }
          })) {
            database.delete("SLTRANS", "LOGICALREF=?", new String[]{StringUtils.getString(trans, "LOGICALREF")});
          }
        }

        database.delete("STLINE", "LOGICALREF=?", new String[]{StringUtils.getString(line, "LOGICALREF")});
      }
    }
  }

  public class StockMovementUpdater {
    public void updateMovements(SQLiteDatabase db, int trCode, byte ioType) {
      for (Record line : PrintHelper.filterArray(((LineSet) record.field("STLINE").getObject()).items, new Predicate() {
        @Override
        public boolean test(Object o) {
          Record rec = (Record) o;
          Integer lineType = rec.field("LINETYPE").getInt();
          Integer zero = 0;
          return lineType.equals(zero) && rec.field("GLOBTRANS").getInt().equals(zero);
        }
      })) {
        // v is the line's new quantity, its AMOUNT scaled by the ratio of UINFO1 to UINFO2.
        double v = PrintHelper.ratio(line.field("UINFO1").getDouble(), line.field("UINFO2").getDouble()) * line.field("AMOUNT").getDouble();
        boolean existing = line.field("RECORDSTATUS").getInt().equals(1);
        double departure = 0.0;
        double arrival;

        if (existing) {
          Row row = Session.database.query(StringUtils.newBuilder("SELECT UINFO1, UINFO2, AMOUNT, SOURCEINDEX, DESTINDEX FROM STLINE WHERE LOGICALREF=")
              .append(line.field("LOGICALREF").getInt()).toString()).rows.get(0);
          double f = PrintHelper.ratio(row.findCell("UINFO1").getName(), row.findCell("UINFO2").getName());
          // For a stored line, arrival holds the stored quantity, so the source update below
          // applies the difference from v.
          arrival = row.findCell("AMOUNT").getName() * f;

          // When the source index changed, the stored quantity comes off the old source and
          // arrival is zeroed. The new source then receives the full v.
          if (row.findCell("SOURCEINDEX").getValue() != line.field("SOURCEINDEX").getInt()) {
            updateStockTotals(db, StringUtils.getInt(line, "STOCKREF"), row.findCell("SOURCEINDEX").getValue().shortValue(), (short) ioType, 0.0, arrival, (short) trCode);
            arrival = 0.0;
          }

          if (trCode == 25 && row.findCell("DESTINDEX").getValue() != line.field("DESTINDEX").getInt()) {
            updateStockTotals(db, StringUtils.getInt(line, "STOCKREF"), row.findCell("DESTINDEX").getValue().shortValue(), (short) 2, 0.0, v, (short) trCode);
          } else {
            departure = v;
          }
        } else {
          arrival = 0.0;
          departure = v;
        }

        updateStockTotals(db, StringUtils.getInt(line, "STOCKREF"), line.field("SOURCEINDEX").getInt().shortValue(), (short) ioType,
                v, arrival, (short) trCode);

        // Transaction code 25 also updates the destination index with io type 2.
        if (trCode == 25) {
          updateStockTotals(db, StringUtils.getInt(line, "STOCKREF"), line.field("DESTINDEX").getInt().shortValue(), (short) 2,
                  v, departure, (short) trCode);
        }
      }
    }
  }

  public class SerialTransDeleter {
    public void deleteSerialTrans(SQLiteDatabase database) {
      for (Record line : PrintHelper.filterArray(((LineSet) record.field("STLINE").getObject()).items, new Predicate() {
        @Override
        public boolean test(Object o) {
          return ((Record) o).field("RECORDSTATUS").getInt().equals(1);
        }
      })) {
        if (line.field("LINETYPE").getInt().equals(0)) {
          // Only transactions removed from a stored line, and themselves stored, are deleted here.
          for (Record trans : PrintHelper.filterAll(((LineSet) line.field("SLTRANS").getObject()).removed, new Predicate() {
            @Override
            public boolean test(Object o) {
              return ((Record) o).field("RECORDSTATUS").getInt().equals(1);
            }
          })) {
            database.delete("SLTRANS", "LOGICALREF=?", new String[]{StringUtils.getString(trans, "LOGICALREF")});

            // A failure deleting the SERILOTN row is caught and ignored, so the loop goes on with
            // the next removed transaction.
            try {
              database.execSQL("DELETE FROM SERILOTN WHERE LOGICALREF=" + trans.field("SLREF").getInt());
            } catch (Exception e) {
            }
          }
        }
      }
    }
  }

  public class GlobalTransFilter implements Predicate {
    @Override
    public boolean test(Object o) {
      Record rec = (Record) o;
      // This matches lines with LINETYPE 2 and GLOBTRANS 1.
      return (StringUtils.getInt(rec, "LINETYPE") == 2) && (StringUtils.getInt(rec, "GLOBTRANS") == 1);
    }
  }

  public class ActiveLineFilter implements Predicate {
    @Override
    public boolean test(Object o) {
      return ((Record) o).field("RECORDSTATUS").getInt().equals(1);
    }
  }

  public class ActiveRecordFilter implements Predicate {
    @Override
    public boolean test(Object o) {
      return ((Record) o).field("RECORDSTATUS").getInt().equals(1);
    }
  }

  public class CsRollFilter implements Predicate {
    public CsRollFilter(Record rec) {
      this.clientroll = rec;
    }

    public final Record clientroll;

    @Override
    public boolean test(Object o) {
      Record rec = (Record) o;
      // This matches only when CSREF equals the given roll's LOGICALREF and ROLLREF equals the
      // outer record's LOGICALREF.
      if (StringUtils.intEquals(clientroll, "LOGICALREF", rec.field("CSREF").getInt())) {
        if (StringUtils.intEquals(record, "LOGICALREF", rec.field("ROLLREF").getInt())) {
          return true;
        }
      }
      return false;
    }
  }

  public class FicheLineFilter implements Predicate {
    public FicheLineFilter(Record rec) {
      this.ficheLine = rec;
    }

    public final Record ficheLine;

    @Override
    public boolean test(Object o) {
      Record rec = (Record) o;
      // This matches only when FICHELINEREF equals the given line's LOGICALREF and FICHEREF equals
      // the outer record's LOGICALREF.
      if (StringUtils.intEquals(ficheLine, "LOGICALREF", rec.field("FICHELINEREF").getInt())) {
        if (StringUtils.intEquals(record, "LOGICALREF", rec.field("FICHEREF").getInt())) {
          return true;
        }
      }
      return false;
    }
  }

  public class TotalsCalculator {
    public final double[] miscDiscounts;
    public final double[] discounts;
    public final double[] discounted;
    public final double[] vat;
    public final double[] promotions;
    public final double[] deposit;
    public final String lineField;

    /**
     * Building this object writes the header totals into the outer record and adjusts its lines.
     * Only index 0 of each array is read.
     */
    public TotalsCalculator(double[] miscDiscounts, double[] discounts, double[] discounted, double[] vat, double[] promotions, double[] deposit, String lineField) {
      this.miscDiscounts = miscDiscounts;
      this.discounts = discounts;
      this.discounted = discounted;
      this.vat = vat;
      this.promotions = promotions;
      this.deposit = deposit;
      this.lineField = lineField;
      record.field("ADDDISCOUNTS").set(round2(miscDiscounts[0]));
      record.field("TOTALDISCOUNTS").set(round2(discounts[0] + miscDiscounts[0]));
      record.field("TOTALDISCOUNTED").set(round2(discounted[0]) + round2(miscDiscounts[0]));
      record.field("TOTALVAT").set(round2(vat[0]));
      record.field("NETTOTAL").set(round2(discounted[0]) + round2(vat[0]));
      // TOTALPROMOTIONS is stored without rounding.
      record.field("TOTALPROMOTIONS").set(promotions[0]);
      // GROSSTOTAL is NETTOTAL minus TOTALVAT plus TOTALDISCOUNTS. For example, discounted 90, VAT
      // 18 and discounts 10 give a NETTOTAL of 108 and a GROSSTOTAL of 100.
      record.field("GROSSTOTAL").set(StringUtils.getDouble(record, "NETTOTAL") - record.field("TOTALVAT").getDouble() + record.field("TOTALDISCOUNTS").getDouble());
      int trCode = StringUtils.getInt(record, "TRCODE");
      // Transaction codes 1 and 2 skip the deposit. For other codes, a deposit of either sign
      // lowers TOTALDISCOUNTED by its absolute value, so -5 and 5 both subtract 5.
      if (trCode != 1 && StringUtils.getInt(record, "TRCODE") != 2) {
        if (deposit[0] > 0.0) {
          record.field("TOTALDISCOUNTED").set(StringUtils.getDouble(record, "TOTALDISCOUNTED") - deposit[0]);
        }
        if (deposit[0] < 0.0) {
          record.field("TOTALDISCOUNTED").set(StringUtils.getDouble(record, "TOTALDISCOUNTED") + deposit[0] * -1.0);
        }
        record.field("TOTALDEPOZITO").set(deposit[0]);
      }

      // Spread VAT rounding differences over the item lines.
      double vatSum = 0.0;
      for (Record value : PrintHelper.filterArray(((LineSet) record.field(lineField).getObject()).items, new Predicate() {
        @Override
        public boolean test(Object o) {
          return ((Record) o).field("LINETYPE").getInt().equals(0);
        }
      })) {
        vatSum += value.field("VATAMNT").getDouble();
      }
      // Both sides are rounded to cents before comparing, so differences below half a cent do not
      // trigger a spread.
      if (round2(vatSum) != round2(record.field("TOTALVAT").getDouble())) {
        double difference;
        char sign;
        if (StringUtils.getDouble(record, "TOTALVAT") > vatSum) {
          difference = round2(StringUtils.getDouble(record, "TOTALVAT") - vatSum);
          sign = '+';
        } else {
          difference = round2(vatSum - record.field("TOTALVAT").getDouble());
          sign = '-';
        }
        // This runs before the line-net trim, so the trim below sees the adjusted VATAMNT values.
        new VatRounder(this, difference, sign);
      }

      // Trim line nets when the lines add up to more than the net total.
      double lineTotal = 0.0;
      for (Record value : PrintHelper.filterArray(((LineSet) record.field(lineField).getObject()).items, new Predicate() {
        @Override
        public boolean test(Object o) {
          return ((Record) o).field("LINETYPE").getInt().equals(0);
        }
      })) {
        lineTotal += value.field("VATAMNT").getDouble() + StringUtils.getDouble(value, "VATMATRAH");
      }

      // Line nets are only lowered, never raised. One cent comes off each item line in order until
      // the excess reaches zero or below.
      if (round2(lineTotal) > round2(record.field("NETTOTAL").getDouble())) {
        double excess = round2(lineTotal - record.field("NETTOTAL").getDouble());

        for (Record line : PrintHelper.filterArray(((LineSet) record.field(lineField).getObject()).items, new Predicate() {
          @Override
          public boolean test(Object o) {
            return StringUtils.getInt((Record) o, "LINETYPE") == 0;
          }
        })) {
          line.field("LINENET").set(line.field("LINENET").getDouble() - 0.01);
          excess = excess - 0.01;
          if (excess <= 0.0) {
            break;
          }
        }
      }

      // Put any discount difference on the first item line.
      double distCost = 0.0;
      for (Record value : PrintHelper.filterArray(((LineSet) record.field(lineField).getObject()).items, new Predicate() {
        @Override
        public boolean test(Object o) {
          return ((Record) o).field("LINETYPE").getInt().equals(0);
        }
      })) {
        distCost += value.field("DISTCOST").getDouble();
      }

      if (round2(distCost) != round2(record.field("TOTALDISCOUNTS").getDouble())) {
        double difference = round2(StringUtils.getDouble(record, "TOTALDISCOUNTS") - distCost);
        Record firstLine = PrintHelper.findFirstInArray(((LineSet) record.field(lineField).getObject()).items, new Predicate() {
          @Override
          public boolean test(Object o) {
            return ((Record) o).field("LINETYPE").getInt().equals(0);
          }
        });
        // The whole discount difference lands on the first item line, and DISTDISC is set to match
        // the new DISTCOST. For example, TOTALDISCOUNTS 10.00 against line sum 9.98 adds 0.02.
        firstLine.field("DISTCOST").set(difference + StringUtils.getDouble(firstLine, "DISTCOST"));
        firstLine.field("DISTDISC").set(firstLine.field("DISTCOST").getDouble());

        Record discountLine = PrintHelper.findFirstInArray(((LineSet) record.field(lineField).getObject()).items, new Predicate() {
          @Override
          public boolean test(Object o) {
            return ((Record) o).field("LINETYPE").getInt().equals(2);
          }
        });
        if (discountLine != null) {
          // The first discount line, LINETYPE 2, takes the same difference so it stays in step
          // with the item lines.
          discountLine.field("TOTAL").set(difference + StringUtils.getDouble(discountLine, "TOTAL"));
        }
      }
    }

    public class VatRounder {
      /**
       * Each item line's VATAMNT moves one cent in the direction of sign, starting from the first
       * line, until remaining reaches zero or below. For example, a difference of 0.03 with '+'
       * raises the first three lines by 0.01 each.
       */
      public VatRounder(TotalsCalculator calculator, Double remaining, char sign) {
        for (Record line : PrintHelper.filterArray(((LineSet) record.field(calculator.lineField).getObject()).items, new VatLineFilter())) {
          Item vatAmount;
          double adjusted;
          if (sign == '-') {
            vatAmount = line.field("VATAMNT");
            adjusted = line.field("VATAMNT").getDouble() - 0.01;
          } else {
            vatAmount = line.field("VATAMNT");
            adjusted = line.field("VATAMNT").getDouble() + 0.01;
          }
          vatAmount.set(adjusted);
          remaining = remaining - 0.01;
          if (remaining <= 0.0) {
            break;
          }
        }
      }

      public class VatLineFilter implements Predicate {
        @Override
        public boolean test(Object o) {
          return ((Record) o).field("LINETYPE").getInt().equals(0);
        }
      }
    }
  }

}
