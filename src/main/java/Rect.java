/**
 * Rectangle stored as its four edges. width() is right - left and height() is bottom - top.
 * Every mutator changes this rect in place.
 */
public class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Rect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public Rect(Rect r) {
        this(r.left, r.top, r.right, r.bottom);
    }

    /**
     * Can be negative when right < left; only intersect prevents that.
     */
    public final int width() {
        return right - left;
    }

    public final int height() {
        return bottom - top;
    }

    /**
     * Copies all four edges of r.
     */
    public final void set(Rect r) {
        left = r.left;
        top = r.top;
        right = r.right;
        bottom = r.bottom;
    }

    /**
     * Relative move; the size is kept.
     */
    public final void offset(int dx, int dy) {
        left += dx;
        right += dx;
        top += dy;
        bottom += dy;
    }

    /**
     * Absolute move of the top-left corner; the size is kept.
     */
    public final void moveTo(int x, int y) {
        // Example: (5, 5, 15, 25) moved to (10, 20) is offset by (5, 15), giving (10, 20, 20, 40).
        offset(x - left, y - top);
    }

    public final void moveTo(Rect r) {
        moveTo(r.left, r.top);
    }

    /**
     * Keeps the top-left corner.
     */
    public final void setSize(int w, int h) {
        right = left + w;
        bottom = top + h;
    }

    /**
     * Moves only the right and bottom edges.
     */
    public final void resizeBy(int dw, int dh) {
        right += dw;
        bottom += dh;
    }

    /**
     * Grows each side by dx or dy (shrinks for negative values); the centre is kept.
     */
    public final void inflate(int dx, int dy) {
        left -= dx;
        top -= dy;
        right += dx;
        bottom += dy;
    }

    /**
     * Centres x on r and keeps y.
     */
    public final void centerHorizontally(Rect r) {
        // Example: r left 0 and width 100, this width 30, gives left 35. An odd difference drops
        // the half pixel, and a wider rect starts left of r.
        moveTo(r.left + (r.width() - width()) / 2, top);
    }

    /**
     * Centres y on r and keeps x.
     */
    public final void centerVertically(Rect r) {
        moveTo(left, r.top + (r.height() - height()) / 2);
    }

    public final void centerOn(Rect r) {
        moveTo(r.left + (r.width() - width()) / 2, r.top + (r.height() - height()) / 2);
    }

    /**
     * Shrinks this rect to its overlap with r. Without overlap the result has zero size.
     */
    public final void intersect(Rect r) {
        left = Math.max(left, r.left);
        top = Math.max(top, r.top);
        right = Math.min(right, r.right);
        bottom = Math.min(bottom, r.bottom);
        // Without overlap both edges collapse onto left and top, so width and height are 0, never
        // negative.
        if (right < left) right = left;
        if (bottom < top) bottom = top;
    }

    /**
     * True when the two rects share some area; rects that only touch do not count.
     */
    public final boolean intersects(Rect r) {
        // Strict comparisons: rects that share only an edge, as right == r.left, do not intersect.
        return left < r.right && r.left < right && top < r.bottom && r.top < bottom;
    }

    /**
     * True when rect 1 (l1, t1, r1, b1) fully contains rect 2 (l2, t2, r2, b2).
     */
    public static final boolean contains(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        // Equal edges count as contained, so a rect contains itself.
        return l1 <= l2 && t1 <= t2 && r1 >= r2 && b1 >= b2;
    }
}
