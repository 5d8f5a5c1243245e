/*
 * Empty marker interface that Session implements; it declares no methods.
 */
package app.erp.records;

public interface Callbacks
{
}
