package app.funcs;

import java.io.Serializable;
import java.util.Objects;

/**
 * Класс {@link Pair}:
 * <br>
 * Представляет пару из элементов {@code first} и {@code second}.
 */
public final class Pair implements Serializable {

    /** Первый элемент */
    public final Object first;
    /** Второй элемент */
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Both elements are compared with Objects.equals, not by identity.
        return obj instanceof Pair
                && Objects.equals(this.first, ((Pair) obj).first)
                && Objects.equals(this.second, ((Pair) obj).second);
    }

    @Override
    public int hashCode() {
        int result;
        // A null element contributes 0, so (null, null) hashes to 0. Otherwise the result is first
        // * 31 + second.
        result = first != null ? first.hashCode() : 0;
        result = result * 31 + (second != null ? second.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Null elements print as "null", e.g. "(null, 2)".
        return "("
                + first
                + ", "
                + second
                + ")";
    }

}
