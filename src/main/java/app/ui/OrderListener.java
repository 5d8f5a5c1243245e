/*
 * Callback with a single method that receives a value of any type.
 */
package app.ui;

public interface OrderListener {
   void accept(Object value);
}
