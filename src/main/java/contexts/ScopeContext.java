package contexts;

/** Контекст, в котором выполняется работа области {@link coroutines.Scope}. */
public interface ScopeContext {
}
