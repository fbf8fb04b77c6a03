/*
 * Represents 2D transforms in one of three forms chosen by type. Type 1 adds an integer move. Type
 * 2 scales and adds an integer offset (x*sx+dx). Type 3 is a full 2x3 affine map: x' = d0*x + d1*y
 * + d2 and y' = d3*x + d4*y + d5. xfpt applies a matrix to one point held in two coordinate
 * arrays, and matApScX and matApScY scale lengths. combine composes two matrices and promotes the
 * result type as needed. dtm_combine instead treats move and scale as replaceable parts, recorded
 * apart from the composed fields. combine, dtm_combine and inverseOf leave this matrix unchanged
 * and return a new one.
 */
package com.sl.gmsjrt;

import java.io.Serializable;

public class GmsMatrix implements Serializable {
    /**
     * Selects which fields matter. Type 1 uses dx and dy, type 2 adds sx and sy, and type 3 uses
     * d0 to d5. The rotation and six-value constructors leave dx, dy, sx and sy at 0.
     */
    public int type;
    public int dx;
    public int dy;
    public double sx;
    public double sy;
    public double d0;
    public double d1;
    public double d2;
    public double d3;
    public double d4;
    public double d5;
    /**
     * Move and scale parts recorded for dtm_combine. shiftX and shiftY hold the last move, and
     * offsetX and offsetY hold the offset that came with the last scale.
     */
    private int shiftX;
    private int shiftY;
    private int offsetX;
    private int offsetY;
    /**
     * Tell dtm_combine which parts are present. Only the move, scale and copy constructors and
     * dtm_combine set them, and combine never changes them.
     */
    public boolean has_scalex;
    public boolean has_scaley;
    public boolean has_movex;
    public boolean has_movey;

    /**
     * Integer offsets select this constructor rather than the centred one, and dx and dy are used
     * directly as the offset.
     */
    public GmsMatrix(int dx, int dy, double sx, double sy) {
        this.type = 2;
        this.dx = dx;
        this.dy = dy;
        this.sx = sx;
        this.sy = sy;
        this.has_scaley = true;
        this.has_scalex = true;
        this.offsetX = this.dx;
        this.offsetY = this.dy;
    }

    /**
     * Scales about a fixed centre: dx = centerX - centerX*sx keeps that point in place. For
     * example, centre 100 with sx 2 gives dx -100, and 100*2-100 = 100.
     */
    public GmsMatrix(double centerX, double centerY, double sx, double sy) {
        this.type = 2;
        this.dx = (int)Math.round(centerX - centerX * sx);
        this.dy = (int)Math.round(centerY - centerY * sy);
        this.sx = sx;
        this.sy = sy;
        this.has_scaley = true;
        this.has_scalex = true;
        this.offsetX = this.dx;
        this.offsetY = this.dy;
    }

    /**
     * Rotates by angle degrees about (centerX, centerY), with d2 and d5 chosen so the centre maps
     * to itself. With centre (10,0) and 90 degrees, cos is about 0 and sin about 1, giving d2 10
     * and d5 -10, so (10,0) stays put. Pi is taken as 3.1415926, so cos of 90 degrees comes out
     * tiny rather than exactly 0.
     */
    public GmsMatrix(int centerX, int centerY, double angle) {
        this.type = 3;
        double radians = angle * 3.1415926D / 180.0D;
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        this.d0 = cos;
        this.d1 = -sin;
        this.d3 = sin;
        this.d4 = cos;
        if (centerX != 0 || centerY != 0) {
            this.d2 = (double)centerX - (double)centerX * cos + (double)centerY * sin;
            this.d5 = (double)centerY - (double)centerX * sin - (double)centerY * cos;
        } else {
            this.d2 = 0.0D;
            this.d5 = 0.0D;
        }

    }

    /**
     * Raw affine coefficients in row order: x' uses d0, d1 and d2, and y' uses d3, d4 and d5. No
     * move or scale flags are set.
     */
    public GmsMatrix(double d0, double d1, double d2, double d3, double d4, double d5) {
        this.type = 3;
        this.d0 = d0;
        this.d1 = d1;
        this.d2 = d2;
        this.d3 = d3;
        this.d4 = d4;
        this.d5 = d5;
    }

    /**
     * Integer arguments select this move. new GmsMatrix(2.0, 3.0) builds a scale instead.
     */
    public GmsMatrix(int dx, int dy) {
        this.type = 1;
        this.dx = dx;
        this.dy = dy;
        this.sx = 1.0D;
        this.sy = 1.0D;
        this.has_movey = true;
        this.has_movex = true;
        this.shiftX = this.dx;
        this.shiftY = this.dy;
    }

    /**
     * Pure scale about the origin, flagged as a scale so dtm_combine can replace it later.
     */
    public GmsMatrix(double sx, double sy) {
        this.type = 2;
        this.dx = 0;
        this.dy = 0;
        this.sx = sx;
        this.sy = sy;
        this.has_scaley = true;
        this.has_scalex = true;
        this.offsetX = this.dx;
        this.offsetY = this.dy;
    }

    /**
     * Copies every field, including the private move and scale parts and the flags, so a combined
     * result keeps what dtm_combine needs.
     */
    public GmsMatrix(GmsMatrix matrix) {
        this.type = matrix.type;
        this.dx = matrix.dx;
        this.dy = matrix.dy;
        this.sx = matrix.sx;
        this.sy = matrix.sy;
        this.d0 = matrix.d0;
        this.d1 = matrix.d1;
        this.d2 = matrix.d2;
        this.d3 = matrix.d3;
        this.d4 = matrix.d4;
        this.d5 = matrix.d5;
        this.shiftX = matrix.shiftX;
        this.shiftY = matrix.shiftY;
        this.offsetX = matrix.offsetX;
        this.offsetY = matrix.offsetY;
        this.has_movex = matrix.has_movex;
        this.has_movey = matrix.has_movey;
        this.has_scalex = matrix.has_scalex;
        this.has_scaley = matrix.has_scaley;
    }

    /**
     * Identity move with no flags set, so a later dtm_combine treats both move and scale as
     * absent.
     */
    public GmsMatrix() {
        this.type = 1;
        this.dx = 0;
        this.dy = 0;
        this.sx = 1.0D;
        this.sy = 1.0D;
    }

    /**
     * Transforms the point at index of xs and ys in place. Type 1 adds integers exactly. Types 2
     * and 3 compute in double and round to the nearest integer, with halves going up: 2.5 becomes
     * 3, -2.5 becomes -2.9999999999 and truncates to -2, and -2.6 becomes -3. An unknown type
     * prints to standard error and leaves the point unchanged.
     */
    public void xfpt(int[] xs, int[] ys, int index) {
        int x = xs[index];
        int y = ys[index];
        double resultX;
        double resultY;
        switch(this.type) {
        case 1:
            xs[index] = x + this.dx;
            ys[index] = y + this.dy;
            return;
        case 2:
            resultX = (double)x * this.sx + (double)this.dx;
            resultY = (double)y * this.sy + (double)this.dy;
            break;
        case 3:
            // A zero d1 or d3 skips the cross term, which gives the same result since integer
            // coordinates times 0 add nothing.
            if (this.d1 != 0.0D) {
                resultX = (double)x * this.d0 + (double)y * this.d1 + this.d2;
            } else {
                resultX = (double)x * this.d0 + this.d2;
            }

            if (this.d3 != 0.0D) {
                resultY = (double)x * this.d3 + (double)y * this.d4 + this.d5;
            } else {
                resultY = (double)y * this.d4 + this.d5;
            }
            break;
        default:
            System.err.println("Bad matrix type: " + this.type);
            return;
        }

        xs[index] = resultX < 0.0D ? (int)(resultX - 0.4999999999D) : (int)(resultX + 0.5D);
        ys[index] = resultY < 0.0D ? (int)(resultY - 0.4999999999D) : (int)(resultY + 0.5D);
    }

    /**
     * Scales a length along x by sx, rounding with Math.round, only for type 2. Types 1 and 3
     * return the value unchanged, as does an sx of exactly 1.
     */
    public int matApScX(int value) {
        if (this.type == 2) {
            if (this.sx != 1.0D) {
                value = (int)Math.round((double)value * this.sx);
            }

            return value;
        } else {
            return value;
        }
    }

    /**
     * Same as matApScX but along y with sy.
     */
    public int matApScY(int value) {
        if (this.type == 2) {
            if (this.sy != 1.0D) {
                value = (int)Math.round((double)value * this.sy);
            }

            return value;
        } else {
            return value;
        }
    }

    /**
     * Returns the transform that applies this matrix first and the argument second. For example, a
     * move of 3 followed by a scale of 0.5 gives dx round(3*0.5+0) = 2 and sx 0.5. The result type
     * is the larger of the two types. A null argument yields a copy. Integer offsets in types 1
     * and 2 are rounded at each step, so chained combines can drift.
     */
    public GmsMatrix combine(GmsMatrix matrix) {
        if (matrix == null) {
            return new GmsMatrix(this);
        } else {
            GmsMatrix result = new GmsMatrix(this);
            if (result == null) {
                return null;
            } else {
                switch(this.type) {
                case 1:
                    switch(matrix.type) {
                    case 1:
                        result.dx += matrix.dx;
                        result.dy += matrix.dy;
                        break;
                    case 2:
                        result.type = 2;
                        result.dx = (int)Math.round((double)this.dx * matrix.sx + (double)matrix.dx);
                        result.dy = (int)Math.round((double)this.dy * matrix.sy + (double)matrix.dy);
                        result.sx = matrix.sx;
                        result.sy = matrix.sy;
                        break;
                    case 3:
                        result.type = 3;
                        // A move's identity part leaves the argument's coefficients as they are,
                        // and only the constant terms pick up the move.
                        result.d0 = 1.0D * matrix.d0 + 0.0D * matrix.d1;
                        result.d1 = 0.0D * matrix.d0 + 1.0D * matrix.d1;
                        result.d2 = (double)this.dx * matrix.d0 + (double)this.dy * matrix.d1 + matrix.d2;
                        result.d3 = 1.0D * matrix.d3 + 0.0D * matrix.d4;
                        result.d4 = 0.0D * matrix.d3 + 1.0D * matrix.d4;
                        result.d5 = (double)this.dx * matrix.d3 + (double)this.dy * matrix.d4 + matrix.d5;
                    }
                    break;
                case 2:
                    switch(matrix.type) {
                    case 1:
                        result.dx += matrix.dx;
                        result.dy += matrix.dy;
                        break;
                    case 2:
                        result.dx = (int)Math.round((double)this.dx * matrix.sx + (double)matrix.dx);
                        result.dy = (int)Math.round((double)this.dy * matrix.sy + (double)matrix.dy);
                        result.sx = this.sx * matrix.sx;
                        result.sy = this.sy * matrix.sy;
                        break;
                    case 3:
                        result.type = 3;
                        // The scale enters column-wise: sx multiplies the x coefficients d0 and
                        // d3, and sy multiplies the y coefficients d1 and d4.
                        result.d0 = this.sx * matrix.d0 + 0.0D * matrix.d1;
                        result.d1 = 0.0D * matrix.d0 + this.sy * matrix.d1;
                        result.d2 = (double)this.dx * matrix.d0 + (double)this.dy * matrix.d1 + matrix.d2;
                        result.d3 = this.sx * matrix.d3 + 0.0D * matrix.d4;
                        result.d4 = 0.0D * matrix.d3 + this.sy * matrix.d4;
                        result.d5 = (double)this.dx * matrix.d3 + (double)this.dy * matrix.d4 + matrix.d5;
                    }
                    break;
                case 3:
                    switch(matrix.type) {
                    case 1:
                        result.d2 += (double)matrix.dx;
                        result.d5 += (double)matrix.dy;
                        break;
                    case 2:
                        // Scaling after an affine map scales each whole row, constant term
                        // included, then adds the offset.
                        result.d0 *= matrix.sx;
                        result.d1 *= matrix.sx;
                        result.d2 *= matrix.sx;
                        result.d2 += (double)matrix.dx;
                        result.d3 *= matrix.sy;
                        result.d4 *= matrix.sy;
                        result.d5 *= matrix.sy;
                        result.d5 += (double)matrix.dy;
                        break;
                    case 3:
                        // Each result row is the argument's row applied to this matrix's columns,
                        // which is the usual 2x3 composition.
                        result.d0 = this.d0 * matrix.d0 + this.d3 * matrix.d1;
                        result.d1 = this.d1 * matrix.d0 + this.d4 * matrix.d1;
                        result.d2 = this.d2 * matrix.d0 + this.d5 * matrix.d1 + matrix.d2;
                        result.d3 = this.d0 * matrix.d3 + this.d3 * matrix.d4;
                        result.d4 = this.d1 * matrix.d3 + this.d4 * matrix.d4;
                        result.d5 = this.d2 * matrix.d3 + this.d5 * matrix.d4 + matrix.d5;
                    }
                }

                return result;
            }
        }
    }

    /**
     * Like combine, except that a move or scale in the argument replaces the one recorded in this
     * matrix instead of stacking on it. For example, new GmsMatrix(5, 0) combined with new
     * GmsMatrix(8, 0) gets dx 8, not 13. A null argument yields a copy.
     */
    public GmsMatrix dtm_combine(GmsMatrix matrix) {
        if (matrix == null) {
            return new GmsMatrix(this);
        } else {
            GmsMatrix result = new GmsMatrix(this);
            if (result == null) {
                return null;
            } else {
                // A scale counts only if its has_scalex or has_scaley flag is set; otherwise 1 is
                // used.
                double scaleX = this.has_scalex ? this.sx : 1.0D;
                double scaleY = this.has_scaley ? this.sy : 1.0D;
                switch(this.type) {
                case 1:
                case 2:
                    switch(matrix.type) {
                    case 1:
                        if (matrix.has_movex) {
                            result.shiftX = matrix.dx;
                            result.has_movex = true;
                        }

                        if (matrix.has_movey) {
                            result.shiftY = matrix.dy;
                            result.has_movey = true;
                        }

                        // dx and dy are rebuilt as the recorded move plus the recorded scale
                        // offset.
                        result.dx = result.shiftX + result.offsetX;
                        result.dy = result.shiftY + result.offsetY;
                        break;
                    case 2:
                        result.type = 2;
                        if (matrix.has_scalex) {
                            result.offsetX = matrix.dx;
                            result.sx = matrix.sx;
                            result.has_scalex = true;
                        }

                        if (matrix.has_scaley) {
                            result.offsetY = matrix.dy;
                            result.sy = matrix.sy;
                            result.has_scaley = true;
                        }

                        // The recorded move is scaled by the new sx before the offset is added. A
                        // move of 10 followed by scale 2 with offset 3 gives dx 23.
                        result.dx = (int)Math.round((double)result.shiftX * result.sx + (double)result.offsetX);
                        result.dy = (int)Math.round((double)result.shiftY * result.sy + (double)result.offsetY);
                        break;
                    case 3:
                        result.type = 3;
                        result.d0 = scaleX * matrix.d0 + 0.0D * matrix.d1;
                        result.d1 = 0.0D * matrix.d0 + scaleY * matrix.d1;
                        // The move fed into the argument's map is this matrix's dx and dy, not the
                        // separate recorded parts.
                        result.d2 = (double)this.dx * matrix.d0 + (double)this.dy * matrix.d1 + matrix.d2;
                        result.d3 = scaleX * matrix.d3 + 0.0D * matrix.d4;
                        result.d4 = 0.0D * matrix.d3 + scaleY * matrix.d4;
                        result.d5 = (double)this.dx * matrix.d3 + (double)this.dy * matrix.d4 + matrix.d5;
                    }
                    break;
                case 3:
                    switch(matrix.type) {
                    case 1:
                        // replace the previous move with the new one
                        if (matrix.has_movex) {
                            result.d2 -= (double)this.shiftX;
                            result.shiftX = matrix.dx;
                            result.has_movex = true;
                            result.d2 += (double)result.shiftX;
                        }

                        if (matrix.has_movey) {
                            result.d5 -= (double)this.shiftY;
                            result.shiftY = matrix.dy;
                            result.has_movey = true;
                            result.d5 += (double)result.shiftY;
                        }
                        break;
                    case 2:
                        // undo the previous scale before applying the new one
                        if (matrix.has_scalex) {
                            if (this.has_scalex) {
                                // The earlier scale step is reversed: d0 and d1 are divided by the
                                // old scale, and the old offset is subtracted from d2 before it
                                // too is divided. Example: d0 2 and d2 4 with old offset 4 become
                                // d0 1 and d2 0. A new sx of 3 with offset 1 then gives d0 3 and
                                // d2 1.
                                result.d0 /= scaleX;
                                result.d1 /= scaleX;
                                result.d2 -= (double)this.offsetX;
                                result.d2 /= scaleX;
                            }

                            result.offsetX = matrix.dx;
                            result.sx = matrix.sx;
                            result.has_scalex = true;
                            result.d0 *= result.sx;
                            result.d1 *= result.sx;
                            result.d2 *= result.sx;
                            result.d2 += (double)result.offsetX;
                        }

                        if (matrix.has_scaley) {
                            if (this.has_scaley) {
                                result.d3 /= scaleY;
                                result.d4 /= scaleY;
                                result.d5 -= (double)this.offsetY;
                                result.d5 /= scaleY;
                            }

                            result.offsetY = matrix.dy;
                            result.sy = matrix.sy;
                            result.has_scaley = true;
                            result.d3 *= result.sy;
                            result.d4 *= result.sy;
                            result.d5 *= result.sy;
                            result.d5 += (double)result.offsetY;
                        }
                        break;
                    case 3:
                        // The argument's affine map replaces this matrix's own coefficients. Only
                        // the recorded scale and the sum of the move and scale offset carry over.
                        int moveX = this.shiftX + this.offsetX;
                        int moveY = this.shiftY + this.offsetY;
                        result.d0 = scaleX * matrix.d0 + 0.0D * matrix.d1;
                        result.d1 = 0.0D * matrix.d0 + scaleY * matrix.d1;
                        result.d2 = (double)moveX * matrix.d0 + (double)moveY * matrix.d1 + matrix.d2;
                        result.d3 = scaleX * matrix.d3 + 0.0D * matrix.d4;
                        result.d4 = 0.0D * matrix.d3 + scaleY * matrix.d4;
                        result.d5 = (double)moveX * matrix.d3 + (double)moveY * matrix.d4 + matrix.d5;
                    }
                }

                return result;
            }
        }
    }

    /**
     * Inverts only the scale-and-move form, reading just sx, sy, dx and dy, since x = (x' -
     * dx)/sx. For example, sx 2 with dx 10 gives sx 0.5 and dx -5. The offset is rounded, so dx 3
     * with sx 2 gives round(-1.5) = -1.
     */
    public GmsMatrix inverseOf() {
        double scaleX = this.sx;
        double moveX = (double)this.dx;
        double scaleY = this.sy;
        double moveY = (double)this.dy;
        double inverseScaleX = 1.0D / scaleX;
        double inverseScaleY = 1.0D / scaleY;
        int inverseDx = (int)Math.round(-moveX / scaleX);
        int inverseDy = (int)Math.round(-moveY / scaleY);
        return new GmsMatrix(inverseDx, inverseDy, inverseScaleX, inverseScaleY);
    }

    /**
     * Text form: a tag for the type followed by that type's fields in declaration order.
     */
    @Override
    public String toString() {
        switch(this.type) {
        case 1:
            return "t2s " + this.dx + " " + this.dy;
        case 2:
            return "s2d " + this.dx + " " + this.dy + " " + this.sx + " " + this.sy;
        case 3:
            return "m23 " + this.d0 + " " + this.d1 + " " + this.d2 + " " + this.d3 + " " + this.d4 + " " + this.d5;
        default:
            return "Unknown GmsMatrix";
        }
    }
}
