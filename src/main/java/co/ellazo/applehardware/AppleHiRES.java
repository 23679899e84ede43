/*
 * Draws Apple II style high-resolution graphics onto an IndexedVideoBuffer: single pixels,
 * Bresenham lines and vector shapes read from a shape table entry. Shapes are not drawn straight
 * to the buffer: hgrShape empties the shared spritedata map, traces the shape into it through
 * hgrSpritePlot, and at the entry's zero byte copies every buffered pixel onto the buffer while
 * counting pixels that were already lit into collisionCount. hgrLine and hgrLineToSprite run the
 * same line walk, one plotting to the buffer and one into spritedata. All state is static, so
 * LASTX/LASTY, spritedata and collisionCount are shared by every caller.
 */
package co.ellazo.applehardware;

import peldetro.IndexedVideoBuffer;

import co.ellazo.applesoft.ShapeEntry;

import java.util.HashMap;

public class AppleHiRES {

    /**
     * Coordinates of the latest point given to hgrPlot or hgrSpritePlot; hgrShape also sets them
     * on each pen step, truncating the position where its plot rounds it up.
     */
    public static int LASTX = 0, LASTY = 0;
    public static boolean IGNORELASTPLOT = false;

    public static final int ST_UP_WITHOUT_PLOT = 0;
    public static final int ST_RT_WITHOUT_PLOT = 1;
    public static final int ST_DN_WITHOUT_PLOT = 2;
    public static final int ST_LT_WITHOUT_PLOT = 3;
    public static final int ST_UP_WITH_PLOT = 4;
    public static final int ST_RT_WITH_PLOT = 5;
    public static final int ST_DN_WITH_PLOT = 6;
    public static final int ST_LT_WITH_PLOT = 7;
    public static final String[] ST_DESC = new String[]{"MOVE UP", "MOVE RIGHT", "MOVE DOWN", "MOVE LEFT", "DRAW UP", "DRAW RIGHT", "DRAW DOWN", "DRAW LEFT"};

    /**
     * Pending shape pixels keyed by y*280+x, with their colour; a later plot of the same pixel
     * replaces the earlier colour, so each pixel is drawn once when the map is flushed.
     */
    private static HashMap<Integer, Integer> spritedata = new HashMap<Integer, Integer>();

    /**
     * Number of flushed pixels in the last hgrShape that landed on an already lit pixel, kept
     * within 0..255.
     */
    public static int collisionCount = 0;

    public static int pX0 = 140, pX1 = 140, pY0 = 96, pY1 = 96;

    public static void hgrFill(IndexedVideoBuffer bm, int col) {

/* fills bm with colour col */
// clears the screen
        bm.fill(col);

    }

    /**
     * Records a point instead of drawing it. Points outside 0..279 by 0..191 are dropped and leave
     * LASTX and LASTY unchanged. The far corner (279,191) gives 191*280+279 = 53759, one below
     * 53760 = 280*192.
     */
    public static void hgrSpritePlot(int x, int y, int col) {

/* Adds a point to the collision detector for sprite drawing */
        int idx = (y * 280) + x;
        if (x < 0 || x > 279) return;
        if (y < 0 || y > 191) return;
        if (idx < 53760 && idx >= 0) {
            spritedata.put(idx, col);
        }
        LASTX = x;
        LASTY = y;
    }

    /**
     * Draws at once and records the point in LASTX/LASTY; no range check is made here.
     */
    public static void hgrPlot(IndexedVideoBuffer bm, int x, int y, int col) {

/* Plots a point in bm at coord [x,y] in colour col */
        bm.plot(x, y, col);
        LASTX = x;
        LASTY = y;

    }

    public static int hgrScreen(IndexedVideoBuffer bm, int x, int y) {

/* Returns point at [x,y] on bm */
        return bm.colorAt(x, y);

    }

    /**
     * Walks the longer axis one pixel per step and moves the other axis whenever the accumulated
     * drift goes negative, so both endpoints are plotted. For (0,0) to (4,2): delta_x is 4,
     * delta_y is 2, drift starts at 2, and the pixels are (0,0), (1,0), (2,1), (3,1), (4,2).
     */
    public static void hgrLine(IndexedVideoBuffer bm, int x0, int y0, int x1, int y1, int col) {

/* Draws a line using Bresenham's technique. */
// Set to -1 the col to 'flip' it, otherwise set specific colour
        int c, z1, z0, x, y, z;
        int cx, cy, cz, t, delta_x, delta_y, delta_z,
                drift_xy, drift_xz, step_x, step_y, step_z;
        boolean swap_xy, swap_xz;

        z0 = 0;
        z1 = 0;

        // Steep lines swap x and y so the loop always steps along the axis with the larger change;
        // each point is swapped back before plotting, so (0,0) to (1,5) loops over y from 0 to 5.
        swap_xy = Math.abs(y1 - y0) > Math.abs(x1 - x0);
        if (swap_xy) {
            t = x0;
            x0 = y0;
            y0 = t;
            t = x1;
            x1 = y1;
            y1 = t;
        }
        swap_xz = Math.abs(z1 - z0) > Math.abs(x1 - x0);
        if (swap_xz) {
            t = x0;
            x0 = z0;
            z0 = t;
            t = x1;
            x1 = z1;
            z1 = t;
        }
        delta_x = Math.abs(x1 - x0);
        delta_y = Math.abs(y1 - y0);
        delta_z = Math.abs(z1 - z0);
        drift_xy = (delta_x / 2);
        drift_xz = (delta_x / 2);
        step_x = 1;
        if (x0 > x1) {
            step_x = -1;
        }
        step_y = 1;
        if (y0 > y1) {
            step_y = -1;
        }
        step_z = 1;
        if (z0 > z1) {
            step_z = -1;
        }
        y = y0;
        z = z0;
        x = x0;
        for (c = 0; c <= (Math.abs(x1 - x0)); c++) {
            cx = x;
            cy = y;
            cz = z;
            if (swap_xz) {
                t = cx;
                cx = cz;
                cz = t;
            }
            if (swap_xy) {
                t = cx;
                cx = cy;
                cy = t;
            }
            // A negative col asks for the inverse of the colour under the first pixel. col is then
            // overwritten, so as long as the XOR is not negative that colour is kept for the rest
            // of the line and not recomputed per pixel.
            if (col < 0) {
                col = 7 ^ hgrScreen(bm, cx, cy);
            }
            hgrPlot(bm, cx, cy, col);
            // The minor axis moves once its drift falls below zero, and delta_x is then added back
            // so the next step starts with a fresh budget.
            drift_xy = (drift_xy - delta_y);
            drift_xz = (drift_xz - delta_z);
            if (drift_xy < 0) {
                y = (y + step_y);
                drift_xy = (drift_xy + delta_x);
            }
            if (drift_xz < 0) {
                z = (z + step_z);
                drift_xz = (drift_xz + delta_x);
            }
            x = (x + step_x);
        }
    }

    /**
     * Same walk as hgrLine, but points go into spritedata through hgrSpritePlot. They are clipped
     * to 280 by 192 and reach the buffer only when hgrShape flushes. The flip colour is still read
     * from the buffer.
     */
    public static void hgrLineToSprite(IndexedVideoBuffer bm, int x0, int y0, int x1, int y1, int col) {

/* Draws a line using Bresenham's technique. */
// Set to -1 the col to 'flip' it, otherwise set specific colour
        int c, z1, z0, x, y, z;
        int cx, cy, cz, t, delta_x, delta_y, delta_z,
                drift_xy, drift_xz, step_x, step_y, step_z;
        boolean swap_xy, swap_xz;
        z0 = 0;
        z1 = 0;

        swap_xy = Math.abs(y1 - y0) > Math.abs(x1 - x0);
        if (swap_xy) {
            t = x0;
            x0 = y0;
            y0 = t;
            t = x1;
            x1 = y1;
            y1 = t;
        }
        swap_xz = Math.abs(z1 - z0) > Math.abs(x1 - x0);
        if (swap_xz) {
            t = x0;
            x0 = z0;
            z0 = t;
            t = x1;
            x1 = z1;
            z1 = t;
        }
        delta_x = Math.abs(x1 - x0);
        delta_y = Math.abs(y1 - y0);
        delta_z = Math.abs(z1 - z0);
        drift_xy = (delta_x / 2);
        drift_xz = (delta_x / 2);
        step_x = 1;
        if (x0 > x1) {
            step_x = -1;
        }
        step_y = 1;
        if (y0 > y1) {
            step_y = -1;
        }
        step_z = 1;
        if (z0 > z1) {
            step_z = -1;
        }
        y = y0;
        z = z0;
        x = x0;
        for (c = 0; c <= (Math.abs(x1 - x0)); c++) {
            cx = x;
            cy = y;
            cz = z;
            if (swap_xz) {
                t = cx;
                cx = cz;
                cz = t;
            }
            if (swap_xy) {
                t = cx;
                cx = cy;
                cy = t;
            }
            if (col < 0) {
                col = 7 ^ hgrScreen(bm, cx, cy);
            }
            hgrSpritePlot(cx, cy, col);
            drift_xy = (drift_xy - delta_y);
            drift_xz = (drift_xz - delta_z);
            if (drift_xy < 0) {
                y = (y + step_y);
                drift_xy = (drift_xy + delta_x);
            }
            if (drift_xz < 0) {
                z = (z + step_z);
                drift_xz = (drift_xz + delta_x);
            }
            x = (x + step_x);
        }
    }

    /**
     * Traces a shape into spritedata and then draws it in one pass. Starting at (x,y), each
     * direction code moves the pen one unit scl times along an angle rotated by deg, and a drawing
     * code plots at each position before the pen moves. With usecol the colour c is drawn;
     * otherwise each pixel is inverted to 7 minus its current colour.
     */
    public static void hgrShape(IndexedVideoBuffer bm, ShapeEntry shape, int x, int y, int scl, int deg, int c, boolean usecol) {

/* Draws shape from table entry `shape' onto bm using colour `c' */
// At position x,y with scale `scl' and rotation `deg' (in degrees)
        int i, s, b;
        boolean lastdraw = false;
        int oc, px, py, nx, ny, angle;
        boolean ignore;
        boolean draw;

        char v;
        int xx, yy;
        Integer k;
        // Buffered pixels from an earlier shape must not be redrawn, so the map is emptied before
        // tracing.
        spritedata.clear();

        double r, ox, oy;
        int ex, ey;
        i = 0;
        int LastX = x;
        int LastY = y;
        ox = x;
        oy = y;
        ex = 0;
        ey = 0;
        px = 0;
        py = 0;
        collisionCount = 0;
        // snap the rotation to the step used for this scale
        switch (scl) {
            case 1:
                // Integer division truncates to a multiple of 45: deg 100 gives 2*45 = 90.
                deg = ((deg / 45) * 45);
                break;
            case 2:
                deg = (int) ((deg / 22.5) * 22.5);
                break;
            case 3:
                deg = (int) ((deg / 22.5) * 22.5);
                break;
            case 4:
                deg = (int) ((deg / 11.25) * 11.25);
                break;
            case 5:
                deg = (int) ((deg / 11.25) * 11.25);
                break;
            case 6:
                // Integer division here too: deg 100 gives 11*9 = 99.
                deg = ((deg / 9) * 9);
                break;
            case 7:
                deg = (int) ((deg / 7.5) * 7.5);
                break;
            case 8:
                deg = (int) ((deg / 6.42857) * 6.42857);
                break;
            default:
                deg = (int) ((deg / 5.625) * 5.625);
                break;
        }
        int lastCode = -1;
        r = Math.PI * ((double) deg / 180);
        // Each entry value is one shape byte holding up to three 3-bit direction codes, read low
        // bits first. If the entry holds no zero byte, the loop ends without the flush below and
        // nothing reaches bm.
        while (i < shape.size()) {
            b = shape.get(i);
            if (b == 0) {
                // Each key is split back into x and y using the buffer width. The pixel counts as
                // a collision when it was already lit (and, with usecol, the new colour is not 0),
                // and it is then overwritten.
                for (int kk = 0; kk < spritedata.keySet().size(); kk++) {
                    k = spritedata.keySet().toArray(new Integer[spritedata.keySet().size()])[kk];
                    xx = k % bm.getWidth();
                    yy = k / bm.getWidth();
                    oc = bm.colorAt(xx, yy);
                    if (usecol) {
                        c = spritedata.get(k);
                        if (oc != 0 && c != 0) {
                            collisionCount++;
                        }
                    } else {
                        // Inversion mode ignores the stored negative marker and draws 7 minus the
                        // current colour, so a black pixel becomes 7.
                        c = (7 - bm.colorAt(xx, yy));
                        if (oc != 0) {
                            collisionCount++;
                        }
                    } // usecol
                    bm.plot(xx, yy, c);
                }
                // Wraps to one byte: 300 collisions report as 44.
                collisionCount = collisionCount % 256;
                return;
            }
            // Byte 44 (binary 101100) traces this way: the first code, 4, draws up and b becomes
            // 5; the second code, 5, draws right and b becomes 0; the third pass stops because no
            // bits remain. The b <= 0 test also means trailing move-up codes (value 0) are never
            // run.
            for (s = 0; s < 3; s++) {
                if (b <= 0) break;
                v = (char) (b & 7);
                b = b >> 3;
                // A code of 0 in the third section ends the byte instead of moving up.
                if (s == 2 && v == 0) break;
                nx = px;
                ny = py;
                draw = false;
                angle = 0;
                switch (v) {
                    case 0:
                        angle = deg % 360;
                        break; // UP
                    case 1:
                        angle = (deg + 90) % 360;
                        break; // RT
                    case 2:
                        angle = (deg + 180) % 360;
                        break; // DN
                    case 3:
                        angle = (deg + 270) % 360;
                        break; // LT
                    case 4:
                        angle = deg % 360;
                        draw = true;
                        break; // UP
                    case 5:
                        angle = (deg + 90) % 360;
                        draw = true;
                        break; // RT
                    case 6:
                        angle = (deg + 180) % 360;
                        draw = true;
                        break; // DN
                    case 7:
                        angle = (deg + 270) % 360;
                        draw = true;
                        break; // LT
                }
                // Codes 0-3 and 4-7 share the same four directions rotated by deg; only the draw
                // flag differs.
                r = Math.PI * ((double) angle / 180);
                ignore = false;
                if (!ignore) {
                    // The pen moves one unit per repeat, so scl multiplies the step length. The
                    // plotted position is rounded up with ceil.
                    for (int ss = 0; ss < scl; ss++) {
                        if (draw) {
                            if (usecol) {
                                hgrSpritePlot((int) Math.ceil(ox), (int) Math.ceil(oy), c);
                            } else {
                                // The colour is negated only to mark the pixel; at flush it is
                                // replaced by the inverse of what is on screen.
                                hgrSpritePlot((int) Math.ceil(ox), (int) Math.ceil(oy), 0 - c);
                            }
                        } // Draw
                        LASTX = (int) ox;
                        LASTY = (int) oy;
                        // Angle 0 is up and angles grow clockwise: sin gives the x step and minus
                        // cos the y step, so 90 moves +1 in x and 180 moves +1 in y, matching
                        // screen rows that grow downward.
                        ox = ox + Math.sin(r);
                        oy = oy - Math.cos(r);
                    }
                } // ignore
                px = nx;
                py = ny;
                lastCode = v;
            } // s
            i++;
        } // loop
    }  // hgrShape
}
