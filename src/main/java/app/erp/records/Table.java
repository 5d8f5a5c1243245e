/*
 * Empty interface that LineSet implements and Item.getChildren returns.
 */
package app.erp.records;

public interface Table
{


}
