/*
 * Enumerates the data object kinds, each one a do-prefixed constant.
 */
package com.lanterex.commerce.EntiretyObjects;

public enum DataObjectType {
	doMaterialSlip,
	doSalesOrderSlip,
	doPurchOrderSlip,
	doPurchDispatch,
	doSalesDispatch,
	doPurchInvoice,
	doSalesInvoice,
	doCQPnRoll,
	doSafeDepositTrans,
	doARAPVoucher, 
	doDemand
}
