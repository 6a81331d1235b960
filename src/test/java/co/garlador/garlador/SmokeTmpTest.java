package co.garlador.garlador;

import static org.junit.Assert.*;
import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTmpTest {
    @Test
    public void smoke() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("garlador.games", app.getString(R.string.garlador_host));
        System.out.println("pkg " + app.getPackageName());
        JNI.setDebugLogger();
    }
}
