/*
 * Gives the a_2 type a name in this package, adding no members.
 */
package app.material.components.widget.transformation;

public class RevealFrameLayout extends c.c.a.b.f.e.a_2 {}
