package shared;

import java.util.Collections;
import java.util.List;

/** Значения плитки по умолчанию: пока данных нет, список пуст. */
public abstract class WidgetDefaults {

    public static final List defaultItems = Collections.emptyList();

}
