/*
 * Carries the raw bytes of one print job through the JobQueue.
 */
package app.printer.command.queue;

public class PrintData
{
    public byte[] data;

    public PrintData(byte []data, boolean move)
    {
        this.data = data;
    }
}
