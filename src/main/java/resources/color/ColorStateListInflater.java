/*
 * Builds a ColorStateList from a selector XML document, where each direct item child yields one
 * color and one state spec, kept in parallel arrays that are trimmed to size at the end. An item's
 * color comes from its color attribute, or from the default color of a nested color state list it
 * references. That color is then adjusted by an optional alpha multiplier and an optional L*
 * target. The L* target goes through colorFromLstar, which searches CAM16 lightness and chroma at
 * the base hue for a color with that L*. Attributes are read through the theme when one is given,
 * otherwise straight from the resources.
 */
package resources.color;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.util.Xml;

import com.signage.player.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import styleable.ColorStateListItemStyleable;

/**
 * Class used to turn ColorStateList xml files into instances
 * of ColorStateList.
 */
public abstract class ColorStateListInflater {

    public static ColorStateList createFromXml(Resources r, XmlResourceParser parser,
            Resources.Theme theme) throws IOException, XmlPullParserException {
        final AttributeSet attrs = Xml.asAttributeSet(parser);

        int type;
        // Skips prologue events until the first start tag; reaching the end of the document first
        // means the input holds no element.
        while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
        }

        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }

        final String name = parser.getName();
        if (!name.equals("selector")) {
            throw new XmlPullParserException(parser.getPositionDescription() +
                                             ": invalid color state list tag " + name);
        }

        // Items must sit exactly one level below the selector; the loop ends at the end of the
        // document or at the first end tag above that depth, which is the selector's closing tag.
        final int innerDepth = parser.getDepth() + 1;
        int depth;
        int[][] stateSpecs = new int[20][];
        int[] colors = new int[20];
        int listSize = 0;

        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && ((depth = parser.getDepth()) >= innerDepth || type != XmlPullParser.END_TAG)) {
            // Text, end tags, deeper elements and any child not named item are ignored.
            if (type != XmlPullParser.START_TAG || depth > innerDepth
                    || !parser.getName().equals("item")) {
                continue;
            }

            final TypedArray a = obtainAttributes(r, theme, attrs, ColorStateListItemStyleable.attrs);

            int baseColor;
            final int colorResId = a.getResourceId(0, -1);
            if (colorResId != -1) {
                // The per-thread TypedValue avoids allocating one per item while keeping threads
                // from sharing it.
                TypedValue value = typedValueCache.get();
                if (value == null) {
                    value = new TypedValue();
                    typedValueCache.set(value);
                }
                r.getValue(colorResId, value, true);
                // A resolved value outside the color-int types is read as another color state list
                // XML. If opening or parsing it fails for any reason, the attribute's own color is
                // used, with magenta when it has none.
                if (value.type < TypedValue.TYPE_FIRST_COLOR_INT || value.type > TypedValue.TYPE_LAST_COLOR_INT) {
                    // Not a plain color: take the default color of the referenced color state list
                    try (XmlResourceParser nested = r.getXml(colorResId)) {
                        baseColor = createFromXml(r, nested, theme).getDefaultColor();
                    } catch (Exception e) {
                        baseColor = a.getColor(0, Color.MAGENTA);
                    }
                } else {
                    baseColor = a.getColor(0, Color.MAGENTA);
                }
            } else {
                baseColor = a.getColor(0, Color.MAGENTA);
            }

            float alphaMod;
            // Attribute index 1 wins over index 3 as the alpha multiplier, and 1.0 means no
            // change.
            if (a.hasValue(1)) {
                alphaMod = a.getFloat(1, 1.0f);
            } else if (a.hasValue(3)) {
                alphaMod = a.getFloat(3, 1.0f);
            } else {
                alphaMod = 1.0f;
            }

            float lStar;
            // Below Android S, index 2 is ignored and index 4 is read; -1 marks no L*, since the
            // later check accepts only 0 to 100.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && a.hasValue(2)) {
                lStar = a.getFloat(2, -1.0f);
            } else {
                lStar = a.getFloat(4, -1.0f);
            }
            a.recycle();

            // Collect the state attributes of this item
            final int numAttrs = attrs.getAttributeCount();
            int[] stateSpec = new int[numAttrs];
            int i = 0;
            for (int j = 0; j < numAttrs; j++) {
                final int stateResId = attrs.getAttributeNameResource(j);
                // Color, alpha and L* attributes describe the color, so every other attribute is
                // treated as a state. A state set to false is stored as its negated id, so
                // state_pressed false yields -state_pressed.
                if (stateResId != android.R.attr.color
                        && stateResId != android.R.attr.alpha
                        && stateResId != R.attr.alpha
                        && stateResId != android.R.attr.lStar
                        && stateResId != R.attr.lStar) {
                    if (!attrs.getAttributeBooleanValue(j, false)) {
                        stateSpec[i] = -stateResId;
                    } else {
                        stateSpec[i] = stateResId;
                    }
                    i++;
                }
            }

            // Drops the unused tail, so an item with no state attributes gets an empty spec, which
            // matches every state.
            stateSpec = StateSet.trimStateSet(stateSpec, i);

            final boolean hasLStar = lStar >= 0 && lStar <= 100;
            if (alphaMod != 1.0f || hasLStar) {
                // Scales the existing alpha with rounding, then clamps it to 0..255: alpha 255
                // with multiplier 0.5 gives 127.5 + 0.5 = 128.
                int alpha = (int) (Color.alpha(baseColor) * alphaMod + 0.5f);
                if (alpha < 0) {
                    alpha = 0;
                } else if (alpha > 255) {
                    alpha = 255;
                }
                if (hasLStar) {
                    baseColor = colorFromLstar(baseColor, lStar);
                }
                // Only the RGB part of the possibly L*-adjusted color is kept; the alpha computed
                // above replaces its top byte.
                baseColor = (baseColor & 0xffffff) | (alpha << 24);
            }

            listSize++;
            // Grows the arrays when the item count passes their length; with the initial length
            // 20, the 21st item grows each array to 40, then 80 and so on.
            if (listSize > colors.length) {
                final int[] grown = new int[listSize - 1 <= 4 ? 8 : (listSize - 1) * 2];
                System.arraycopy(colors, 0, grown, 0, listSize - 1);
                colors = grown;
            }
            colors[listSize - 1] = baseColor;
            if (listSize > stateSpecs.length) {
                final int[][] grown = new int[listSize - 1 <= 4 ? 8 : (listSize - 1) * 2][];
                System.arraycopy(stateSpecs, 0, grown, 0, listSize - 1);
                stateSpecs = grown;
            }
            stateSpecs[listSize - 1] = stateSpec;
        }

        final int[][] specsResult = new int[listSize][];
        final int[] colorResult = new int[listSize];
        System.arraycopy(stateSpecs, 0, specsResult, 0, listSize);
        System.arraycopy(colors, 0, colorResult, 0, listSize);

        return new ColorStateList(specsResult, colorResult);
    }

    /**
     * Find a color with the requested L* that keeps the hue of the base color,
     * searching over chroma and lightness.
     */
    private static int colorFromLstar(int baseColor, float lStar) {
        final Cam16Color baseCam = Cam16Color.fromArgb(baseColor);
        final ColorViewingConditions conditions = ColorViewingConditions.defaultConditions;
        float highChroma = baseCam.chroma;
        // Near-gray base colors, or a target that rounds to 0 or 100, skip the search and take the
        // gray color of that L*.
        if (highChroma < 1.0 || Math.round(lStar) <= 0.0 || Math.round(lStar) >= 100.0) {
            return ColorMathUtils.argbFromLstar(lStar);
        }

        final float baseHue = baseCam.hue;
        // The hue is clamped into 0..360 and kept fixed; only chroma and lightness J are searched.
        final float hue = baseHue < 0.0f ? 0.0f : Math.min(360.0f, baseHue);
        float lowChroma = 0.0f;
        float chroma = highChroma;
        boolean isFirstLoop = true;
        Cam16Color answer = null;

        // An outer binary search on chroma runs between 0 and the base chroma, ending once the
        // bracket is narrower than 0.4.
        while (Math.abs(lowChroma - highChroma) >= 0.4f) {
            float lowestDelta = 1000.0f;
            float highJ = 100.0f;
            float lowJ = 0.0f;
            float lowestDeltaE = 1000.0f;
            Cam16Color bestCam = null;

            // An inner binary search on J runs from 0 to 100 down to a 0.01 bracket, moving toward
            // the target L* after each candidate.
            while (Math.abs(lowJ - highJ) > 0.01f) {
                final float midJ = (highJ - lowJ) / 2.0f + lowJ;
                final int argb = Cam16Color.fromLightnessChromaHue(midJ, chroma, hue)
                        .toArgb(ColorViewingConditions.defaultConditions);

                // L* of the candidate color
                final float linearRed = ColorMathUtils.linearize(Color.red(argb));
                final float linearGreen = ColorMathUtils.linearize(Color.green(argb));
                final float linearBlue = ColorMathUtils.linearize(Color.blue(argb));
                final float[] yRow = ColorMathUtils.srgbToXyzMatrix[1];
                // Relative luminance Y is the green row of the sRGB-to-XYZ matrix applied to the
                // linearized channels and scaled to 0..1. It is then converted with the linear and
                // cube-root branches of the CIE L* formula.
                final float y = (linearBlue * yRow[2] + (linearGreen * yRow[1] + linearRed * yRow[0])) / 100.0f;
                final float candidateLstar;
                if (y <= 0.008856452f) {
                    candidateLstar = y * 903.2963f;
                } else {
                    candidateLstar = (float) Math.cbrt(y) * 116.0f - 16.0f;
                }

                final float delta = Math.abs(lStar - candidateLstar);
                // A candidate counts only within 0.2 of the target L*, and only when its ARGB
                // round trip drifts at most 1.0 from the requested hue and no more than the best
                // candidate so far.
                if (delta < 0.2f) {
                    final Cam16Color clipped = Cam16Color.fromArgb(argb);
                    final Cam16Color target = Cam16Color.fromLightnessChromaHue(clipped.lightness, clipped.chroma, hue);
                    final float dJ = clipped.jStar - target.jStar;
                    final float dA = clipped.aStar - target.aStar;
                    final float dB = clipped.bStar - target.bStar;
                    final float deltaE = (float) (Math.pow(Math.sqrt(dB * dB + (dA * dA + dJ * dJ)), 0.63) * 1.41);
                    if (deltaE <= 1.0f && deltaE <= lowestDeltaE) {
                        lowestDeltaE = deltaE;
                        lowestDelta = delta;
                        bestCam = clipped;
                    }
                }

                // Stops early only for an exact match on both L* and hue drift.
                if (lowestDelta == 0.0f && lowestDeltaE == 0.0f) {
                    break;
                }

                if (candidateLstar < lStar) {
                    lowJ = midJ;
                } else {
                    highJ = midJ;
                }
            }

            // The first pass tries the full base chroma and returns its match at once; failing
            // that, the next pass tries half of it.
            if (isFirstLoop) {
                if (bestCam != null) {
                    return bestCam.toArgb(conditions);
                }
                chroma = (highChroma - lowChroma) / 2.0f + lowChroma;
                isFirstLoop = false;
            } else {
                // A miss lowers the chroma ceiling, while a hit raises the floor and keeps that
                // color. So with base chroma 40, a failed first pass tries 20, then 30 on a hit or
                // 10 on a miss.
                if (bestCam == null) {
                    highChroma = chroma;
                } else {
                    answer = bestCam;
                    lowChroma = chroma;
                }
                chroma = (highChroma - lowChroma) / 2.0f + lowChroma;
            }
        }

        // When no chroma produced a match, the result falls back to the gray color of that L*.
        if (answer == null) {
            return ColorMathUtils.argbFromLstar(lStar);
        }
        return answer.toArgb(conditions);
    }

    /**
     * Per-thread {@link TypedValue} reused when resolving the color resource of an item.
     */
    public static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();

    /**
     * Return a set of attribute data associated with the given AttirbuteSet
     * and/or theme.
     *
     * @param r Resources needed loading attribues when not obtaining attributes
     *          from the theme.
     * @param theme Theme used to obtain styled attributes, or null to get
     *              attributes from the resources.
     * @param set Base set of attribute values
     * @param attrs Desired attributes to be retrieved.
     * @return Returns an array of all existing styled attribute values in the
     *         theme/set specified containing only elements specified in 'attrs'
     */
    private static TypedArray obtainAttributes(Resources r, Resources.Theme theme,
            AttributeSet set, int[] attrs) {
        if (theme == null) {
            // Without a theme, theme attribute references in the set are not resolved.
            return r.obtainAttributes(set, attrs);
        } else {
            return theme.obtainStyledAttributes(set, attrs, 0, 0);
        }
    }

}
