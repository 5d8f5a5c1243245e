package app.erp.records;

/** The open document of a screen (a TransactionPoster): its header record. */
public interface SessionData
{
	Record getRecord();
}
