/*
 * Holds a static shared instance whose stream PrintWorker writes to.
 */
package app.printer.connection;

import java.io.OutputStream;

public class PrinterConnection
{
    public static PrinterConnection instance;

    public OutputStream stream;
}
