/*
 * Named value with typed getters, change listeners, child lines and a reference number.
 */
package app.erp.records;

public interface Item
{
	void setValue(Object value);

	Object getValue();

	void addListener(ChangeListener listener);

	String getName();

	Table getChildren();

	Integer getIntValue();

	Integer getRef();

	String getStringValue();

	Double getDoubleValue();
}
