package text;

/** Операции над строками. */
public abstract class StringUtils {

    /** Первые {@code maxLength} символов строки (вся строка, если она не длиннее). */
    public static String truncate(String text, int maxLength) {
        return text.length() <= maxLength ? text : text.substring(0, maxLength);
    }

}
