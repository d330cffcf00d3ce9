package platform;

import contexts.ScopeContext;
import coroutines.Service;

/** Единственный сервис платформы: контекст главного потока Android. */
public final class PlatformService implements Service, ScopeContext {

    @Override
    public String toString() {
        return "Main";
    }

}
