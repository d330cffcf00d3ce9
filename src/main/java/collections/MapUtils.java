package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import app.funcs.Pair;

/** Построение словарей. */
public abstract class MapUtils {

    /** Словарь из пар {@code first → second}, в порядке пар. */
    public static Map mapOf(Pair... pairs) {
        Map map = new LinkedHashMap(pairs.length);
        for (Pair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }

}
