package unnamed;

/**
 * The phone's media module (melody, vibration, backlight).
 */
interface ListController {

    int getSelectedIndex();

    void setTopIndex(int value);

    void setBottomIndex(int value);

    void addEntry(String path, int kind) throws Exception;

    void selectIndex(int value);
}
