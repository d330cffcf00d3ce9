package lang;

/** Общее состояние одного срабатывания напоминания: закончено ли проигрывание. */
public final class ReminderContext {

    public boolean finished;

}
