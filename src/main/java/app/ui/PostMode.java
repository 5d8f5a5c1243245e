/*
 * Two posting modes, automatic and manuel, offered as an enumerated choice.
 */
package app.ui;

public enum PostMode {
   automatic,
   manuel;
}
