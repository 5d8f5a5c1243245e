package app.data;

/** A test on one item: the filters and matchers that PrintHelper's filter and find methods take. */
public interface Predicate<T> {
    boolean test(T item);
}
