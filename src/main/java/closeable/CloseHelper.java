package closeable;

import java.io.Closeable;
import java.io.IOException;

/** Закрытие ресурсов после ошибки. */
public abstract class CloseHelper {

    /**
     * Закрывает {@code closeable}. Если закрытие идёт после ошибки {@code cause}, сбой закрытия
     * добавляется к ней как подавленный и первая ошибка остаётся главной.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }

}
