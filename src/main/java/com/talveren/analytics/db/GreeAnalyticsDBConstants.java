package com.talveren.analytics.db;

import android.provider.BaseColumns;

/**
 * Constantes utilizadas por el proveedor de SQLite.
 */
public class GreeAnalyticsDBConstants {

    // Esta clase no puede ser instanciada
    private GreeAnalyticsDBConstants() {
    }

    /**
     * Nombre de la base de datos
     */
    public static final String DATABASE_NAME = "GreeAnalytics.db";

    /**
     * Prioridad más baja
     */
    public static final int PRIORITY_LOW = 10;

    /**
     * Prioridad media
     */
    public static final int PRIORITY_MEDIUM = 50;

    /**
     * Prioridad máxima
     */
    public static final int PRIORITY_HIGH = 100;

    /**
     * Las clase define las tablas de la base de datos.
     */
    public static final class Session implements BaseColumns {

        // Esta clase no puede ser instanciada
        private Session() {
        }

        // Nombre de la tabla
        public static final String TABLE_NAME = "session";
        // Nombre de la columna de fecha de creación
        public static final String COLUMN_NAME_DATE = "date";
        // Nombre de la columna donde está el Session ID
        public static final String COLUMN_NAME_SESSION_ID = "session_id";
        // Nombre de la columna en la que se guarda el objeto Json de la sesión
        public static final String COLUMN_NAME_JSON_SESSION = "session";
        // Orden por defecto de los eventos
        public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_DATE + " ASC";
        // Proyección de la consulta de Sesiones
        public static final String[] SESSION_PROJECTION = new String[]{_ID, COLUMN_NAME_SESSION_ID, COLUMN_NAME_JSON_SESSION};
    }

    /**
     * Las clase define las tablas de la base de datos.
     */
    public static final class Event implements BaseColumns {
        // Esta clase no puede ser instanciada
        private Event() {
        }

        // Nombre de la tabla
        public static final String TABLE_NAME = "event";
        // Nombre de la columna de fecha de creación
        public static final String COLUMN_NAME_DATE = "date";
        // Nombre de la columna donde se guarda el Session ID de la sesión a la cual pertenece el evento
        public static final String COLUMN_NAME_SESSION_ID = "session_id";
        // Nombre de la columna en la que se guarda el objeto Json del evento
        public static final String COLUMN_NAME_JSON_EVENT = "jsonevent";
        // Nombre de la columna donde se guarda la prioridad del evento
        public static final String COLUMN_NAME_PRIORITY = "priority";
        // Orden por defecto de los eventos
        public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_PRIORITY + " DESC, " + _ID + " ASC";

        // Proyección de la consulta de Eventos
        public static final String[] EVENT_PROJECTION = new String[]{_ID, COLUMN_NAME_SESSION_ID, COLUMN_NAME_JSON_EVENT};
    }

}
