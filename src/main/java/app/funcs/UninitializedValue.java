package app.funcs;

/** Метка «значение ещё не вычислено» для {@link SynchronizedLazy} и {@link UnsafeLazy}. */
public final class UninitializedValue {

    public static final UninitializedValue INSTANCE = new UninitializedValue();

}
