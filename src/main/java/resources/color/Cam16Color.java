/*
 * Converts between packed sRGB colors and CAM16. fromArgb linearizes the channels, maps them to
 * XYZ, adapts and compresses the cone responses under the default conditions, and reads off hue,
 * lightness and chroma. toArgb runs the same steps backward under the conditions it is given.
 * Every instance computes J*, a* and b* in its constructor from j, c and h.
 */
package resources.color;

/**
 * A color in the CAM16 appearance model (hue h, chroma C, lightness J) with its CAM16-UCS
 * coordinates J*, a*, b*, under the default viewing conditions.
 */
public final class Cam16Color {
    public final float hue, chroma, lightness, jStar, aStar, bStar;

    private Cam16Color(double j, double c, double h) {
        final ColorViewingConditions vc = ColorViewingConditions.defaultConditions;
        lightness = (float) j;
        chroma = (float) c;
        hue = (float) h;
        // CAM16-UCS: M' = ln(1 + 0.0228 M) / 0.0228 with colorfulness M = C * FL^0.25
        final double mStar = Math.log1p(0.0228 * c * vc.flRoot) / 0.0228;
        // J = 50 gives 85 / 1.35, about 62.96.
        jStar = (float) (1.7 * j / (1.0 + 0.007 * j));
        // The hue angle splits the compressed colorfulness into a* and b*, so hue 0 puts all of it
        // on a*.
        aStar = (float) (mStar * Math.cos(Math.toRadians(h)));
        bStar = (float) (mStar * Math.sin(Math.toRadians(h)));
    }

    public static Cam16Color fromLightnessChromaHue(float j, float c, float h) {
        return new Cam16Color(j, c, h);
    }

    public static Cam16Color fromArgb(int argb) {
        final ColorViewingConditions vc = ColorViewingConditions.defaultConditions;
        final float[][] s = ColorMathUtils.srgbToXyzMatrix;
        // Shifts pick red, green and blue out of 0xAARRGGBB, and alpha is ignored.
        final float r = ColorMathUtils.linearize((argb >> 16) & 0xff);
        final float g = ColorMathUtils.linearize((argb >> 8) & 0xff);
        final float b = ColorMathUtils.linearize(argb & 0xff);
        final double[] xyz = new double[3];
        for (int i = 0; i < 3; i++) {
            xyz[i] = s[i][0] * r + s[i][1] * g + s[i][2] * b;
        }
        // Chromatic adaptation, then compression
        final double[] ra = new double[3];
        for (int i = 0; i < 3; i++) {
            final float[] m = ColorViewingConditions.m16[i];
            final double cone = m[0] * xyz[0] + m[1] * xyz[1] + m[2] * xyz[2];
            // Each cone response is scaled by FL and its channel's adaptation factor, then divided
            // by 100 because XYZ here runs 0..100.
            ra[i] = ColorViewingConditions.adapt(vc.fl * vc.rgbD[i] * cone / 100.0);
        }
        // Opponent dimensions, hue, achromatic response
        final double a = (11.0 * ra[0] - 12.0 * ra[1] + ra[2]) / 11.0;
        final double bb = (ra[0] + ra[1] - 2.0 * ra[2]) / 9.0;
        final double u = (20.0 * ra[0] + 20.0 * ra[1] + 21.0 * ra[2]) / 20.0;
        final double p2 = (40.0 * ra[0] + 20.0 * ra[1] + ra[2]) / 20.0;
        double h = Math.toDegrees(Math.atan2(bb, a));
        // atan2 gives -180..180, so -30 becomes 330 and the hue stays in [0, 360).
        h = h < 0 ? h + 360.0 : h >= 360.0 ? h - 360.0 : h;
        final double j = 100.0 * Math.pow(p2 * vc.nbb / vc.aw, vc.c * vc.z);
        final double t = eccentricity(h) * vc.nc * vc.ncb * (50000.0 / 13.0) * Math.hypot(a, bb)
                / (u + 0.305);
        final double c = Math.pow(t, 0.9) * Math.pow(1.64 - Math.pow(0.29, vc.n), 0.73)
                * Math.sqrt(j / 100.0);
        return new Cam16Color(j, c, h);
    }

    private static double eccentricity(double h) {
        // Hues below 20.14 are moved up one turn, so 10 is treated as 370.
        final double hp = h < 20.14 ? h + 360.0 : h;
        return 0.25 * (Math.cos(Math.toRadians(hp) + 2.0) + 3.8);
    }

    public int toArgb(ColorViewingConditions vc) {
        // Zero chroma or lightness gives alpha 0, so t, gamma, a and b are all 0, which comes out
        // as a grey.
        final double alpha = chroma == 0 || lightness == 0 ? 0 : chroma / Math.sqrt(lightness / 100.0);
        final double t = Math.pow(alpha / Math.pow(1.64 - Math.pow(0.29, vc.n), 0.73), 1.0 / 0.9);
        final double hr = Math.toRadians(hue);
        final double p1 = eccentricity(hue) * (50000.0 / 13.0) * vc.nc * vc.ncb;
        final double p2 = vc.aw * Math.pow(lightness / 100.0, 1.0 / vc.c / vc.z) / vc.nbb;
        final double sin = Math.sin(hr), cos = Math.cos(hr);
        // gamma scales the unit hue direction to the opponent components a and b that match t and
        // the achromatic term p2.
        final double gamma = 23.0 * (p2 + 0.305) * t / (23.0 * p1 + 11.0 * t * cos + 108.0 * t * sin);
        final double a = gamma * cos, b = gamma * sin;
        final double[] ra = {
                (460.0 * p2 + 451.0 * a + 288.0 * b) / 1403.0,
                (460.0 * p2 - 891.0 * a - 261.0 * b) / 1403.0,
                (460.0 * p2 - 220.0 * a - 6300.0 * b) / 1403.0};
        // Undo compression and adaptation
        final double[] rgb = new double[3];
        for (int i = 0; i < 3; i++) {
            // Inverts the compression: the max keeps the base non-negative, and the sign of ra is
            // restored afterwards.
            final double base = Math.max(0, 27.13 * Math.abs(ra[i]) / (400.0 - Math.abs(ra[i])));
            rgb[i] = Math.signum(ra[i]) * 100.0 / vc.fl * Math.pow(base, 1.0 / 0.42) / vc.rgbD[i];
        }
        final float[][] m = ColorViewingConditions.m16Inverse;
        return ColorMathUtils.argbFromXyz(
                m[0][0] * rgb[0] + m[0][1] * rgb[1] + m[0][2] * rgb[2],
                m[1][0] * rgb[0] + m[1][1] * rgb[1] + m[1][2] * rgb[2],
                m[2][0] * rgb[0] + m[2][1] * rgb[1] + m[2][2] * rgb[2]);
    }
}
