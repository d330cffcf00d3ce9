package lang;

/** Ячейка для плеера или мелодии, которые создаются по ходу срабатывания напоминания. */
public final class ReminderData {

    public Object value;

}
