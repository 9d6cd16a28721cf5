/*
 * Computes, once per instance, the CAM16 constants for a white point, an adapting luminance and a
 * background L*, and Cam16Color reads them in both directions. The matrices and adapt are static
 * and shared.
 */
package resources.color;

/**
 * CAM16 viewing conditions: the values of the model that depend only on the surroundings.
 */
public final class ColorViewingConditions {

    static final float[][] m16 = {
            {0.401288f, 0.650173f, -0.051461f},
            {-0.250268f, 1.204414f, 0.045854f},
            {-0.002079f, 0.048952f, 0.953127f}
    };
    /**
     * m16 must stay above defaultConditions, because static fields initialize in text order and
     * the constructor reads m16.
     */
    static final float[][] m16Inverse = ColorMathUtils.invert(m16);

    /**
     * sRGB standard conditions: D65 white, adapting luminance 200/pi of the luminance at L* 50,
     * background L* 50, average surround, no discounting of the illuminant.
     */
    public static final ColorViewingConditions defaultConditions = new ColorViewingConditions(
            new double[] {95.047, 100.0, 108.883},
            200.0 / Math.PI * ColorMathUtils.yFromLstar(50.0) / 100.0, 50.0);

    public final double n, aw, nbb, ncb, c, nc, fl, flRoot, z;
    public final double[] rgbD = new double[3];

    private ColorViewingConditions(double[] white, double adaptingLuminance, double backgroundLstar) {
        // Average surround: F = Nc = 1, c = 0.69. Degree of adaptation D without discounting.
        final double f = 1.0;
        c = 0.69;
        nc = f;
        // With the default adapting luminance of about 11.72, D comes to about 0.845, and the
        // clamp keeps it within 0..1.
        final double d = Math.max(0.0, Math.min(1.0,
                f * (1.0 - (1.0 / 3.6) * Math.exp((-adaptingLuminance - 42.0) / 92.0))));
        final double k = 1.0 / (5.0 * adaptingLuminance + 1.0);
        final double k4 = k * k * k * k;
        fl = k4 * adaptingLuminance
                + 0.1 * (1.0 - k4) * (1.0 - k4) * Math.cbrt(5.0 * adaptingLuminance);
        flRoot = Math.pow(fl, 0.25);
        // Default background: Y at L* 50 is about 18.42, so n is about 0.184 and z about 1.91.
        n = ColorMathUtils.yFromLstar(backgroundLstar) / white[1];
        z = 1.48 + Math.sqrt(n);
        nbb = 0.725 / Math.pow(n, 0.2);
        ncb = nbb;
        final double[] rgbA = new double[3];
        for (int i = 0; i < 3; i++) {
            final double w = m16[i][0] * white[0] + m16[i][1] * white[1] + m16[i][2] * white[2];
            // D 1 fully normalizes each channel to the white, and D 0 leaves it unchanged.
            rgbD[i] = d * (100.0 / w) + 1.0 - d;
            rgbA[i] = adapt(fl * rgbD[i] * w / 100.0);
        }
        aw = (2.0 * rgbA[0] + rgbA[1] + 0.05 * rgbA[2]) * nbb;
    }

    static double adapt(double v) {
        final double p = Math.pow(Math.abs(v), 0.42);
        // Keeps the sign, maps 0 to 0, and approaches but never reaches 400 in magnitude.
        return Math.signum(v) * 400.0 * p / (p + 27.13);
    }
}
