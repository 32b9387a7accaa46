/*
 * Looks up a text by number and part in the table Resources.load returns for /texts.txt, using the
 * key "number.part", so number 12 and part 3 give "12.3".
 */
package unnamed;

import calrarel.CalraRel;

/**
 * Numbered texts from /texts.txt, one "number.part=text" a line (UTF-8).
 */
public class Texts {

    static {
        CalraRel.classLoaded("Texts");
    }

    public static String get(int number, int part) {
        return (String) Resources.load("/texts.txt", "Texts").get(number + "." + part);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("Texts");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
