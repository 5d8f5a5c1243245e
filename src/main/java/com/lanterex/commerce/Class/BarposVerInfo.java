/*
 * Holds a three-part version number and turns it into text of padded parts joined by dots.
 */
package com.lanterex.commerce.Class;

import com.lanterex.commerce.Helper;

public class BarposVerInfo {
	public Integer major;
	public Integer minor;
	public Integer release;

	@Override
	public String toString() {
		// Each part goes through Helper.padLeft with width 2 and fill character '0' before the
		// parts are joined with dots.
		return Helper.padLeft(String.valueOf(major),2, '0') + "." + 
				Helper.padLeft(String.valueOf(minor),2, '0') + "." +
				Helper.padLeft(String.valueOf(release),2, '0'); 
	}
	
	
}
