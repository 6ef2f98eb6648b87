package app.vpn.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToastHelperTest {
    @Test
    public void newMessageReplacesTheShownOne() {
        Application app = RuntimeEnvironment.getApplication();
        ToastHelper.getInstance().show(app, "first");
        ToastHelper.getInstance().show(app, "second");
        List<Toast> shown = shadowOf(app).getShownToasts();
        assertSame(shown.get(0), shown.get(1));
        assertEquals("second", ShadowToast.getTextOfLatestToast());
    }
}
