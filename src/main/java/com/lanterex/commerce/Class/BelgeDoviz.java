/*
 * Groups a currency code with two rate and net-amount pairs; Reset sets all five fields to zero.
 */
package com.lanterex.commerce.Class;

public class BelgeDoviz {

	public short trCurr;
	public double trRate;	
	public double trNet;
	public double reportRate;
	public double reportNet;
	
	public void Reset() {
		trCurr = 0;
		trRate = 0;
	    trNet = 0;
		reportRate = 0;
		reportNet = 0;
	}
}
