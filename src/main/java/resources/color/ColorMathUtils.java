/*
 * Holds the helpers the CAM16 code builds on: the sRGB transfer curve both ways, CIE L* to Y, a
 * 3x3 inverse, and packing opaque ARGB. Matrices are row-major and multiply column vectors.
 */
package resources.color;

/**
 * sRGB, CIE XYZ and CIE L* conversions. Linear RGB and Y are on a 0..100 scale.
 */
public final class ColorMathUtils {

    public static final float[][] srgbToXyzMatrix = {
            {0.4124f, 0.3576f, 0.1805f},
            {0.2126f, 0.7152f, 0.0722f},
            {0.0193f, 0.1192f, 0.9505f}
    };

    /**
     * Computed from the forward matrix when the class loads, so the two always agree.
     */
    static final float[][] xyzToSrgbMatrix = invert(srgbToXyzMatrix);

    public static float linearize(int component) {
        final double v = component / 255.0;
        // Component 255 gives 100 and 0 gives 0, and values at or below 0.04045 of full scale use
        // the linear segment.
        return (float) (v <= 0.04045 ? v / 12.92 * 100.0 : Math.pow((v + 0.055) / 1.055, 2.4) * 100.0);
    }

    static int delinearize(double linear) {
        final double v = linear / 100.0;
        final double e = v <= 0.0031308 ? v * 12.92 : 1.055 * Math.pow(v, 1.0 / 2.4) - 0.055;
        // Rounds and clamps, so out-of-range values become 0 or 255, and linear 100 gives 255.
        return (int) Math.max(0, Math.min(255, Math.round(e * 255.0)));
    }

    static double yFromLstar(double lStar) {
        final double ft = (lStar + 16.0) / 116.0;
        final double ft3 = ft * ft * ft;
        // L* 100 gives Y 100 and L* 50 gives about 18.42; below the cube threshold the linear
        // branch is used.
        return (ft3 > 216.0 / 24389.0 ? ft3 : lStar / (24389.0 / 27.0)) * 100.0;
    }

    public static int argbFromLstar(float lStar) {
        final int c = delinearize(yFromLstar(lStar));
        // The same value in all three channels gives an opaque grey.
        return 0xff000000 | (c << 16) | (c << 8) | c;
    }

    static int argbFromXyz(double x, double y, double z) {
        final float[][] m = xyzToSrgbMatrix;
        final int r = delinearize(m[0][0] * x + m[0][1] * y + m[0][2] * z);
        final int g = delinearize(m[1][0] * x + m[1][1] * y + m[1][2] * z);
        final int b = delinearize(m[2][0] * x + m[2][1] * y + m[2][2] * z);
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    static float[][] invert(float[][] m) {
        final float[][] r = new float[3][3];
        double det = 0;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // Cofactor of m[j][i], which is entry (i, j) of the adjugate
                final int j1 = (j + 1) % 3, j2 = (j + 2) % 3, i1 = (i + 1) % 3, i2 = (i + 2) % 3;
                r[i][j] = m[j1][i1] * m[j2][i2] - m[j1][i2] * m[j2][i1];
            }
            // r[i][0] is the cofactor of m[0][i], so this sum is the determinant expanded along
            // the first row.
            det += m[0][i] * r[i][0];
        }
        for (float[] row : r) {
            for (int j = 0; j < 3; j++) {
                row[j] /= det;
            }
        }
        return r;
    }
}
