package text;

import java.util.regex.Pattern;

/** Маска для строк журнала: текст в двойных кавычках (названия, заметки) заменяется на "…". */
public final class Sanitizer {

    public final Pattern pattern = Pattern.compile("\"[^\"]*\"");

}
