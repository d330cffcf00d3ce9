package app.diag;

import android.content.Context;

/**
 * Класс {@link CrashHandler}:
 * <br>
 * Пишет в журнал стек аварийного завершения, а затем передаёт исключение переданному
 * при создании обработчику (если он есть).
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    public final Context context;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
        this.context = context;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        //noinspection ErrorNotRethrown
        try {
            // Any error while logging is swallowed so that the handler given at creation still
            // receives the exception.
            DiagLog.formatCrash(context, thread, e);
        } catch (Throwable ignored) {
        }
        // With no handler given, the crash is only logged and goes no further.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, e);
        }
    }

}
