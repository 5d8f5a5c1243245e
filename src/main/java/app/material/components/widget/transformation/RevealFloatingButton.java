/*
 * Gives the b_2 type a name in this package, adding no members.
 */
package app.material.components.widget.transformation;

public class RevealFloatingButton extends c.c.a.b.f.b_2 {}
