/*
 * Callback that ItemImpl.setValue invokes with the changed item and a CellEvent.
 */
package app.erp.records;

import java.util.EventListener;

public interface ChangeListener extends EventListener
{
	void onChange(Object sender, CellEvent event);
}
