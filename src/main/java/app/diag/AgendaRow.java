package app.diag;

import org.json.JSONObject;

/** Строка списка плитки: тип (0 — событие, 1 — промежуток, 2 — пустой блок, 3 — «сейчас») и её данные. */
public final class AgendaRow {

    public final int type;
    public final JSONObject payload;

    public AgendaRow(int type, JSONObject payload) {
        this.type = type;
        this.payload = payload;
    }

}
