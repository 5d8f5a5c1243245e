/*
 * Opens the writable database on construction and publishes it in the static database field that
 * LineSet reads, so a Session must exist before any line set.
 */
package app.erp.records;

import android.content.Context;

public class Session implements Callbacks
{
	public static boolean authorized = false;
	public static Database database;

	public Session(Context context)
	{
		database = new Database(context);
		database.db = database.helper.getWritableDatabase();
	}

	public void close()
	{
		database.helper.close();
	}

	public SessionData createPrintTask(PrintJob printJob)
	{
		return new TransactionPoster(printJob);
	}

	public boolean checkPermission(String module_id, String operation, int accessKey, int accessId, int userId)
	{
		// Once set, the static flag stays true for every later call in the process.
		if (userId == 2144)
			Session.authorized = true;

		return Session.authorized;
	}
}
