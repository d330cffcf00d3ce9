package app.funcs;

import java.io.Serializable;

import functions.Initializer;

/**
 * Класс {@link SynchronizedLazy}:
 * <br>
 * Гарантирует при инициализации значения защиту от ошибок при обращении из нескольких потоков.
 *
 * <p>Реализует:
 * <ul>
 *   <li>инициализацию через initializer;
 *   <li>поведение по полю {@code lazyValue} - это финальный целевой результат в виде значения
 *   или объекта;
 *   <li>защиту от одновременного доступа к переменной, используя двойную проверку {@code lazyValue}.
 * </ul>
 */
public final class SynchronizedLazy implements Lazy, Serializable {

    /**
     * Функция инициализации значения.
     * После инициализации устанавливается значение обращения null, так как необходимость в функции отпадает
     */
    public Initializer initializer;

    /**
     * Кэширует информацию о состоянии объекта {@code SynchronizedLazy}.
     * Это значение вычисляется при первом доступе, и все обращения после инициализации значения возвращают его без инициализации.
     */
    public volatile Object lazyValue;

    /**
     * Объект синхронизации; это сам экземпляр.
     */
    public final Object lock;

    public SynchronizedLazy(Initializer initializer) {
        this.initializer = initializer;
        // The sentinel marks "not computed", so null is a valid computed value.
        this.lazyValue = UninitializedValue.INSTANCE;
        this.lock = this;
    }

    @Override
    public Object getValue() {
        // Fast path: a single volatile read with no lock once the value is set.
        Object value = lazyValue;
        UninitializedValue uninitialized = UninitializedValue.INSTANCE;
        if (value != uninitialized)
            return value;

        Object result;
        synchronized (lock) {
            // Re-read under the lock, since another thread may have finished initializing while
            // this one waited.
            result = lazyValue;
            if (result == uninitialized) {
                // If invoke throws, lazyValue stays the sentinel and the initializer is kept, so
                // the next call retries.
                result = initializer.invoke();
                lazyValue = result;
                // Dropping the initializer after the volatile write is allowed because the fast
                // path never touches it.
                initializer = null;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Does not trigger initialization. getValue is only reached once the value is already set.
        return lazyValue != UninitializedValue.INSTANCE ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
