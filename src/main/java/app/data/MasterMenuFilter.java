/*
 * Predicate that accepts a ClientRecord whose id is one of seven fixed values; the argument must
 * be a ClientRecord with a non-null id.
 */
package app.data;

public class MasterMenuFilter implements Predicate {

  @Override
  public boolean test(Object o) {
    ClientRecord menu = (ClientRecord) o;
    return menu.id.equals(1) || menu.id.equals(8) || menu.id.equals(16) ||
           menu.id.equals(26) || menu.id.equals(19) || menu.id.equals(50) ||
           menu.id.equals(51);
  }

  public MasterMenuFilter(MenuManager menuManager) {}
}
