package functions;

/** Функция без аргументов, вычисляющая значение для {@link app.funcs.Lazy}. */
public interface Initializer {

    Object invoke();

}
