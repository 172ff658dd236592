/*
 * Stateless static helpers for the games: a table of setting defaults, the gaussian profile of
 * holes and fields, contact resolution, and a picture warp. The contact helpers take positions and
 * speeds as plain doubles and return a new array of positions and speeds, or null when nothing
 * touches; the caller copies the values back. ygauss and atanderivgauss share the profile
 * sign*exp(-(d/r)^2), one giving level radii and the other slope angles.
 */
package la.daube.photochiotte;

/**
 * The games' physics and maths: the defaults of their settings, the gaussian profile of the holes
 * and fields, ball against ball, ball against a wall, and the picture warped around the fields.
 */
public class ballz {

    /**
     * Defaults of the games' settings: row 4 for "4param0".."4param17" (bounce curve and bounce
     * hit), row 5 for "5param0".."5param17" (tilt). The other rows are unused.
     */
    public static final double[][] defaut = {
            {}, {}, {}, {},
            // fields bound, ms per tick, field push, unused, hole pull radius (diameters), bumper
            // reach (diameters), shake length, shake drift, aim help, wall jitter, wall give, shot
            // strength, friction, wall completeness, ball diameter, friction in a hole, field
            // radius, hole pull
            {4, 9, 0.05, 0, 3, 1, 0.05, 1, 1, 0.06, 0.01, 1, 0.02, 0.5, 0.002, 1, 0.015, 0.05},
            // unused, ms per tick, friction in a hole, base friction, hole radius (diameters),
            // bumper reach (diameters), tilt event length, tilt drift, wall jitter, unused, ball
            // diameter (m), 6 unused, hole pull
            {0, 9, 0.5, 0.05, 2, 1, 0.05, 20, 0.06, 0, 0.004, 0, 0, 0, 0, 0, 0, 2},
    };

    /**
     * The radii, as fractions of a hole's (sign -1) or a field's (sign +1) radius, where its
     * gaussian profile sign*exp(-(d/r)^2) reaches the levels sign*k/n, k = 1..n-1; [0] is the
     * whole radius.
     */
    public static double[] ygauss(int n, double sign) {
        // n must be at least 1; with n = 1 the loop is skipped and the result is {1}.
        double[] radii = new double[n];
        radii[0] = 1;
        // The level radius for k = 1, sqrt(ln n), divides every radius, so radii[1] is 1 like
        // radii[0] and higher levels sit closer in.
        double outer = Math.sqrt(Math.log(n));
        for (int k = 1; k < n; k++) {
            // Solving exp(-u^2) = k/n gives u = sqrt(-ln(k/n)); for n = 4, k = 2 gives 0.833 /
            // 1.177 = 0.707 and k = 3 gives 0.536 / 1.177 = 0.456.
            radii[k] = Math.sqrt(-Math.log((double) k / n)) / outer;
        }
        return radii;
    }

    /**
     * The slope angle of the profile sign*r*exp(-(d/r)^2) of a hole (sign -1) or a field (sign +1)
     * of radius r at the distance d from its centre: positive towards a hole's centre, negative
     * away from a field's.
     */
    public static double atanderivgauss(double sign, double d, double r) {
        double u = d / r;
        // The derivative of sign*r*exp(-u^2) in d is -sign*2u*exp(-u^2); it peaks at u = 0.707,
        // where for a hole the angle is atan(0.858) = 0.709 rad.
        return Math.atan(-sign * 2 * u * Math.exp(-u * u));
    }

    /**
     * Two balls of diameter diam in contact (their distance under diam times the cosine of their
     * mean slope): they are set apart at that distance along the line of their centres and, when
     * they close in, exchange the speed along that line, less what their frictions take. A fixed
     * ball does not move. Gives {xA, yA, xB, yB, vxA, vyA, vxB, vyB}, or null when they are apart
     * or at the same point.
     */
    public static double[] collision(double diam, boolean fixedA, double angA, double fricA, double xA, double yA, double vxA, double vyA, double axA, double ayA,
                                     boolean fixedB, double angB, double fricB, double xB, double yB, double vxB, double vyB, double axB, double ayB) {
        // A steeper mean slope brings the centres closer at contact, e.g. 60 degrees gives half a
        // diameter; abs allows either sign of slope.
        double contact = diam * Math.abs(Math.cos((angA + angB) / 2));
        double dx = xB - xA;
        double dy = yB - yA;
        double d = Math.sqrt(dx * dx + dy * dy);
        // At zero distance there is no line of centres, and two fixed balls cannot move.
        if (d >= contact || d == 0 || (fixedA && fixedB)) {
            return null;
        }
        double nx = dx / d;
        double ny = dy / d;
        // the share of the move and of the speed change of each ball
        double shareA = fixedA ? 0 : fixedB ? 1 : 0.5;
        double shareB = 1 - shareA;
        double overlap = contact - d;
        // The overlap is split by the shares, e.g. contact 1 at distance 0.8 moves each free ball
        // 0.1 apart.
        double[] out = {xA - nx * overlap * shareA, yA - ny * overlap * shareA, xB + nx * overlap * shareB, yB + ny * overlap * shareB, vxA, vyA, vxB, vyB};
        // The speed of B relative to A along the line from A to B; negative means the gap is
        // shrinking.
        double closing = (vxB - vxA) * nx + (vyB - vyA) * ny;
        if (closing < 0) {
            // Mean friction lowered from 1 and kept in 0 to 1, e.g. frictions 0.02 each give 0.98.
            double restitution = Math.max(0, Math.min(1, 1 - (fricA + fricB) / 2));
            // With restitution 1, speeds 1 and -1 along the line give closing -2 and impulse 4,
            // and halves of it swap the two speeds to -1 and 1.
            double impulse = -(1 + restitution) * closing;
            out[4] -= impulse * shareA * nx;
            out[5] -= impulse * shareA * ny;
            out[6] += impulse * shareB * nx;
            out[7] += impulse * shareB * ny;
        }
        return out;
    }

    /**
     * The point of the segment (x1, y1)-(x2, y2) nearest to (px, py), or null when it is r or
     * more away.
     */
    public static double[] hifisinrange(double x1, double y1, double x2, double y2, double px, double py, double r) {
        double sx = x2 - x1;
        double sy = y2 - y1;
        double length2 = sx * sx + sy * sy;
        // The projection parameter is clamped to 0 to 1, so the point stays on the segment; a
        // zero-length segment gives its start.
        double t = length2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - x1) * sx + (py - y1) * sy) / length2));
        double cx = x1 + t * sx;
        double cy = y1 + t * sy;
        // Squared distances avoid a square root; a distance of exactly r counts as out of range.
        if ((px - cx) * (px - cx) + (py - cy) * (py - cy) >= r * r) {
            return null;
        }
        return new double[]{cx, cy};
    }

    /**
     * A ball of radius r at (x, y) with speed (vx, vy) touching the point (px, py), moving at
     * (pvx, pvy): it is set at r from the point and, when it closes in, bounces off it. Gives
     * {x, y, px, py, vx, vy}, or null when the point is at the ball's centre and the ball still.
     */
    public static double[] replassage(double r, boolean corrected, double x, double y, double vx, double vy, boolean fixed, double px, double py, double pvx, double pvy) {
        double dx = x - px;
        double dy = y - py;
        double d = Math.sqrt(dx * dx + dy * dy);
        double rvx = vx - pvx;
        double rvy = vy - pvy;
        if (d == 0) {
            // the way out is back where the ball came from
            double v = Math.sqrt(rvx * rvx + rvy * rvy);
            if (v == 0) {
                return null;
            }
            dx = -rvx;
            dy = -rvy;
            d = v;
        }
        double nx = dx / d;
        double ny = dy / d;
        // Only the relative speed along the normal is reflected, and only when closing; the
        // position is set to r either way.
        double closing = rvx * nx + rvy * ny;
        if (closing < 0) {
            rvx -= 2 * closing * nx;
            rvy -= 2 * closing * ny;
        }
        // The ball is put on the circle of radius r around the point, and the point's speed is
        // added back to the reflected relative speed.
        return new double[]{px + nx * r, py + ny * r, px, py, rvx + pvx, rvy + pvy};
    }

    /**
     * As replassage, and {..., pushx, pushy}: the push that the ball gives the point.
     */
    public static double[] replassagepousse(double r, boolean corrected, double x, double y, double vx, double vy, boolean fixed, double px, double py, double pvx, double pvy) {
        double[] bounce = replassage(r, corrected, x, y, vx, vy, fixed, px, py, pvx, pvy);
        if (bounce == null) {
            return null;
        }
        // The push is the speed the ball lost, e.g. vx 3 reflected to -3 off a still point gives
        // 6.
        return new double[]{bounce[0], bounce[1], bounce[2], bounce[3], bounce[4], bounce[5], vx - bounce[4], vy - bounce[5]};
    }

    /**
     * The picture pixels of w x h warped around the first n centres {x, y, radius}: within a
     * radius the picture is magnified towards the centre, the most at the centre.
     */
    public static int[] transformation(int[] pixels, int w, int h, double[][] centres, int n) {
        // Each output pixel samples one source point, so the result has no gaps.
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double sx = x;
                double sy = y;
                for (int j = 0; j < n; j++) {
                    double dx = x - centres[j][0];
                    double dy = y - centres[j][1];
                    // The squared distance in radii; at u2 of 1 or more the centre has no effect.
                    double u2 = (dx * dx + dy * dy) / (centres[j][2] * centres[j][2]);
                    if (u2 < 1) {
                        // The pull is 0.5 at a centre, sampling halfway in and so doubling the
                        // size there, and falls to about 0.009 at the rim; several centres add up.
                        double pull = 0.5 * Math.exp(-4 * u2);
                        sx -= dx * pull;
                        sy -= dy * pull;
                    }
                }
                // The source point is rounded and clamped into the picture.
                int ix = (int) Math.max(0, Math.min(w - 1, Math.round(sx)));
                int iy = (int) Math.max(0, Math.min(h - 1, Math.round(sy)));
                out[y * w + x] = pixels[iy * w + ix];
            }
        }
        return out;
    }
}
