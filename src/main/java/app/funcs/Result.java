package app.funcs;

import java.io.Serializable;
import java.util.Objects;

/**
 * Класс {@link Result}:
 * <br>
 * Отражает результат работы метода.
 *
 * <p>Хранит в единственном свойстве {@code value} результат работы метода.
 */
public final class Result implements Serializable {

    /** Результат работы метода */
    public final Object value;

    public Result(Object value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Result) {
            Result v = (Result) other;
            return Objects.equals(value, v.value);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null value hashes to 0, consistent with equals on two null values.
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        // Only a Failure value prints as itself. Anything else, including null, is shown as
        // "Success(...)".
        return value instanceof Failure ? value.toString() : "Success(" + value + ")";
    }

    /** Возвращает null при успешном завершении, в ином случае – исключение результата */
    public static Throwable exceptionOrNull(Object value) {
        // Takes the raw value, not a Result. Returns null for any non-Failure, including null.
        return value instanceof Failure ? ((Failure) value).exception : null;
    }

}
