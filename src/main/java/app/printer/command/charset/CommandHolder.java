/*
 * Holds one shared static instance, created by CharsetCommandBuilder's constructor.
 */
package app.printer.command.charset;

public class CommandHolder
{
    public static CommandHolder instance;
}
