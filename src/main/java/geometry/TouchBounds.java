/*
 * Mutable rectangle, and contains reads the current fields on every call.
 */
package geometry;

/**
 * A rectangle on the screen, in pixels, that a touch can fall inside.
 */
public class TouchBounds {
    public float originX;
    public float originY;
    public float width;
    public float height;

    public TouchBounds(float originX, float originY, float width, float height) {
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
    }

    public boolean contains(float x, float y) {
        // Half-open: origin 10 and width 100 accept x from 10 up to but not including 110.
        return x >= originX && x < originX + width && y >= originY && y < originY + height;
    }
}
