package sequences;

import java.util.ArrayList;
import java.util.List;

/** Операции над последовательностями. */
public abstract class SequenceUtils {

    /** Собирает элементы последовательности в новый список, в порядке обхода. */
    public static List toList(Iterable sequence) {
        List list = new ArrayList();
        for (Object item : sequence) {
            list.add(item);
        }
        return list;
    }

}
