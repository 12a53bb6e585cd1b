/*
 * Builds the app's icons as Compose vector images from path commands on a 24-by-24 grid, with y
 * growing downward. A private map ties each icon id to a PathBuilder lambda. AppIcon asks iconFor
 * for an ImageVector, keeps it across recompositions for the same name and stroke width, and
 * passes it to the Material3 Icon, which scales and tints it. iconFor replays the chosen lambda
 * into a fresh PathBuilder and adds the recorded nodes as one white path, either filled or stroked
 * depending on whether the id is in FILLED.
 */
package com.meldenor.app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.meldenor.app.ui.theme.White

/** Icon id -> 24x24 canvas path drawing. */
private val paths: Map<String, PathBuilder.() -> Unit> = mapOf(
    "home" to {
        // The outline starts on the left wall at (3,12), climbs to the roof apex (12,3) and runs
        // down the right wall; home is not in FILLED, so only this outline is stroked.
        moveTo(3f, 12f); lineTo(12f, 3f); lineTo(21f, 12f); lineTo(21f, 21f)
        // The arc is a radius-2 corner from (21,21) to (19,23). Sweep true turns clockwise on
        // screen, so the corner bulges outward. The door is a notch in the outline (x 15 to 9, up
        // to y 16), not a separate shape.
        arcTo(2f, 2f, 0f, false, true, 19f, 23f); lineTo(15f, 23f); lineTo(15f, 16f); lineTo(9f, 16f); lineTo(9f, 23f)
        lineTo(5f, 23f); arcTo(2f, 2f, 0f, false, true, 3f, 21f); lineTo(3f, 12f); close()
    },
    "homeFill" to {
        // This outline is traced counter-clockwise on screen, so its corner arcs use sweep false
        // to bulge outward. Because homeFill is filled, the door notch between x 9 and 15 above y
        // 15 stays empty.
        moveTo(12f, 2.5f); lineTo(2f, 11f); lineTo(2f, 21f); arcTo(1.5f, 1.5f, 0f, false, false, 3.5f, 22.5f)
        lineTo(9f, 22.5f); lineTo(9f, 15f); lineTo(15f, 15f); lineTo(15f, 22.5f); lineTo(20.5f, 22.5f)
        arcTo(1.5f, 1.5f, 0f, false, false, 22f, 21f); lineTo(22f, 11f); lineTo(12f, 2.5f); close()
    },
    "search" to {
        // An endpoint arc cannot draw a full circle because its start and end would coincide, so
        // the lens is two large-arc halves of radius 7 between (11,4) and (11,18), centred at
        // (11,11).
        moveTo(11f, 4f); arcTo(7f, 7f, 0f, true, true, 11f, 18f); arcTo(7f, 7f, 0f, true, true, 11f, 4f); close()
        // The lens edge at 45 degrees lies at 11 + 7 × 0.707 ≈ 15.95, so the handle starting at
        // 16.5 begins just outside the circle.
        moveTo(20f, 20f); lineTo(16.5f, 16.5f)
    },
    "collection" to {
        // These are three closed rectangles: a tall left column from x 4 to 9, and a right column
        // split into y 4..13 and y 16..20 with a 3-unit gap between them.
        moveTo(4f, 4f); lineTo(9f, 4f); lineTo(9f, 20f); lineTo(4f, 20f); close()
        moveTo(15f, 4f); lineTo(20f, 4f); lineTo(20f, 13f); lineTo(15f, 13f); close()
        moveTo(15f, 16f); lineTo(20f, 16f); lineTo(20f, 20f); lineTo(15f, 20f); close()
    },
    "download" to {
        // The shaft stops at y 16, two units short of the arrow tip at (12,18). Each moveTo starts
        // a new open stroke.
        moveTo(12f, 4f); lineTo(12f, 16f); moveTo(6f, 12f); lineTo(12f, 18f); lineTo(18f, 12f)
        moveTo(4f, 20f); lineTo(20f, 20f)
    },
    "user" to {
        // The head is a circle of radius 4 centred at (12,8), drawn as two half arcs.
        moveTo(12f, 4f); arcTo(4f, 4f, 0f, true, true, 12f, 12f); arcTo(4f, 4f, 0f, true, true, 12f, 4f); close()
        // The control points sit 4.4 units (about 0.55 × 8) from the ends, so each curve
        // approximates a quarter circle of radius 8 centred at (12,21). Together they form the
        // shoulders.
        moveTo(4f, 21f); curveTo(4f, 16.6f, 7.6f, 13f, 12f, 13f); curveTo(16.4f, 13f, 20f, 16.6f, 20f, 21f)
    },
    "play" to { moveTo(8f, 5f); lineTo(20f, 12f); lineTo(8f, 19f); close() },
    "brightness" to {
        // The core is a circle of radius 4 centred at (12,12). Its edge at 16 leaves a 4-unit gap
        // before each straight ray.
        moveTo(12f, 8f); arcTo(4f, 4f, 0f, true, true, 12f, 16f); arcTo(4f, 4f, 0f, true, true, 12f, 8f); close()
        moveTo(12f, 1.5f); lineTo(12f, 4f); moveTo(12f, 20f); lineTo(12f, 22.5f)
        moveTo(1.5f, 12f); lineTo(4f, 12f); moveTo(20f, 12f); lineTo(22.5f, 12f)
        // The diagonal rays run from 7.4√2 ≈ 10.47 to 5.6√2 ≈ 7.92 units from the centre. This
        // matches the straight rays, which span 8 to 10.5.
        moveTo(4.6f, 4.6f); lineTo(6.4f, 6.4f); moveTo(17.6f, 17.6f); lineTo(19.4f, 19.4f)
        moveTo(19.4f, 4.6f); lineTo(17.6f, 6.4f); moveTo(6.4f, 17.6f); lineTo(4.6f, 19.4f)
    },
    "volume" to {
        // The speaker body is one closed polygon: a box from x 3 to 7 opening into a cone that
        // reaches x 12.
        moveTo(3f, 9f); lineTo(7f, 9f); lineTo(12f, 4.5f); lineTo(12f, 19.5f); lineTo(7f, 15f); lineTo(3f, 15f); close()
        // Both controls sit at x 17.8, so this wave bulges right from (16,8.5) to (16,15.5). The
        // next line draws a taller, wider copy.
        moveTo(16f, 8.5f); curveTo(17.8f, 10.3f, 17.8f, 13.7f, 16f, 15.5f)
        moveTo(19f, 5.5f); curveTo(22.2f, 8.7f, 22.2f, 15.3f, 19f, 18.5f)
    },
    "volume-off" to {
        moveTo(3f, 9f); lineTo(7f, 9f); lineTo(12f, 4.5f); lineTo(12f, 19.5f); lineTo(7f, 15f); lineTo(3f, 15f); close()
        // Two 5-unit diagonals cross at (19,12) to form the X.
        moveTo(16.5f, 9.5f); lineTo(21.5f, 14.5f); moveTo(21.5f, 9.5f); lineTo(16.5f, 14.5f)
    },
    "expand" to {
        // There are four open brackets, each with its corner pushed out to a grid corner such as
        // (4,3) or (20,21).
        moveTo(9f, 3f); lineTo(4f, 3f); lineTo(4f, 8f); moveTo(15f, 3f); lineTo(20f, 3f); lineTo(20f, 8f)
        moveTo(9f, 21f); lineTo(4f, 21f); lineTo(4f, 16f); moveTo(15f, 21f); lineTo(20f, 21f); lineTo(20f, 16f)
    },
    "shrink" to {
        // These are the same brackets with their corners turned inward to (9,9), (15,9), (9,15)
        // and (15,15).
        moveTo(4f, 9f); lineTo(9f, 9f); lineTo(9f, 4f); moveTo(20f, 9f); lineTo(15f, 9f); lineTo(15f, 4f)
        moveTo(4f, 15f); lineTo(9f, 15f); lineTo(9f, 20f); moveTo(20f, 15f); lineTo(15f, 15f); lineTo(15f, 20f)
    },
    "pause" to {
        // Relative moves from (7,4) go 3 right, 16 down and 3 back, which gives a 3-by-16 bar.
        // Because pause is in FILLED, the bar is painted solid.
        moveTo(7f, 4f); horizontalLineToRelative(3f); verticalLineToRelative(16f); horizontalLineToRelative(-3f); close()
        // The second bar spans x 14 to 17, leaving a 4-unit gap after the first.
        moveTo(14f, 4f); horizontalLineToRelative(3f); verticalLineToRelative(16f); horizontalLineToRelative(-3f); close()
    },
    "replay10" to {
        // The control offsets of 4.4 make each curve a quarter circle of radius 8 centred at
        // (12,13). The arc runs from the top through the left and bottom to (20,13), leaving the
        // upper-right quadrant open.
        moveTo(12f, 5f); curveTo(7.6f, 5f, 4f, 8.6f, 4f, 13f); curveTo(4f, 17.4f, 7.6f, 21f, 12f, 21f)
        curveTo(16.4f, 21f, 20f, 17.4f, 20f, 13f)
        // Each barb restarts at (12,5) with moveTo, so the two strokes meet there as an arrowhead.
        moveTo(12f, 5f); lineTo(15f, 2f); moveTo(12f, 5f); lineTo(15f, 8f)
    },
    "forward10" to {
        // This mirrors replay10 about x 12: the arc runs clockwise from the top, and the barbs
        // point left.
        moveTo(12f, 5f); curveTo(16.4f, 5f, 20f, 8.6f, 20f, 13f); curveTo(20f, 17.4f, 16.4f, 21f, 12f, 21f)
        curveTo(7.6f, 21f, 4f, 17.4f, 4f, 13f)
        moveTo(12f, 5f); lineTo(9f, 2f); moveTo(12f, 5f); lineTo(9f, 8f)
    },
    "plus" to { moveTo(12f, 5f); lineTo(12f, 19f); moveTo(5f, 12f); lineTo(19f, 12f) },
    "check" to { moveTo(5f, 13f); lineTo(9f, 17f); lineTo(19f, 7f) },
    "info" to {
        // The outer ring has radius 9 around the centre (12,12).
        moveTo(3f, 12f); arcTo(9f, 9f, 0f, true, true, 21f, 12f); arcTo(9f, 9f, 0f, true, true, 3f, 12f); close()
        // The 0.5-unit segment at y 7 gets round caps that extend one unit at each end under the
        // default width of 2, so it renders as a dot about 2.5 units tall.
        moveTo(12f, 11f); lineTo(12f, 17f); moveTo(12f, 7f); lineTo(12f, 7.5f)
    },
    "share" to {
        // The three nodes are circles of radius 2.5 centred at (6,12), (18,6) and (18,18).
        moveTo(3.5f, 12f); arcTo(2.5f, 2.5f, 0f, true, true, 8.5f, 12f); arcTo(2.5f, 2.5f, 0f, true, true, 3.5f, 12f); close()
        moveTo(15.5f, 6f); arcTo(2.5f, 2.5f, 0f, true, true, 20.5f, 6f); arcTo(2.5f, 2.5f, 0f, true, true, 15.5f, 6f); close()
        moveTo(15.5f, 18f); arcTo(2.5f, 2.5f, 0f, true, true, 20.5f, 18f); arcTo(2.5f, 2.5f, 0f, true, true, 15.5f, 18f); close()
        // The connectors start at the left node's edge (x 8.5) and end near the right nodes at x
        // 16.
        moveTo(8.5f, 11f); lineTo(16f, 7f); moveTo(8.5f, 13f); lineTo(16f, 17f)
    },
    "thumbs" to {
        // Thumbs is filled. The cuff rectangle (x 4..7) and the hand are separate closed subpaths,
        // so the strip from x 7 to 10 stays unpainted between them.
        moveTo(7f, 10f); lineTo(7f, 20f); lineTo(4f, 20f); lineTo(4f, 10f); close()
        // The hand outline rises to a rounded knuckle centred near (15,3) before running right
        // along y 8.
        moveTo(10f, 10f); lineTo(13f, 3f); curveTo(13f, 1.9f, 13.9f, 1f, 15f, 1f); curveTo(16.1f, 1f, 17f, 1.9f, 17f, 3f)
        lineTo(17f, 8f); lineTo(22f, 8f); curveTo(23.1f, 8f, 24f, 8.9f, 24f, 10f); lineTo(22f, 18f)
        curveTo(22f, 19.1f, 21.1f, 20f, 20f, 20f); lineTo(10f, 20f); close()
    },
    "star" to {
        // The star has ten vertices alternating outer tips and inner corners, starting at the top
        // tip (12,2). close() joins (9,9) back to the start.
        moveTo(12f, 2f); lineTo(15f, 9f); lineTo(22f, 9.8f); lineTo(16.8f, 14.7f); lineTo(18.4f, 22f)
        lineTo(12f, 18.3f); lineTo(5.6f, 22f); lineTo(7.2f, 14.7f); lineTo(2f, 9.8f); lineTo(9f, 9f); close()
    },
    "mute" to {
        // The speaker is a closed polygon with a cone from (12,5) to (12,19).
        moveTo(4f, 9f); lineTo(4f, 15f); lineTo(7f, 15f); lineTo(12f, 19f); lineTo(12f, 5f); lineTo(7f, 9f); close()
        // The X spans 4 units across (x 16..20) and 6 units down (y 9..15).
        moveTo(16f, 9f); lineTo(20f, 15f); moveTo(20f, 9f); lineTo(16f, 15f)
    },
    "unmute" to {
        moveTo(4f, 9f); lineTo(4f, 15f); lineTo(7f, 15f); lineTo(12f, 19f); lineTo(12f, 5f); lineTo(7f, 9f); close()
        // The chord of 8 is shorter than the diameter of 10, so the small clockwise arc bulges
        // right of x 16. The next arc does the same with radius 9 over a chord of 14.
        moveTo(16f, 8f); arcTo(5f, 5f, 0f, false, true, 16f, 16f)
        moveTo(19f, 5f); arcTo(9f, 9f, 0f, false, true, 19f, 19f)
    },
    "bell" to {
        // The chord of 12 equals the diameter, so the arc is a half circle centred at (12,8).
        // Sweep true takes it over the top, and the curves then flare out to the rim at y 15.
        moveTo(6f, 8f); arcTo(6f, 6f, 0f, true, true, 18f, 8f); curveTo(18f, 13f, 20f, 15f, 20f, 15f); lineTo(4f, 15f)
        curveTo(4f, 15f, 6f, 13f, 6f, 8f); close()
        // The chord of 4 equals the diameter of the radius-2 arc, so sweep false draws a half
        // circle hanging below y 20 as the clapper.
        moveTo(10f, 20f); arcTo(2f, 2f, 0f, false, false, 14f, 20f)
    },
    "cast" to {
        // The frame is left open: it runs from (2,7) up, across, down and along the bottom to
        // (12,21), leaving the bottom-left corner for the arcs.
        moveTo(2f, 7f); lineTo(2f, 5f); arcTo(2f, 2f, 0f, false, true, 4f, 3f); lineTo(20f, 3f)
        arcTo(2f, 2f, 0f, false, true, 22f, 5f); lineTo(22f, 19f); arcTo(2f, 2f, 0f, false, true, 20f, 21f); lineTo(12f, 21f)
        // All three arcs are quarter circles centred on the frame corner (2,21), with radii 6, 2
        // and 10. The radius-10 arc ends exactly where the frame's bottom edge stops.
        moveTo(2f, 15f); arcTo(6f, 6f, 0f, false, true, 8f, 21f)
        moveTo(2f, 19f); arcTo(2f, 2f, 0f, false, true, 4f, 21f)
        moveTo(2f, 11f); arcTo(10f, 10f, 0f, false, true, 12f, 21f)
    },
    "back" to { moveTo(15f, 6f); lineTo(9f, 12f); lineTo(15f, 18f) },
    "chevron" to { moveTo(9f, 6f); lineTo(15f, 12f); lineTo(9f, 18f) },
    "chevronDown" to { moveTo(6f, 9f); lineTo(12f, 15f); lineTo(18f, 9f) },
    "more" to {
        // These circles of radius 1.5 are centred at (5,12), (12,12) and (19,12). "more" is not in
        // FILLED, so each one is stroked as a ring rather than a solid dot.
        moveTo(3.5f, 12f); arcTo(1.5f, 1.5f, 0f, true, true, 6.5f, 12f); arcTo(1.5f, 1.5f, 0f, true, true, 3.5f, 12f); close()
        moveTo(10.5f, 12f); arcTo(1.5f, 1.5f, 0f, true, true, 13.5f, 12f); arcTo(1.5f, 1.5f, 0f, true, true, 10.5f, 12f); close()
        moveTo(17.5f, 12f); arcTo(1.5f, 1.5f, 0f, true, true, 20.5f, 12f); arcTo(1.5f, 1.5f, 0f, true, true, 17.5f, 12f); close()
    },
    "close" to { moveTo(6f, 6f); lineTo(18f, 18f); moveTo(18f, 6f); lineTo(6f, 18f) },
    "chevron-left" to { moveTo(15f, 6f); lineTo(9f, 12f); lineTo(15f, 18f) },
    "chevron-right" to { moveTo(9f, 6f); lineTo(15f, 12f); lineTo(9f, 18f) },
    "skip-next" to { moveTo(5f, 5.5f); lineTo(15f, 12f); lineTo(5f, 18.5f); close(); moveTo(19f, 5.5f); lineTo(19f, 18.5f) },
    "subtitles" to {
        // The box is a rounded rectangle from x 3 to 21 and y 5 to 19, with corners of radius 2.
        moveTo(5f, 5f); lineTo(19f, 5f); arcTo(2f, 2f, 0f, false, true, 21f, 7f); lineTo(21f, 17f)
        arcTo(2f, 2f, 0f, false, true, 19f, 19f); lineTo(5f, 19f); arcTo(2f, 2f, 0f, false, true, 3f, 17f)
        lineTo(3f, 7f); arcTo(2f, 2f, 0f, false, true, 5f, 5f); close()
        // The caption lines are open strokes: two segments at y 12.5 and a longer one at y 15.5.
        moveTo(6.5f, 12.5f); lineTo(10.5f, 12.5f); moveTo(13f, 12.5f); lineTo(17.5f, 12.5f)
        moveTo(6.5f, 15.5f); lineTo(15f, 15.5f)
    },
    "minimize" to { moveTo(5f, 17f); lineTo(19f, 17f) },
    "speed" to { moveTo(4.5f, 17f); arcTo(8.5f, 8.5f, 0f, true, true, 19.5f, 17f); moveTo(12f, 13.5f); lineTo(15.5f, 9f) },
    "phone" to {
        // The body is a rounded rectangle from x 5 to 19 and y 2 to 22, with radius-2 corners.
        moveTo(5f, 4f); arcTo(2f, 2f, 0f, false, true, 7f, 2f); lineTo(17f, 2f); arcTo(2f, 2f, 0f, false, true, 19f, 4f)
        lineTo(19f, 20f); arcTo(2f, 2f, 0f, false, true, 17f, 22f); lineTo(7f, 22f); arcTo(2f, 2f, 0f, false, true, 5f, 20f); close()
        // This 4-unit line is centred on x 12, near the bottom edge.
        moveTo(10f, 18f); lineTo(14f, 18f)
    },
    "mail" to {
        // The flap is an open V from the left edge down to (12,13) and back up, starting two units
        // below the top edge.
        moveTo(3f, 5f); lineTo(21f, 5f); lineTo(21f, 19f); lineTo(3f, 19f); close()
        moveTo(3f, 7f); lineTo(12f, 13f); lineTo(21f, 7f)
    },
    "lock" to {
        // The body is a rectangle from x 5 to 19 and y 11 to 21.
        moveTo(5f, 11f); lineTo(19f, 11f); lineTo(19f, 21f); lineTo(5f, 21f); close()
        // The chord of 8 equals the diameter, so the radius-4 arc is a half circle over (12,7). It
        // forms the shackle, whose legs drop to the body at y 11.
        moveTo(8f, 11f); lineTo(8f, 7f); arcTo(4f, 4f, 0f, true, true, 16f, 7f); lineTo(16f, 11f)
    },
    "eye" to {
        // Each curve's first or last control point coincides with (2,12) or (22,12), so the almond
        // keeps sharp corners at both ends.
        moveTo(2f, 12f); curveTo(2f, 12f, 5.5f, 5f, 12f, 5f); curveTo(18.5f, 5f, 22f, 12f, 22f, 12f)
        curveTo(22f, 12f, 18.5f, 19f, 12f, 19f); curveTo(5.5f, 19f, 2f, 12f, 2f, 12f); close()
        // The pupil is a circle of radius 3 centred at (12,12).
        moveTo(9f, 12f); arcTo(3f, 3f, 0f, true, true, 15f, 12f); arcTo(3f, 3f, 0f, true, true, 9f, 12f); close()
    },
    "eye-off" to {
        // The eye struck through from corner to corner.
        moveTo(2f, 12f); curveTo(2f, 12f, 5.5f, 5f, 12f, 5f); curveTo(18.5f, 5f, 22f, 12f, 22f, 12f)
        // This outline matches eye, but no pupil subpath follows.
        curveTo(22f, 12f, 18.5f, 19f, 12f, 19f); curveTo(5.5f, 19f, 2f, 12f, 2f, 12f); close()
        moveTo(4f, 4f); lineTo(20f, 20f)
    },
    "arrow" to { moveTo(5f, 12f); lineTo(19f, 12f); moveTo(13f, 6f); lineTo(19f, 12f); lineTo(13f, 18f) },
    "arrowLeft" to { moveTo(19f, 12f); lineTo(5f, 12f); moveTo(11f, 6f); lineTo(5f, 12f); lineTo(11f, 18f) },
    "settings" to {
        // The hub is a circle of radius 3. The eight spokes start 7 units out.
        moveTo(9f, 12f); arcTo(3f, 3f, 0f, true, true, 15f, 12f); arcTo(3f, 3f, 0f, true, true, 9f, 12f); close()
        moveTo(12f, 2f); lineTo(12f, 5f); moveTo(12f, 19f); lineTo(12f, 22f)
        moveTo(2f, 12f); lineTo(5f, 12f); moveTo(19f, 12f); lineTo(22f, 12f)
        // The diagonal spokes end at 7.1√2 ≈ 10.04 units from the centre, matching the straight
        // spokes, which end at 10.
        moveTo(4.9f, 4.9f); lineTo(7f, 7f); moveTo(17f, 17f); lineTo(19.1f, 19.1f)
        moveTo(4.9f, 19.1f); lineTo(7f, 17f); moveTo(17f, 7f); lineTo(19.1f, 4.9f)
    },
    "logout" to {
        // The door is an open bracket from (9,21) around two radius-2 corners to (9,3).
        moveTo(9f, 21f); lineTo(5f, 21f); arcTo(2f, 2f, 0f, false, true, 3f, 19f); lineTo(3f, 5f)
        arcTo(2f, 2f, 0f, false, true, 5f, 3f); lineTo(9f, 3f)
        // The arrowhead's tip is at (21,12), and its shaft runs back to the bracket at x 9.
        moveTo(16f, 17f); lineTo(21f, 12f); lineTo(16f, 7f); moveTo(21f, 12f); lineTo(9f, 12f)
    },
    "edit" to {
        // The frame is an open box from (11,4) around the left and bottom to (20,13), leaving the
        // top-right corner open for the pencil.
        moveTo(11f, 4f); lineTo(4f, 4f); arcTo(2f, 2f, 0f, false, false, 2f, 6f); lineTo(2f, 20f)
        arcTo(2f, 2f, 0f, false, false, 4f, 22f); lineTo(18f, 22f); arcTo(2f, 2f, 0f, false, false, 20f, 20f); lineTo(20f, 13f)
        // The pencil is a closed outline from its rounded end near (20,4) down to the point at
        // (8,16).
        moveTo(18.5f, 2.5f); arcTo(2.1f, 2.1f, 0f, false, true, 21.5f, 5.5f); lineTo(12f, 15f); lineTo(8f, 16f); lineTo(9f, 12f); close()
    },
    "trash" to {
        // The lid line spans x 3 to 21 at y 6. The handle rises from it with radius-2 corners.
        moveTo(3f, 6f); lineTo(21f, 6f); moveTo(8f, 6f); lineTo(8f, 4f); arcTo(2f, 2f, 0f, false, true, 10f, 2f)
        lineTo(14f, 2f); arcTo(2f, 2f, 0f, false, true, 16f, 4f); lineTo(16f, 6f)
        moveTo(10f, 11f); lineTo(10f, 17f); moveTo(14f, 11f); lineTo(14f, 17f)
        // The body narrows from x 5..19 at the lid to x 6..18 at the bottom. Its corners use sweep
        // false because this side is traced counter-clockwise.
        moveTo(5f, 6f); lineTo(6f, 20f); arcTo(2f, 2f, 0f, false, false, 8f, 22f); lineTo(16f, 22f)
        arcTo(2f, 2f, 0f, false, false, 18f, 20f); lineTo(19f, 6f)
    },
    "heart" to {
        // Heart is filled. The two lobes are radius-5 arcs, and close() joins (14,21) back to the
        // start at (12,21).
        moveTo(12f, 21f); curveTo(4f, 16.5f, 4f, 10f, 4f, 10f); arcTo(5f, 5f, 0f, false, true, 13f, 7f)
        arcTo(5f, 5f, 0f, false, true, 22f, 10f); curveTo(22f, 16.5f, 14f, 21f, 14f, 21f); close()
    },
    "crown" to {
        // The crown polygon peaks at (4,8), (12,5) and (20,8), dips to (7,12) and (17,12), and
        // closes along the base from (18,20) to (6,20).
        moveTo(3f, 18f); lineTo(21f, 18f); moveTo(4f, 8f); lineTo(7f, 12f); lineTo(12f, 5f); lineTo(17f, 12f)
        lineTo(20f, 8f); lineTo(18f, 20f); lineTo(6f, 20f); close()
    },
    "sparkle" to {
        // The sparkle has four tips at (12,2), (21,11), (12,20) and (3,11). Its inner corners sit
        // 2 units off the centre lines at x 10 and 14.
        moveTo(12f, 2f); lineTo(14f, 9f); lineTo(21f, 11f); lineTo(14f, 13f); lineTo(12f, 20f)
        lineTo(10f, 13f); lineTo(3f, 11f); lineTo(10f, 9f); close()
    },
    "shield" to {
        // The shield's shoulders slope from (12,2) to y 6, its sides run down to y 12, and two
        // curves meet at the point (12,22).
        moveTo(12f, 2f); lineTo(20f, 6f); lineTo(20f, 12f); curveTo(20f, 17f, 16.5f, 21f, 12f, 22f)
        curveTo(7.5f, 21f, 4f, 17f, 4f, 12f); lineTo(4f, 6f); close()
    },
    "devices" to {
        // The two rectangles overlap between x 15 and 17. Because devices is stroked, both
        // outlines stay visible there.
        moveTo(3f, 4f); lineTo(17f, 4f); lineTo(17f, 14f); lineTo(3f, 14f); close()
        moveTo(15f, 8f); lineTo(21f, 8f); lineTo(21f, 20f); lineTo(15f, 20f); close()
        moveTo(3f, 18f); lineTo(13f, 18f)
    },
    "tvPlus" to {
        // The screen is a rectangle from y 4 to 16. The stand drops from (12,16) to a base at y
        // 20.
        moveTo(3f, 4f); lineTo(21f, 4f); lineTo(21f, 16f); lineTo(3f, 16f); close()
        moveTo(8f, 20f); lineTo(16f, 20f); moveTo(12f, 16f); lineTo(12f, 20f)
        // A bar at y 8 spans x 10 to 14, with a stem dropping from its midpoint to y 12.
        moveTo(10f, 8f); lineTo(14f, 8f); moveTo(12f, 8f); lineTo(12f, 12f)
    },
    "globe" to {
        // The outer ring has radius 9 around (12,12).
        moveTo(3f, 12f); arcTo(9f, 9f, 0f, true, true, 21f, 12f); arcTo(9f, 9f, 0f, true, true, 3f, 12f); close()
        // Each meridian is a radius-14 arc between the poles (12,3) and (12,21). With a chord of
        // 18, it bulges 14 − √(196 − 81) ≈ 3.28 units: right for sweep true, and left for the
        // next, which uses sweep false.
        moveTo(3f, 12f); lineTo(21f, 12f); moveTo(12f, 3f); arcTo(14f, 14f, 0f, false, true, 12f, 21f)
        moveTo(12f, 3f); arcTo(14f, 14f, 0f, false, false, 12f, 21f)
    },
    "filter" to { moveTo(3f, 5f); lineTo(21f, 5f); lineTo(14f, 14f); lineTo(14f, 20f); lineTo(10f, 18f); lineTo(10f, 14f); close() },
    "menu" to { moveTo(4f, 6f); lineTo(20f, 6f); moveTo(4f, 12f); lineTo(20f, 12f); moveTo(4f, 18f); lineTo(20f, 18f) },
    "bookmark" to { moveTo(6f, 3f); lineTo(18f, 3f); lineTo(19f, 4f); lineTo(19f, 22f); lineTo(12f, 18f); lineTo(5f, 22f); lineTo(5f, 4f); close() },
    "bookmarkFill" to { moveTo(6f, 3f); lineTo(18f, 3f); lineTo(19f, 4f); lineTo(19f, 22f); lineTo(12f, 18f); lineTo(5f, 22f); lineTo(5f, 4f); close() },
    "clock" to {
        // The face is a circle of radius 9. The hands run from (12,7) to the centre, then to
        // (15,14).
        moveTo(3f, 12f); arcTo(9f, 9f, 0f, true, true, 21f, 12f); arcTo(9f, 9f, 0f, true, true, 3f, 12f); close()
        moveTo(12f, 7f); lineTo(12f, 12f); lineTo(15f, 14f)
    },
    "wifi" to {
        // These are two open arcs of radius 16 and 11. A third arc of radius 6 follows, each
        // ending at the same height it starts.
        moveTo(2f, 9f); arcTo(16f, 16f, 0f, false, true, 22f, 9f); moveTo(5f, 13f); arcTo(11f, 11f, 0f, false, true, 19f, 13f)
        moveTo(8.5f, 16.5f); arcTo(6f, 6f, 0f, false, true, 15.5f, 16.5f)
        // The dot is a radius-1 circle centred at (12,20). It is stroked like the arcs.
        moveTo(11f, 20f); arcTo(1f, 1f, 0f, true, true, 13f, 20f); arcTo(1f, 1f, 0f, true, true, 11f, 20f); close()
    },
    "history" to {
        // These commands are identical to clock's, so the two ids render the same image.
        moveTo(3f, 12f); arcTo(9f, 9f, 0f, true, true, 21f, 12f); arcTo(9f, 9f, 0f, true, true, 3f, 12f); close()
        moveTo(12f, 7f); lineTo(12f, 12f); lineTo(15f, 14f)
    },
    "google" to {
        // This draws a radius-9 circle with a cross of 8-unit bars through its centre.
        moveTo(3f, 12f); arcTo(9f, 9f, 0f, true, true, 21f, 12f); arcTo(9f, 9f, 0f, true, true, 3f, 12f); close()
        moveTo(12f, 8f); lineTo(12f, 16f); moveTo(8f, 12f); lineTo(16f, 12f)
    },
    "apple" to {
        // Apple logo: body subpath, then leaf subpath.
        moveTo(17.5f, 12.5f); curveTo(17.5f, 11f, 18.5f, 9.7f, 19.7f, 8.7f); curveTo(18.7f, 7.5f, 17.2f, 6.7f, 16f, 6.7f)
        curveTo(14.5f, 6.5f, 13f, 7.6f, 12.2f, 7.6f); curveTo(11.4f, 7.6f, 10.2f, 6.7f, 8.8f, 6.7f)
        curveTo(7.1f, 6.7f, 5.5f, 7.7f, 4.7f, 9.2f); curveTo(3f, 12.2f, 4.3f, 16.7f, 6f, 19.2f)
        curveTo(6.9f, 20.4f, 7.9f, 21.7f, 9.2f, 21.6f); curveTo(10.5f, 21.5f, 11f, 20.8f, 12.6f, 20.8f)
        curveTo(14.2f, 20.8f, 14.6f, 21.6f, 16f, 21.6f); curveTo(17.4f, 21.6f, 18.3f, 20.4f, 19.1f, 19.2f)
        curveTo(20f, 18.2f, 20.4f, 17f, 20.6f, 16.3f); curveTo(19f, 15.7f, 17.5f, 14.3f, 17.5f, 12.5f); close()
        // The leaf is a separate closed subpath. Because apple is filled, the leaf is painted as
        // its own island beside the body.
        moveTo(15f, 4.8f); curveTo(15.6f, 4.1f, 16f, 3.1f, 16f, 1.5f); curveTo(15f, 1.6f, 13.7f, 2.2f, 13f, 3f)
        curveTo(12.4f, 3.7f, 11.9f, 4.7f, 12f, 6.3f); curveTo(13.2f, 6.4f, 14.3f, 5.7f, 15f, 4.8f); close()
    }
)

/** Vector-drawn icon. Names in FILLED are filled, all others are stroked; unknown names fall back to "close". */
@Composable
fun AppIcon(name: String, size: Dp = 24.dp, tint: Color = White, strokeWidth: Float = 2f) {
    // The cache keys are only name and strokeWidth, because size and tint are applied by Icon at
    // draw time. Changing them reuses the same vector.
    val vector = remember(name, strokeWidth) { iconFor(name, strokeWidth) }
    // The raw id is what accessibility services read. Icon's tint recolours the white paint, so
    // every icon takes the colour passed in.
    Icon(vector, contentDescription = name, modifier = Modifier.size(size), tint = tint)
}

/**
 * All of these ids exist in paths. Because bookmark and bookmarkFill have identical commands,
 * membership here is the only difference between them.
 */
private val FILLED = setOf("homeFill", "bookmarkFill", "play", "thumbs", "heart", "apple", "crown", "sparkle", "shield", "star", "pause")

/**
 * strokeWidth is in viewport units (24 units across), so 2f draws a line one twelfth of
 * the icon's width at any display size.
 */
private fun iconFor(name: String, strokeWidth: Float): ImageVector {
    // The test uses the requested name, not the fallback. Unknown names are never in FILLED, so
    // the "close" fallback is always stroked.
    val isFill = name in FILLED
    // The 24-dp default size and 24-by-24 viewport map grid units one to one. At size 48.dp, each
    // unit becomes 2dp.
    return ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
        // All subpaths go into one path with one paint. Under NonZero, overlapping closed subpaths
        // traced in the same direction fill as one area.
        addPath(
            paths.getValue(name.let { if (it in paths) it else "close" }).let {
                // Each call replays the lambda into a new PathBuilder and takes the recorded
                // nodes. No builder state carries over between icons.
                PathBuilder().apply(it).nodes
            },
            pathFillType = PathFillType.NonZero,
            fill = if (isFill) SolidColor(Color.White) else null,
            stroke = if (isFill) null else SolidColor(Color.White),
            strokeLineWidth = if (isFill) 0f else strokeWidth,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        )
    }.build()
}
