/*
 * Holds the figures of one document line as public fields, set once by the constructor with no
 * checks or derived values.
 */
package com.lanterex.commerce.Class;

public class LineViewInfo {
    public int logicalref;
	public int stockref;
	public int uomref;
	public short linetype;
	public short calctype;
	public short globtrans;
	public double discper;
	public double amount;
	public double price;
	public double total;
	public double vat;
	public int lineNum;
	public int ordficheref;
	public int ordtransref;

	/**
	 * Each argument goes straight into the field of the same name, so total is stored as given and
	 * is not computed from amount, price or discper.
	 */
	public LineViewInfo(
			int logicalref,
			int stockref,int uomref,short linetype,short calctype,short globtrans,
			double discper,double amount,double price,double total,double vat,
			int lineNum,
			int ordficheref,int ordtransref
	){
		this.logicalref=logicalref;

		this.stockref=stockref;
		this.uomref=uomref;
		this.linetype=linetype;
		this.calctype=calctype;
		this.globtrans=globtrans;

		this.discper=discper;
		this.amount=amount;
		this.price=price;
		this.total=total;
		this.vat=vat;

		this.lineNum=lineNum;
		this.ordficheref=ordficheref;
		this.ordtransref=ordtransref;
	}
}
