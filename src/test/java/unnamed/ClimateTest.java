package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.Emulator;

public class ClimateTest {
    static ClimateControl cc;

    static Object get(Object o, String name) throws Exception {
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    static Displayable command(String name) throws Exception {
        cc.commandAction((Command) get(cc, name), Emulator.shown());
        return Emulator.shown();
    }

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startFeed();
        cc = (ClimateControl) Emulator.choose("Climate");
    }

    @Test
    public void smoke() throws Exception {
        System.out.println("shown " + Emulator.shown());
        command("c_do");
        System.out.println("shown " + Emulator.shown());
        assertTrue(Emulator.waitFor(() -> Emulator.shown() instanceof ForecastCanvas, 10000));
        Thread.sleep(1000);
        System.out.println("data " + get(Emulator.shown(), "data"));
    }
}
