/*
 * Robolectric tests of ColorStateListInflater.createFromXml using the app's color resources. They
 * check the color chosen for each state combination in selector_example, including alpha scaling,
 * clamping and a nested list, and check that an lStar item sets lightness while keeping the hue.
 * They also check the exceptions thrown for a parser with no start tag left and for a root tag
 * that is not a color state list.
 */
package resources.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.R.attr;
import android.content.res.*;

import androidx.core.graphics.ColorUtils;

import com.signage.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.xmlpull.v1.*;

@RunWith(RobolectricTestRunner.class)
public class ColorStateListInflaterTest {

    private static ColorStateList inflate() throws Exception {
        final Resources r = RuntimeEnvironment.getApplication().getResources();
        return ColorStateListInflater.createFromXml(r, r.getXml(R.color.selector_example),
                RuntimeEnvironment.getApplication().getTheme());
    }

    private static int colorFor(ColorStateList list, int... states) {
        // getColorForState returns the default 0x12345678 only when no item matches, so that value
        // would show up in any failed assertion.
        return list.getColorForState(states, 0x12345678);
    }

    @Test
    public void selectorGivesColorPerState() throws Exception {
        final ColorStateList list = inflate();
        // pressed and not enabled: first item, alpha 255 * 0.5 rounded; pressed and enabled:
        // second, 128 * 3 clamped to 255; checked: -1 clamped to 0
        assertEquals(0x800000ff, colorFor(list, attr.state_pressed));
        assertEquals(0xffff0000, colorFor(list, attr.state_pressed, attr.state_enabled));
        // not checked: the nested list's default color
        assertEquals(0xff00ffff, colorFor(list, attr.state_enabled));
        assertEquals(0x0000ff00, colorFor(list, attr.state_checked));
    }

    @Test
    public void lStarIsAppliedKeepingHue() throws Exception {
        final int color = colorFor(inflate(), attr.state_selected);
        final double[] lab = new double[3];
        ColorUtils.colorToLAB(color, lab);
        // The selected color must have a CIELAB L* of 80 within 0.5 and the same CAM16 hue as
        // 0xff2196f3 within 2, with alpha kept at 0xff.
        assertEquals(80.0, lab[0], 0.5);
        assertEquals(Cam16Color.fromArgb(0xff2196f3).hue, Cam16Color.fromArgb(color).hue, 2.0f);
        assertEquals(0xff, color >>> 24);
    }

    @Test
    public void missingOrWrongRootThrows() throws Exception {
        final Resources r = RuntimeEnvironment.getApplication().getResources();
        // A parser already at the end of its document has no start tag left.
        final XmlResourceParser read = r.getXml(R.color.selector_nested);
        while (read.next() != XmlPullParser.END_DOCUMENT) {
        }
        XmlPullParserException e = assertThrows(XmlPullParserException.class, () ->
                ColorStateListInflater.createFromXml(r, read, null));
        assertTrue(e.getMessage(), e.getMessage().contains("No start tag found"));
        // The device_admin XML's root tag is device-admin, and the message names it.
        e = assertThrows(XmlPullParserException.class, () ->
                ColorStateListInflater.createFromXml(r, r.getXml(R.xml.device_admin), null));
        assertTrue(e.getMessage(), e.getMessage().contains("invalid color state list tag device-admin"));
    }
}
