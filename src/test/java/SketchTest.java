/*
 * Runs JUnit checks against a Processing 3D sketch in two ways. One instance runs in a real
 * window, and its draw override runs queued FutureTasks on the animation thread. A second instance
 * is never started and only builds curvys for pure geometry checks. afterFrame queues a check and
 * blocks the test thread until a frame has run it, so pixel reads and state changes happen on the
 * thread that owns the renderer. The pixel helpers reduce a frame to simple predicates: whether
 * any pixel is near a colour, or whether any pixel is non-black.
 */
import static org.junit.Assert.*;
import static processing.core.PConstants.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import processing.core.PApplet;
import processing.core.PMatrix3D;

/**
 * The window tests share one running sketch and make their checks on its animation thread, after
 * one of its frames, in name order: the window is checked before the population test replaces its
 * curvys. Points are checked in a sketch that is never started: its box is 100x100x450.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SketchTest {

  /**
   * Adds a curvy cap that tests can change through maxCurvys, and a queue of checks for draw to
   * run.
   */
  static class Sketch extends sketch_aug25a {
    int maxCurvys = MAX_CURVYS;
    /**
     * A concurrent queue, because tests add to it from the JUnit thread while draw polls it on the
     * animation thread.
     */
    ConcurrentLinkedQueue<FutureTask<?>> checks = new ConcurrentLinkedQueue<FutureTask<?>>();

    public int GetMaxCurvys() {
      return maxCurvys;
    }

    public void draw() {
      super.draw();
      // At most one check runs per frame, after the sketch's own drawing, so the check sees a
      // finished frame; any further checks wait for later frames.
      FutureTask<?> check = checks.poll();
      if (check != null)
        check.run();
    }
  }

  static Sketch sketch = new Sketch();
  static sketch_aug25a still = new sketch_aug25a();

  @BeforeClass
  public static void start() {
    PApplet.runSketch(new String[] { "sketch_aug25a" }, sketch);
  }

  @AfterClass
  public static void stop() {
    sketch.dispose();
  }

  /**
   * get waits up to 60 seconds and fails with a timeout if no frame runs the task; an assertion
   * error inside the check comes back wrapped in an ExecutionException, which fails the calling
   * test.
   */
  static <T> T afterFrame(Callable<T> check) throws Exception {
    FutureTask<T> task = new FutureTask<T>(check);
    sketch.checks.add(task);
    return task.get(60, TimeUnit.SECONDS);
  }

  static int[] shot() {
    // pixels is refreshed by loadPixels and cloned, so later frames cannot change the returned
    // snapshot.
    sketch.loadPixels();
    return sketch.pixels.clone();
  }

  /** Draws the curvy alone, seen head-on without perspective, with the whole box in view. */
  static int[] drawn(sketch_aug25a.Curvy curvy) {
    sketch.camera();
    // The view is 1000 by 750 units, larger than the 800x600 window but with the same 4:3 ratio,
    // so the whole box fits in the frame.
    sketch.ortho(-500, 500, -375, 375);
    sketch.background(0);
    curvy.drawCurves();
    // Restores the default projection so frames drawn after this check render normally.
    sketch.perspective();
    return shot();
  }

  static boolean shows(int[] shot, int r, int g, int b) {
    // Each channel must be within 39 of its target; for example, a pixel of (230, 20, 10) counts
    // as showing red (255, 0, 0).
    return Arrays.stream(shot).anyMatch(c -> Math.abs((c >> 16 & 255) - r) < 40
      && Math.abs((c >> 8 & 255) - g) < 40 && Math.abs((c & 255) - b) < 40);
  }

  static boolean lit(int[] shot) {
    // The mask drops alpha, so opaque black counts as unlit.
    return Arrays.stream(shot).anyMatch(c -> (c & 0xFFFFFF) != 0);
  }

  static int[] at(sketch_aug25a.Curvy.Point p) {
    assertTrue(p.x >= 0 && p.x <= still.width && p.y >= 0 && p.y <= still.height
      && p.z >= 0 && p.z <= still.MAX_Z_DISTANCE);
    // Returns the coordinates as an array so the tests can loop over the x, y and z axes by index.
    return new int[] { p.x, p.y, p.z };
  }

  @Test
  public void curvyGrowsShrinksAndGrowsAgain() {
    sketch_aug25a.Curvy curvy = still.new Curvy();
    for (int f = 0; f < 900; f++) {
      curvy.draw();
      // Size climbs from 1 at f=0 to 300 at f=299, falls from 299 at f=300 to 0 at f=599, then
      // climbs again from 0 at f=600 to 299 at f=899.
      assertEquals(f < 300 ? f + 1 : f < 600 ? 599 - f : f - 600, curvy.allPoints.size());
      // HasGrown turns true on the first shrinking frame and stays true once growth resumes.
      assertEquals(f >= 300, curvy.HasGrown());
      curvy.allPoints.forEach(SketchTest::at);
    }
  }

  @Test
  public void pointsAreSpacedAndWiggleInsideTheBox() {
    sketch_aug25a.Curvy curvy = still.new Curvy();
    for (int i = 0; i < 300; i++) {
      curvy.addPoint();
      int[] point = at(curvy.allPoints.get(i));
      // The first point has no predecessor; each later point must be within 50 of the previous one
      // on every axis.
      for (int a = 0; i > 0 && a < 3; a++)
        assertTrue(Math.abs(point[a] - at(curvy.allPoints.get(i - 1))[a]) <= 50);
    }
    boolean[] down = new boolean[3], up = new boolean[3];
    for (int n = 0; n < 100; n++) {
      int[][] before = curvy.allPoints.stream().map(SketchTest::at).toArray(int[][]::new);
      curvy.movePoints();
      for (int i = 0; i < 300; i++) {
        int[] point = at(curvy.allPoints.get(i));
        for (int a = 0; a < 3; a++) {
          int step = point[a] - before[i][a];
          // Point i may move at most ceil(i * WIGGLE_MODIFIER) per axis, so point 0 never moves.
          assertTrue(Math.abs(step) <= Math.ceil(i * still.WIGGLE_MODIFIER));
          down[a] |= step < 0;
          up[a] |= step > 0;
        }
      }
    }
    // Over 100 moves, every axis must have moved in both directions at least once.
    for (int a = 0; a < 3; a++)
      assertTrue(down[a] && up[a]);
  }

  @Test
  public void drawsCurvyInItsOwnColourAndEmptyOneNothing() throws Exception {
    assertTrue(afterFrame(() -> {
      sketch_aug25a.Curvy curvy = sketch.new Curvy();
      // A curvy with no points leaves the black background completely unlit.
      assertFalse(lit(drawn(curvy)));
      // Only with both ends repeated do two points make a curve.
      curvy.addPoint();
      curvy.addPoint();
      return shows(drawn(curvy), curvy.myColour.r, curvy.myColour.g, curvy.myColour.b);
    }));
  }

  @Test
  public void drawsAnaglyphCurvyInRedAndCyan() throws Exception {
    int[] shot = afterFrame(() -> {
      // The 300 points give a shape large enough to expose both anaglyph colours.
      sketch_aug25a.Curvy curvy = sketch.new Curvy3D();
      for (int i = 0; i < 300; i++)
        curvy.addPoint();
      return drawn(curvy);
    });
    assertTrue(shows(shot, 255, 0, 0));
    assertTrue(shows(shot, 0, 255, 255));
  }

  @Test
  public void opensWindowAndDrawsFirstCurvy() throws Exception {
    // Each frame but the last is whitened once drawn: the sketch must clear it to black.
    for (int i = 1; i < 60; i++)
      afterFrame(() -> {
        sketch.background(255);
        return null;
      });
    int[] shot = afterFrame(SketchTest::shot);
    assertEquals(800, sketch.width);
    assertEquals(600, sketch.height);
    assertEquals(P3D, sketch.sketchRenderer());
    assertFalse(sketch.curvys.isEmpty());
    // The top-left corner must be black, proving the whitened frame was cleared, while some other
    // pixel still shows the curvy.
    assertEquals(0, shot[0] & 0xFFFFFF);
    assertTrue(lit(shot));
  }

  @Test
  public void populationFollowsEachGrowthUpToTheCap() throws Exception {
    afterFrame(() -> {
      sketch.maxCurvys = 3;
      sketch.curvys.clear();
      sketch.curvys.add(sketch.GetNewCurvy());
      for (int f = 0; f < 400; f++) {
        ArrayList<sketch_aug25a.Curvy> before = new ArrayList<sketch_aug25a.Curvy>(sketch.curvys);
        sketch_aug25a.Curvy newest = before.get(before.size() - 1);
        // After the first full growth, each newest curvy counts as grown at once.
        newest.hasGrown = f > 300;
        sketch.draw();
        assertEquals(f >= 300, newest.HasGrown());
        // Before the first full growth the list stays identical; afterwards one new curvy is
        // appended each frame and the count is capped at 3 (1, 2, 3, 3, ...), so an older curvy is
        // dropped while the newest is kept.
        if (f < 300)
          assertEquals(before, sketch.curvys);
        else {
          assertEquals(Math.min(before.size() + 1, 3), sketch.curvys.size());
          assertTrue(sketch.curvys.contains(newest));
          assertFalse(before.contains(sketch.curvys.get(sketch.curvys.size() - 1)));
        }
      }
      return null;
    });
  }

  @Test
  public void zoomsInAndTurnsAboutTheCentre() throws Exception {
    afterFrame(() -> {
      sketch.resetMatrix();
      sketch.myScale = 0;
      sketch.myAngle = 0;
      assertTrue(sketch.zoomIn());
      sketch.rotateScreen();
      assertEquals(0.00375f, sketch.myScale, 1e-7f);
      assertEquals(sketch.ANGLE_CHANGE, sketch.myAngle, 0);
      PMatrix3D matrix = (PMatrix3D) sketch.getMatrix();
      // The window centre (400, 300) maps to itself, so the zoom and turn pivot about the centre.
      assertEquals(400, matrix.multX(400, 300, 0), 1e-3f);
      assertEquals(300, matrix.multY(400, 300, 0), 1e-3f);
      sketch.myScale = sketch.MAX_SCALE;
      // At MAX_SCALE, zoomIn reports false and leaves the scale unchanged.
      assertFalse(sketch.zoomIn());
      assertEquals(sketch.MAX_SCALE, sketch.myScale, 0);
      // Both a full turn and a negative angle end at 0 after one rotateScreen.
      for (float angle : new float[] { TWO_PI, -1 }) {
        sketch.myAngle = angle;
        sketch.rotateScreen();
        assertEquals(0, sketch.myAngle, 0);
      }
      return null;
    });
  }
}
