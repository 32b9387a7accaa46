package unnamed;

/**
 * Where an AppController shows an error.
 */
public interface ErrorScreen {

    void showError(String message);

}
