/**
 * Mutable integer rectangle whose position and size set overwrites in place, and which overlaps
 * tests against another rectangle.
 */
final class Rect {
    int x, 
        y, 
        width, 
        height;

    final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    // true where the two rectangles share some area
    final boolean overlaps(Rect other) {
        // Strict comparisons mean rectangles that only touch edges do not overlap; for example,
        // x=0 with width=10 against x=10 gives 10<10, which is false.
        return this.x < other.x + other.width && other.x < this.x + this.width 
            && this.y < other.y + other.height && other.y < this.y + this.height;
    }
}
