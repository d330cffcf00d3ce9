package app.coroutine;

import contexts.ScopeContext;
import coroutines.Scope;

/**
 * Класс {@link CoroutineScopeImpl}:
 * <br>
 * Хранит контекст {@code context}.
 *
 * <p>Реализует интерфейс {@link Scope}.
 */
public final class CoroutineScopeImpl implements Scope {

    /**
     * Set once at construction; getContext always returns this same reference.
     */
    public final ScopeContext context;

    public CoroutineScopeImpl(ScopeContext context) {
        this.context = context;
    }

    @Override
    public ScopeContext getContext() {
        return context;
    }

    @Override
    public String toString() {
        return "CoroutineScope(coroutineContext=" + context + ")";
    }

}
