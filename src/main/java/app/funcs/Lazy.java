package app.funcs;

/** Значение, вычисляемое при первом обращении к {@link #getValue}. */
public interface Lazy {

    Object getValue();

}
