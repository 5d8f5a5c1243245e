/*
 * A blocking first-in, first-out queue of PrintData jobs, shared through a static instance that is
 * created on first use. Producers call put, which appends a job and wakes waiters. A consumer
 * calls take, which blocks while the queue is empty and then removes the oldest job.
 */
package app.printer.command.queue;

import java.util.Vector;

public class JobQueue
{
    public static JobQueue instance;

    /**
     * Other code, such as PrintWorker, clears this directly while synchronized on the queue, which
     * is the same monitor put and take hold.
     */
    public Vector items;

    public static JobQueue getInstance()
    {
        if(instance == null)
        {
            instance = new JobQueue();
        }

        return instance;
    }

    public JobQueue()
    {
        items = new Vector();
    }

    /** Adds a job at the end and wakes a waiting take. */
    public synchronized void put(PrintData item)
    {
        items.addElement(item);
        notifyAll();
    }

    public synchronized PrintData take()
        throws InterruptedException
    {
        // A loop rather than an if, because after notifyAll several waiters may wake and the queue
        // can be empty again by the time this one gets the lock.
        while (items.isEmpty())
        {
            wait();
        }
        PrintData item = (PrintData) items.firstElement();
        items.removeElementAt(0);
        return item;
    }
}
