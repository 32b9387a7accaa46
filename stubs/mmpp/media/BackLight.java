/*
 * STAND-IN for the phone API of the same name, which this machine can't have. Only the members
 * the reader calls; it keeps the state of the (absent) backlight.
 */
package mmpp.media;

public class BackLight {
    public static int onFor;

    public static void on(int time) {
        onFor = time;
    }

    public static void off() {
        onFor = 0;
    }
}
