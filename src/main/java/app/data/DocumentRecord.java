/*
 * Mutable holder for one document row: its two integer references, type, number, amount, date,
 * description, reference and active flag, all set by the constructor.
 */
package app.data;

import java.util.Date;

public class DocumentRecord {
	public Integer logicalRef;
	public Integer trCode;
	public String docType;
	public String docNumber;
	public double amount;
	public Date date;
	public String description;
	public String reference;
	public boolean active;

	/**
	 * The arguments take active before reference, which is the reverse of the field order.
	 */
	public DocumentRecord(Integer logicalRef, Integer trCode, String docType, String docNumber, double amount,
			Date date, String description, boolean active, String reference) {
		this.logicalRef = logicalRef;
		this.trCode = trCode;
		this.docType = docType;
		this.docNumber = docNumber;
		this.amount = amount;
		this.date = date;
		this.description = description;
		this.reference = reference;
		this.active = active;
	}
}
