/*
 * A consumer thread that drains the shared JobQueue and writes each job's bytes to the stream of
 * the shared PrinterConnection. Construction empties any jobs already queued. run first sends a
 * one-byte zero keepalive and pauses, then loops: it blocks in take, and if more than 59 seconds
 * have passed since the last keepalive, it sends another and pauses 600 ms before writing the job.
 * Interruption ends the loop and discards pending jobs; any other exception ends the worker with a
 * log entry.
 */
package app.printer.service.worker;

import android.util.Log;

import app.printer.command.queue.JobQueue;
import app.printer.command.queue.PrintData;
import app.printer.connection.PrinterConnection;

import java.io.IOException;
import java.io.OutputStream;

public class PrintWorker implements Runnable
{
    public OutputStream output;
    public JobQueue queue;

    public PrintWorker()
    {
        this.queue = JobQueue.getInstance();

        // The clear holds the queue's monitor, so it cannot interleave with a put running on
        // another thread.
        synchronized(queue)
        {
            queue.items.removeAllElements();
        }
    }

    @Override
    public void run()
    {
        final int keepalive = 59000;
        int keepDelay = keepalive;

        int sleepDelay = 600;
        // single zero byte sent as keepalive
        byte[] toneCommand = new byte[1];

        // lastWrite is set only here and after a keepalive, never after sendBytes, so the interval
        // counts from the last keepalive rather than from the last job.
        long lastWrite = System.currentTimeMillis();

        try
        {
            if(PrinterConnection.instance == null)
            {
                PrinterConnection.instance = new PrinterConnection();
            }

            output = PrinterConnection.instance.stream;

            output.write(toneCommand);
            output.flush();
            Thread.sleep(sleepDelay);

            // This check only runs between jobs; an interrupt during take or sleep arrives as
            // InterruptedException instead.
            while (!Thread.currentThread().isInterrupted())
            {
                // get next print job...
                PrintData data = queue.take();
                byte[] bytes = data.data;

                long current = System.currentTimeMillis();

                // Example: a job taken 60000 ms after lastWrite gives 60000 > 59000, so a
                // keepalive goes out and the job waits another 600 ms; at 59000 ms exactly, none
                // is sent.
                if(current - lastWrite > keepDelay)
                {
                    output.write(toneCommand);
                    output.flush();
                    lastWrite = System.currentTimeMillis();
                    Thread.sleep(sleepDelay);
                }

                sendBytes(bytes);
            }
        }
        catch(InterruptedException e)
        {
            // take throws on interrupt, and pending jobs are then dropped. Any other exception,
            // including a null stream, ends the worker and is logged.
            synchronized(queue)
            {
                queue.items.removeAllElements();
            }
        }
        catch(Exception e)
        {
            Log.e("PrintWorker", "print job failed, worker stopped", e);
        }
    }

    public final void sendBytes(byte[] raw) throws IOException
    {
        output.write(raw);
        output.flush();
    }
}
