/*
 * Wraps a non-null Class and gives it text, equality and hashing. A null class makes d_2.e throw
 * an IllegalArgumentException naming jClass.
 */
package d.g.b;

public final class c_2 implements d.h.b_2<Object>, b_2 {
    public final Class<?> a;

    public c_2(Class<?> jClass) {
        if (jClass == null) {
            d_2.e("jClass");
            throw null;
        }
        this.a = jClass;
    }

    @Override
    public String toString() {
        return a.toString() + " (Kotlin reflection is not available)";
    }

    @Override
    public Class<?> a() {
        return a;
    }

    @Override
    public boolean equals(Object other) {
        // equals and hashCode both rest on the c.c.a.a.e.g.b_2.d result, which keeps them
        // consistent.
        return other instanceof c_2 && d_2.a(c.c.a.a.e.g.b_2.d(this), c.c.a.a.e.g.b_2.d((d.h.b_2<?>) other));
    }

    @Override
    public int hashCode() {
        return c.c.a.a.e.g.b_2.d(this).hashCode();
    }
}
