package app.diag;

import java.util.concurrent.ThreadFactory;

/** Фоновый поток диагностики: демон, чтобы не держать процесс. */
public final class DiagnosticsThreadFactory implements ThreadFactory {

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "zc-diag");
        thread.setDaemon(true);
        return thread;
    }

}
