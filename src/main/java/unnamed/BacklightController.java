/*
 * Chooses one backlight mechanism when the single shared instance is built, by trying vendor
 * classes one by one and keeping a code that setLight switches on; a "LIGHTCONTROL" config value,
 * if present, replaces the probed code. Code 0 means no control, so hasBacklight returns false and
 * setLight does nothing. For code 4 the constructor takes FunLight regions 2 to 4 and schedules
 * this object on its own Timer every 100 ms. setLight then only updates lightOn, and run applies
 * it on the next tick.
 */
package unnamed;

import com.motorola.funlight.FunLight;
import com.motorola.funlight.Region;
import com.motorola.multimedia.Lighting;
import com.nokia.mid.ui.DeviceControl;
import com.samsung.util.LCDLight;
import com.siemens.mp.game.Light;

import java.util.Timer;
import java.util.TimerTask;

import mmpp.media.BackLight;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public class BacklightController extends TimerTask {
    /**
     * Mechanism code: 0 none, 1 Siemens Light, 2 Nokia DeviceControl, 3 Motorola Lighting, 4
     * Motorola FunLight, 5 Samsung LCDLight, 6 mmpp BackLight, 7 display flashBacklight. The probe
     * tries FunLight (4) before Lighting (3), so the numbers do not follow probe order.
     */
    private byte backlightType;

    /**
     * Created on the first getInstance call. The static reset hooks set it back to null, so the
     * next call builds a new object and probes again.
     */
    private static BacklightController instance = null;

    private Region flashRegion;
    private Region glowRegion;
    private Region dimRegion;
    Timer timer;

    public boolean lightOn = true;

    static {
        CalraRel.classLoaded("ib");
        instance = null;
    }

    /**
     * Runs only in mode 4, because the Timer is scheduled only there and the three region fields
     * are only assigned there. Each tick colours region 1 from lightOn and sets regions 2 to 4 to
     * 0x0.
     */
    public void run() {
        if (lightOn)
            FunLight.getRegion(1).setColor(0x404040);
        else
            FunLight.getRegion(1).setColor(0x0);

        flashRegion.setColor(0x0);
        glowRegion.setColor(0x0);
        dimRegion.setColor(0x0);
    }

    // Constructors

    private BacklightController() {
        backlightType = 0;

        // Each probe that throws falls into the next nested catch, so the first class that loads
        // decides the code.
        try {		
            Class.forName("com.siemens.mp.game.Light");
            backlightType = 1;
        } catch (Exception z) {
            try {
                Class.forName("com.nokia.mid.ui.DeviceControl");
                backlightType = 2;
            } catch (Exception ze) {
                try {
                    Class.forName("com.motorola.funlight.FunLight");
                    backlightType = 4;
                } catch (Exception j) {
                    try {
                        Class.forName("com.motorola.multimedia.Lighting");
                        backlightType = 3;
                    } catch (Exception js) {
                        try {
                            Class.forName("com.samsung.util.LCDLight");

                            // A Samsung device whose LCDLight reports no support throws here and
                            // falls through to the mmpp probe.
                            if (!LCDLight.isSupported())
                                throw new Exception();

                            backlightType = 5;
                        } catch (Exception e) {
                            try {
                                Class.forName("mmpp.media.BackLight");
                                backlightType = 6;
                            } catch (Exception mmpp) {
                                // The index must be greater than 0, so "2.0" must appear after the
                                // start of the property. For example, "MIDP-2.0" gives 5 and
                                // selects code 7, while a value that begins with "2.0" gives 0 and
                                // leaves the code at 0.
                                if (System.getProperty("microedition.profiles").indexOf("2.0") > 0)
                                    backlightType = 7;
                            }
                        }
                    }
                }
            }
        }

        // The override is applied after probing, so it can force any code, for example "0" to
        // disable control. A non-numeric value makes Integer.valueOf throw out of the constructor.
        String lightControlProp = GameUtil.getConfigValue("LIGHTCONTROL");
        if (lightControlProp != null)
            backlightType = (byte) Integer.valueOf(lightControlProp).intValue();

        // Motorola FunLight: regions are refreshed periodically by run()
        if (backlightType == 4) {
            FunLight.getControl();
            flashRegion = FunLight.getRegion(2);
            glowRegion = FunLight.getRegion(3);
            dimRegion = FunLight.getRegion(4);

            timer = new Timer();
            // Starts at once and repeats every 100 ms, with this object itself as the task.
            timer.scheduleAtFixedRate(this, 0, 100);
        }
    }

    // Get instance

    public static BacklightController getInstance() {
        if (instance == null) {
            instance = new BacklightController();
        }

        return instance;
    }

    // Methods

    public boolean hasBacklight() {
        return backlightType != 0;
    }

    public void setLight(FakeMIDlet parent, boolean set) {
        switch (backlightType) {
        case 0:
            break;
        case 1:
            if (set) {
                Light.setLightOn();
            } else {
                Light.setLightOff();
            }
            break;
        case 2:
            if (set) {
                DeviceControl.setLights(0, 100);
            } else {
                DeviceControl.setLights(0, 0);
            }
            break;
        case 3:
            if (set) {
                Lighting.backlightOn();
            } else {
                Lighting.backlightOff();
            }
            break;
        case 4:
            // FunLight is not switched here; the next run tick, at most 100 ms later, applies the
            // new value.
            lightOn = set;
            break;
        case 5:
            if (set) {
                LCDLight.on(0xFFFFFFF);
            } else {
                LCDLight.off();
            }
            break;
        case 6:
            if (set) {
                BackLight.on(0xFFFFFFF);
            } else {
                BackLight.off();
            }
            break;
        case 7:
            if (set) {
                // Integer.MAX_VALUE is passed as the flash duration to keep the light on, and 0
                // stops it. The parent argument is used only in this mode, to find the display.
                FakeDisplay.getDisplay(parent).flashBacklight(Integer.MAX_VALUE);
            } else
                FakeDisplay.getDisplay(parent).flashBacklight(0);
            break;
        }
    }

    /**
     * Repeats the static initializer's work so the singleton can be reset without reloading the
     * class.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ib");
        instance = null;
    }

    /**
     * Clears only the singleton. A FunLight Timer that was already started is not touched here.
     */
    public static void staticSuperCleaningRoutine() {
        instance = null;
    }
}
