package checks;

import java.util.Objects;

/** Проверки, общие для классов-значений из app.funcs. */
public abstract class Checks {

    /** Сравнивает два объекта через equals; два null равны. */
    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }

}
