package app.erp.records;

/**
 * Kinds of print task that Session.createPrintTask hands to TransactionPoster.
 */
public enum PrintJob
{
	doMaterialSlip, doSalesOrderSlip, doPurchOrderSlip, doPurchDispatch, doSalesDispatch, doPurchInvoice, doSalesInvoice, doCQPnRoll, doSafeDepositTrans, doARAPVoucher, doCensus, doBarcode, doRequest;
}
