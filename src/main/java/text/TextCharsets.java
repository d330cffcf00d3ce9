package text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Кодировки текста журналов. */
public abstract class TextCharsets {

    public static final Charset DEFAULT = StandardCharsets.UTF_8;

}
