/*
 * Holds one transaction's identifiers, amounts and status. The fields are filled from a
 * constructor whose parameter names differ from the fields they land in.
 */
package app.data;

public class TransactionRecord {
    public int recordId;
    public int branchId;
    public int warehouseId;
    public int lineCount;
    public int status;
    public double rate;
    public double total;
    public double discount;
    public double tax;
    public boolean posted;
    public String description;
    public String reference;
    public short scale;
    public short precision;

    public TransactionRecord(int id,
                             int firmId,
                             int periodId,
                             int printStatus,
                             int ficheType,
                             int ficheNo,
                             short specode,
                             short curType,
                             double exRate,
                             String description,
                             String annotation,
                             int lineCount,
                             boolean printed,
                             int status,
                             double total,
                             double vat,
                             double tax
    )
    {
        // firmId goes to branchId, ficheNo to warehouseId, specode to scale, and curType to
        // precision.
        this.recordId = id; this.branchId = firmId; this.warehouseId = ficheNo; this.scale = specode;
        // exRate fills rate, and annotation fills reference.
        this.precision = curType; this.rate = exRate; this.description = description; this.reference = annotation;
        this.lineCount = lineCount; this.posted = printed; this.status = status; this.total = total;
        // vat is stored in discount, and printed sets posted.
        this.discount = vat; this.tax = tax;
    }
}
