/*
 * Adds a charset name, ISO-8859-1 by default, and a reference to the shared job queue to the label
 * builder; construction also creates the CommandHolder instance if none exists.
 */
package app.printer.command.charset;

import app.printer.command.label.LabelCommandBuilder;
import app.printer.command.queue.JobQueue;

public class CharsetCommandBuilder extends LabelCommandBuilder
{
    public String charset;
    public JobQueue queue;

    public CharsetCommandBuilder()
    {
        super();
        charset = "ISO-8859-1";
        queue = JobQueue.getInstance();

        if(CommandHolder.instance == null)
        {
            CommandHolder.instance = new CommandHolder();
        }
    }
}
