/*
 * Checks the shared helpers' formatting and parsing rules, and that a background image reaches its
 * ImageView once the loader's thread posts it back.
 */
package teldedor.khmerradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The shared helpers' rules the screens rest on: time and date texts, colours, background images.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedHelpersTest {

    @Test
    public void formatsTimesInMinutesAndHours() {
        assertEquals("0:00", TimeFormat.formatTime(0));
        // 95999 ms is 95.999 s, shown as 1:35, so the fraction is dropped rather than rounded up
        // to 1:36.
        assertEquals("1:35", TimeFormat.formatTime(95999));
        // 3665000 ms is 3665 s, or one hour, one minute and five seconds, so an hour field appears
        // and the minutes get two digits.
        assertEquals("1:01:05", TimeFormat.formatTime(3665000));
        assertEquals("1:35", TimeFormat.formatSeconds(95));
    }

    @Test
    public void parsesFeedDatesAndRejectsOthers() {
        // 2026-12-01T10:00:00Z
        assertEquals(1796119200000L, DateParser.parse("Tue, 01 Dec 2026 10:00:00 +0000").getTime());
        // 12:00 at +0200 is the same instant as 10:00 at +0000, so the offset is applied and the
        // weekday is optional.
        assertEquals(1796119200000L, DateParser.parse("01 Dec 2026 12:00:00 +0200").getTime());
        assertNull(DateParser.parse("2026-12-01"));
        // Trailing text is rejected rather than ignored.
        assertNull(DateParser.parse("Tue, 01 Dec 2026 10:00:00 +0000 and more"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsAColourThatDoesNotParse() {
        // g is not a hex digit, so the parse throws instead of returning some default colour.
        ColorParser.parse("#bebebg");
    }

    @Test
    public void deliversABackgroundImageToItsView() throws InterruptedException {
        final Application app = RuntimeEnvironment.getApplication();
        final ImageView view = new ImageView(app);
        ImageLoader.setImage(view, app.getResources(), R.drawable.podcast6422_background_image);
        // The drawable is loaded on a background thread and posted to the main looper.
        for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(view.getDrawable());
    }
}
