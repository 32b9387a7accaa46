/*
 * Keeps a shared status text: connect() tries Connection.open() and stores either the connected
 * text or an error text with the IOException's message, then updates and shows MainList in both
 * cases. shutdown() and staticClinitSuperClone restore the initial text, and
 * staticSuperCleaningRoutine nulls it.
 */
package unnamed;

import java.io.IOException;

import calrarel.CalraRel;

/**
 * The session: connect() opens the connection and shows the main list with its state.
 */
public class Session {
    static String status;

    static {
        CalraRel.classLoaded("MainScreen");
        status = "Не подключено";
    }

    public static void connect() {
        try {
            Connection.open();
            status = "Подключено";
        } catch (IOException e) {
            status = "Ошибка соединения: " + e.getMessage();
        }
        MainList.update();
        MainList.show();
    }

    public static void shutdown() {
        status = "Не подключено";
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("MainScreen");
        status = "Не подключено";
    }

    public static void staticSuperCleaningRoutine() {
        status = null;
    }
}
