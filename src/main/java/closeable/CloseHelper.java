package closeable;

import java.io.Closeable;

/** Закрытие ресурсов после ошибки. */
public abstract class CloseHelper {

    /**
     * Закрывает {@code closeable} после ошибки {@code cause}: сбой закрытия добавляется к ней как
     * подавленный, и первая ошибка остаётся главной.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }

}
