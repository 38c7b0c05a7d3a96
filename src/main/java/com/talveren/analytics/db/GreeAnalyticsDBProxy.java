package com.talveren.analytics.db;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import com.talveren.analytics.GreeAnalyticsRequestThread;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ProxyBaseAdapter para acceder al proveedor de base de datos SQLite.
 */
public class GreeAnalyticsDBProxy {

    /**
     * The most parameters one statement may bind in SQLite before 3.32, as on older devices.
     */
    private static final int MAX_BOUND_ARGS = 999;

    /**
     * Obtiene instancia del adapter
     *
     * @param contx Contexto
     */
    public static void initDatabase(Activity contx) {
        // Also called by the request thread's constructor; both calls target the same provider
        // instance.
        GreeAnalyticsDBProvider.initInstance(contx);
    }

    /**
     * Almacena un Evento en la base de datos
     *
     * @param date      Fecha de creacion
     * @param jsonEvent JSON con los datos
     * @throws JSONException Error al convertir el objeto a JSON
     */
    public static void addEvent(long date, String sessionId, JSONObject jsonEvent) throws JSONException {
        // Datos de la nueva fila
        ContentValues initialValues = new ContentValues();
        // Stored as the decimal string of the value passed.
        initialValues.put(GreeAnalyticsDBConstants.Event.COLUMN_NAME_DATE, String.valueOf(date));
        initialValues.put(GreeAnalyticsDBConstants.Event.COLUMN_NAME_SESSION_ID, sessionId);
        // Every event gets the same priority, so the priority-then-_id sort returns events in
        // insertion order.
        initialValues.put(GreeAnalyticsDBConstants.Event.COLUMN_NAME_PRIORITY, GreeAnalyticsDBConstants.PRIORITY_MEDIUM);
        initialValues.put(GreeAnalyticsDBConstants.Event.COLUMN_NAME_JSON_EVENT,
                jsonEvent.toString());

        // Se inserta el nuevo registro
        GreeAnalyticsDBProvider.getInstance().insert(initialValues, GreeAnalyticsDBConstants.Event.TABLE_NAME);
        // After the insert, so the woken sender's query sees the new row. Requires the request
        // thread instance to be set, or this throws NullPointerException.
        GreeAnalyticsRequestThread.getInstance().wakeUp();
    }

    /**
     * Almacena una Sesión en la base de datos.
     *
     * @param date        Fecha de creación de la sesión
     * @param jsonSession JSON con los datos
     * @throws JSONException Error al parsear datos JON
     */
    public static void addSession(long date, String sessionId, JSONObject jsonSession) throws JSONException {
        // Datos de la nueva fila
        ContentValues initialValues = new ContentValues();
        initialValues.put(GreeAnalyticsDBConstants.Session.COLUMN_NAME_DATE, String.valueOf(date));
        initialValues
                .put(GreeAnalyticsDBConstants.Session.COLUMN_NAME_SESSION_ID, sessionId);
        initialValues.put(GreeAnalyticsDBConstants.Session.COLUMN_NAME_JSON_SESSION,
                jsonSession.toString());

        // Se inserta el nuevo registro
        GreeAnalyticsDBProvider.getInstance().insert(initialValues, GreeAnalyticsDBConstants.Session.TABLE_NAME);
    }

    /**
     * Modifica la sesión correspondiente al 'sessionId' existente en la tabla Sessions.
     */
    public static void updateSession(String sessionId, JSONObject jsonSession) throws JSONException {
        // Valores de la fila
        ContentValues values = new ContentValues();
        // Datos de la Sesión que se modifica
        values.put(GreeAnalyticsDBConstants.Session.COLUMN_NAME_JSON_SESSION, jsonSession.toString());
        // Condición del UDPATE
        String selection = GreeAnalyticsDBConstants.Session.COLUMN_NAME_SESSION_ID + "=?";
        // Valores de la consulta
        String[] selectionArgs = {sessionId};

        // Se actualiza el registro
        GreeAnalyticsDBProvider.getInstance().update(null, values, selection, selectionArgs, GreeAnalyticsDBConstants.Session.TABLE_NAME);
    }

    /**
     * Obtiene un cursor con todos los Eventos existentes en la BD.
     *
     * @return Cursor con TODOS los eventos.
     */
    public static Cursor getEvents() {
        // Valores de la consulta (ninguno)
        String[] selectionArgs = null;
        // Condición del WHERE (ninguna)
        String selection = null;

        // Se hace la consulta a la BD
        return GreeAnalyticsDBProvider.getInstance().query(null, GreeAnalyticsDBConstants.Event.EVENT_PROJECTION,
                selection, selectionArgs, GreeAnalyticsDBConstants.Event.DEFAULT_SORT_ORDER, GreeAnalyticsDBConstants.Event.TABLE_NAME);
    }

    /**
     * Obtiene un cursor con todas las Sesiones existentes en la BD.
     *
     * @return Cursor con TODAS las sesiones.
     */
    public static Cursor getSessions() {
        // Valores de la consulta (ninguno)
        String[] selectionArgs = null;
        // Condición del WHERE (ninguna)
        String selection = null;

        // Se hace la consulta a la BD
        return GreeAnalyticsDBProvider.getInstance().query(null, GreeAnalyticsDBConstants.Session.SESSION_PROJECTION,
                selection, selectionArgs, GreeAnalyticsDBConstants.Session.DEFAULT_SORT_ORDER, GreeAnalyticsDBConstants.Session.TABLE_NAME);
    }

    /**
     * Obtiene un cursor con todas las Sesiones con el sessionId buscado.
     *
     * @return Cursor con las sesiones encontradas.
     */
    public static Cursor getSession(String strSessionId) {
        // Valores de la consulta
        String[] selectionArgs = {strSessionId};
        // Condición del WHERE
        String selection = GreeAnalyticsDBConstants.Session.COLUMN_NAME_SESSION_ID + "=?";

        // Se hace la consulta a la BD
        return GreeAnalyticsDBProvider.getInstance().query(null, GreeAnalyticsDBConstants.Session.SESSION_PROJECTION,
                selection, selectionArgs, GreeAnalyticsDBConstants.Session.DEFAULT_SORT_ORDER, GreeAnalyticsDBConstants.Session.TABLE_NAME);
    }

    /**
     * Obtiene el 'session_id' de la tabla de Eventos
     *
     * @return cursor con todas las 'session_id' guardadas en la tabla Events
     */
    public static Cursor getEventSessionIds() {
        // Valores de la consulta (ninguno)
        String[] selectionArgs = null;
        // Condición del WHERE (ninguna)
        String selection = null;
        // Columna 'session_id'
        String[] columns = new String[]{GreeAnalyticsDBConstants.Event.COLUMN_NAME_SESSION_ID};

        // Se hace la consulta a la BD
        return GreeAnalyticsDBProvider.getInstance().query(null, columns,
                selection, selectionArgs, GreeAnalyticsDBConstants.Event.DEFAULT_SORT_ORDER, GreeAnalyticsDBConstants.Event.TABLE_NAME);
    }

    /**
     * Builds one placeholder per id and trims the trailing comma. For example, ids 4 and 7 give
     * "_id IN(?,?)" with args "4","7". The list must be non-empty, or setLength receives -1.
     * Ids past MAX_BOUND_ARGS are deleted by further statements.
     */
    public static void deleteEvents(ArrayList<Integer> eventsIds) {
        if (eventsIds.size() > MAX_BOUND_ARGS) {
            deleteEvents(new ArrayList<Integer>(eventsIds.subList(MAX_BOUND_ARGS, eventsIds.size())));
            eventsIds = new ArrayList<Integer>(eventsIds.subList(0, MAX_BOUND_ARGS));
        }
        String[] param = new String[eventsIds.size()];

        StringBuffer paramStr = new StringBuffer();


        for (int i = 0; i < eventsIds.size(); i++) {
            paramStr.append("?,");
            param[i] = String.valueOf(eventsIds.get(i));
        }
        paramStr.setLength(paramStr.length() - 1);

        // Se borran los eventos de la BD
        GreeAnalyticsDBProvider.getInstance().delete(null, GreeAnalyticsDBConstants.Event._ID + " IN(" + paramStr.toString() + ")",
                param, GreeAnalyticsDBConstants.Event.TABLE_NAME);
    }

    /**
     * The row id goes in the provider's first argument, with no selection.
     */
    public static void deleteEvent(int rowId) {

        // Se borra el evento de la BD
        GreeAnalyticsDBProvider.getInstance().delete(String.valueOf(rowId), null, null, GreeAnalyticsDBConstants.Event.TABLE_NAME);
    }

    /**
     * Borra las sesiones que no tienen eventos, salvo la sesión en curso.
     */
    public static void cleanOrphanSessions(String actualSession) {

        // Deletes every session not referenced by a remaining event, except actualSession. The
        // request thread calls this right after deleting the sent events.
        // The remaining events' sessions come from a subquery, so only actualSession is bound
        // however many events remain. For example, events in A, A, B with current C keep A, B, C.
        String paramStr = "SELECT " + GreeAnalyticsDBConstants.Event.COLUMN_NAME_SESSION_ID + " FROM "
                + GreeAnalyticsDBConstants.Event.TABLE_NAME + " UNION SELECT ?";
        String[] param = {actualSession};
        // Se borran las sesiones de la BD
        GreeAnalyticsDBProvider.getInstance().delete(null, GreeAnalyticsDBConstants.Session.COLUMN_NAME_SESSION_ID + " NOT IN(" + paramStr + ")",
                param, GreeAnalyticsDBConstants.Session.TABLE_NAME);
    }

}
