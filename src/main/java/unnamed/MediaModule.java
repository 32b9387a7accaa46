package unnamed;

/**
 * The phone's media module (melody, vibration, backlight).
 */
interface MediaModule {

    int getState();

    void control(int action);

    void flashBacklight(int ms);

    void loadMelody(String path, int kind) throws Exception;

    void vibrate(int ms);
}
