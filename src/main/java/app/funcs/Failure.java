/*
 * Wraps a throwable as a value; Result treats a value of this type as a failed outcome and
 * anything else as success.
 */
package app.funcs;

import java.io.Serializable;
import java.util.Objects;

/**
 * Класс {@link Failure}:
 * <br>
 * Представляет исключение, переданное в {@code exception}.
 */
public final class Failure implements Serializable {

    /** Исключение, переданное в {@code Failure} */
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public boolean equals(Object other) {
        // Two failures are equal when their exceptions are equal by Objects.equals, so two holding
        // null also count as equal.
        if (other instanceof Failure) {
            Failure failure = (Failure) other;
            return Objects.equals(exception, failure.exception);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return exception.hashCode();
    }

    @Override
    public String toString() {
        return "Failure(" + exception + ")";
    }

}
