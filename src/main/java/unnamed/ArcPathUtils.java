package unnamed;

import android.graphics.Path;
import android.graphics.PointF;

/**
 * Builds ring-sector (or pie-slice) paths from angles in degrees.
 */
public class ArcPathUtils {

    private ArcPathUtils() {
    }

    /**
     * Adds to the path the sector between the two radii from startAngle over sweepAngle (degrees, clockwise from
     * the x axis); the arcs are made of straight segments at most maxStepDegrees apart. With toCenter the inner
     * edge is the centre point itself (a pie slice) instead of the inner arc.
     */
    public static void buildArcDegrees(PointF center, float innerRadius, float outerRadius, float startAngle,
                                       float sweepAngle, int maxStepDegrees, boolean toCenter, Path path) {
        // A zero sweep adds nothing to the path, not even a lone point.
        if (sweepAngle == 0) {
            return;
        }
        // Enough segments that none spans more than maxStepDegrees, with that step taken as at
        // least 1. For example, 100 degrees at most 30 apart gives ceil(3.33) = 4 steps of 25
        // degrees.
        int steps = Math.max(1, (int) Math.ceil(Math.abs(sweepAngle) / Math.max(1, maxStepDegrees)));
        // Keeps the sign, so a negative sweep runs the other way round.
        float step = sweepAngle / steps;

        // steps + 1 points, so both ends of the outer arc are included.
        for (int i = 0; i <= steps; i++) {
            double a = Math.toRadians(startAngle + step * i);
            float x = (float) (center.x + outerRadius * Math.cos(a));
            float y = (float) (center.y + outerRadius * Math.sin(a));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }

        // A radius of zero or less also gives a pie slice.
        if (toCenter || innerRadius <= 0) {
            path.lineTo(center.x, center.y);
        } else {
            // The inner arc is walked backwards so the outline returns without crossing itself.
            for (int i = steps; i >= 0; i--) {
                double a = Math.toRadians(startAngle + step * i);
                path.lineTo((float) (center.x + innerRadius * Math.cos(a)), (float) (center.y + innerRadius * Math.sin(a)));
            }
        }
        path.close();
    }
}
