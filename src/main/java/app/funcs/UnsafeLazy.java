package app.funcs;

import java.io.Serializable;

import functions.Initializer;

/**
 * Класс {@link UnsafeLazy}:
 * <br>
 * Реализация {@link Lazy} без синхронизации: значение вычисляется при первом обращении,
 * одновременный вызов из разных потоков не защищён.
 */
public final class UnsafeLazy implements Lazy, Serializable {

    /**
     * There is no constructor. lazyValue must be set to UninitializedValue.INSTANCE before the
     * first getValue, otherwise null is returned without calling the initializer.
     */
    public Initializer initializer;
    public Object lazyValue;

    @Override
    public Object getValue() {
        // Concurrent callers may each run the initializer.
        if (lazyValue == UninitializedValue.INSTANCE) {
            lazyValue = initializer.invoke();
            initializer = null;
        }
        return lazyValue;
    }

    @Override
    public String toString() {
        return lazyValue != UninitializedValue.INSTANCE ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }

}
