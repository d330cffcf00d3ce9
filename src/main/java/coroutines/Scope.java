package coroutines;

import contexts.ScopeContext;

/** Область выполнения со своим контекстом. */
public interface Scope {

    ScopeContext getContext();

}
