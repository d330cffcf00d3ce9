package lang;

import java.util.Objects;

/** Сравнение объектов, допускающее null. */
public abstract class ObjectsUtil {

    public static boolean equal(Object first, Object second) {
        return Objects.equals(first, second);
    }

}
