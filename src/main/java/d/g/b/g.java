/*
 * Gives g equality, hashing and text built from its c(), b() and d() results and its d_4 field. An
 * a() result, computed once and cached in c_4, is used when comparing with other d.h.d_2 objects
 * and when printing.
 */
package d.g.b;

public abstract class g extends a_2 implements d.h.d_2 {

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof g) {
            g other = (g) obj;

            return c().equals(other.c())
                    && b().equals(other.b())
                    && d().equals(other.d())
                    && d_2.a(d_4, other.d_4);
        } else if (obj instanceof d.h.d_2) {
            // The first call stores the a() result in c_4, and toString reuses the same cached
            // value.
            d.h.a_2 reflected = this.c_4;
            if (reflected == null) {
                reflected = a();
                this.c_4 = reflected;
            }

            return obj.equals(reflected);
        }

        return false;
    }

    @Override
    public String toString() {
        d.h.a_2 reflected = this.c_4;
        if (reflected == null) {
            reflected = a();
            this.c_4 = reflected;
        }

        if (reflected != this) {
            return reflected.toString();
        }

        return "property " + b() + " (Kotlin reflection is not available)";
    }

    @Override
    public int hashCode() {
        // The hash leaves out d_4. Two equal g objects still share c(), b() and d(), so their
        // hashes match.
        int result = c().hashCode();
        result = 31 * result + b().hashCode();
        result = 31 * result + d().hashCode();
        return result;
    }

}
