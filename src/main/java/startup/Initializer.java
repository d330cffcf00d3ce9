package startup;

import app.coroutine.CoroutineScopeImpl;
import app.coroutine.ServiceLoaderHolder;

import contexts.ScopeContext;

/**
 * Инициализатор ленивых значений по номеру {@code id}; 9 — состояние MainActivity:
 * область на контексте главного потока из {@link ServiceLoaderHolder#services}.
 */
public final class Initializer implements functions.Initializer {

    public final int id;

    public Initializer(int id) {
        this.id = id;
    }

    @Override
    public Object invoke() {
        return new CoroutineScopeImpl((ScopeContext) ServiceLoaderHolder.services.get(0));
    }

}
