package app.funcs;

/** Единственное значение «успех без результата». */
public final class UnitValue {

    public static final UnitValue INSTANCE = new UnitValue();

}
