/*
 * A Processing sketch that draws random-walk curves in 3D while the scene slowly zooms in and
 * rotates. Each frame, draw clears the screen, applies the zoom and rotation transforms, then
 * calls each Curvy's draw. That draw adds one point per frame up to MAX_POINTS, then removes them
 * again, jitters the points and renders them as one curve. When the newest Curvy first reaches
 * full length, a new one is appended, and at MAX_CURVYS an older one is removed first.
 */
import java.util.ArrayList;

import processing.core.PApplet;

public class sketch_aug25a extends PApplet {

  /**
   * Points form a stack: addPoint appends to the end and removePoint takes from the end, so the
   * curve grows and shrinks at its tail.
   */
  class Curvy {
    protected boolean growing = true;

    protected ArrayList<Point> allPoints = new ArrayList<Point>();
    /**
     * Set once, the first time the list reaches MAX_POINTS, and never cleared.
     */
    protected boolean hasGrown = false;

    protected class Point {
      public int x;
      public int y;
      public int z;

      public Point() {
        x = width / 2;
        y = height / 2;
        z = 0;
      }

      public void Move(float wiggle) {
        // The float result is truncated toward zero when stored into the int. With wiggle 0.5 the
        // sum lies between x - 0.5 and x + 1.5, so a step is -1, 0 or +1, with no drift.
        x += random(-1.0f * wiggle, wiggle + 1);
        y += random(-1.0f * wiggle, wiggle + 1);
        z += random(-1.0f * wiggle, wiggle + 1);

        if (x > width) x = width;
        if (x < 0) x = 0;
        if (y > height) y = height;
        if (y < 0) y = 0;
        if (z > MAX_Z_DISTANCE) z = MAX_Z_DISTANCE;
        if (z < 0) z = 0;
      }
    }

    protected class Colour {
      public int r;
      public int g;
      public int b;

      public Colour() {
        r = (int) random(0.0f, 255.0f);
        g = (int) random(0.0f, 255.0f);
        b = (int) random(0.0f, 255.0f);
      }
    }
    protected Colour myColour = new Colour();

    public void draw() {
      // Both branches can run in one frame: on the frame the list holds 300 points, growing turns
      // false and a point is removed at once.
      if (growing) {
        if (allPoints.size() < MAX_POINTS)
          addPoint();
        else {
          growing = false;
          hasGrown = true;
        }
      }

      if (!growing) {
        if (allPoints.size() > 0)
          removePoint();
        else
          growing = true;
      }

      movePoints();
      
      try {
        drawCurves();
      }
      catch (Exception e) {
      }
    }

    public boolean HasGrown() {
      return hasGrown;
    }

    protected void addPoint() {
      Point previousPoint = null;

      if (!allPoints.isEmpty())
        previousPoint = allPoints.get(allPoints.size() - 1);

      Point newPoint = new Point();
      if (previousPoint == null) {
        newPoint.x = (int) random(0.0f, width);
        newPoint.y = (int) random(0.0f, height);
        newPoint.z = (int) random(0.0f, MAX_Z_DISTANCE);
      } 
      else {
        // random(-50, 50) truncated to int gives a step from -49 to 49 on each axis. The result is
        // then clamped to the window and depth range.
        newPoint.x = previousPoint.x + (int) random(-POINT_SPACING_MAX_DISTANCE, POINT_SPACING_MAX_DISTANCE);
        newPoint.y = previousPoint.y + (int) random(-POINT_SPACING_MAX_DISTANCE, POINT_SPACING_MAX_DISTANCE);
        newPoint.z = previousPoint.z + (int) random(-POINT_SPACING_MAX_DISTANCE, POINT_SPACING_MAX_DISTANCE);

        if (newPoint.x > width) newPoint.x = width;
        if (newPoint.x < 0) newPoint.x = 0;
        if (newPoint.y > height) newPoint.y = height;
        if (newPoint.y < 0) newPoint.y = 0;
        if (newPoint.z > MAX_Z_DISTANCE) newPoint.z = MAX_Z_DISTANCE;
        if (newPoint.z < 0) newPoint.z = 0;
      }

      allPoints.add(newPoint);
    }

    protected void removePoint() {
      allPoints.remove(allPoints.size() - 1);
    }

    protected void movePoints() {
      for (int i = 1; i < allPoints.size(); i++) {
        // Index 0 is skipped, so the curve's start never moves. Wiggle grows with the index, so
        // the tail jitters most: index 150 gets wiggle 1.5 and steps drawn from [-1.5, 2.5).
        allPoints.get(i).Move(i * WIGGLE_MODIFIER);
      }
    }

    protected void drawCurves() {
      if (allPoints.isEmpty())
        return;

      noFill();
      stroke(myColour.r, myColour.g, myColour.b);
      beginShape();

      Point firstPoint = allPoints.get(0);
      Point lastPoint = allPoints.get(allPoints.size() - 1);

      // curveVertex uses the first and last vertices only as control points, so repeating both end
      // points makes the drawn curve reach them.
      curveVertex(firstPoint.x, firstPoint.y, firstPoint.z);

      for (int i = 0; i < allPoints.size(); i++) {
        Point point = allPoints.get(i);
        curveVertex(point.x, point.y, point.z);
      }

      curveVertex(lastPoint.x, lastPoint.y, lastPoint.z);

      endShape();
    }
  }

  class Curvy3D extends Curvy {
    Curvy3D() {
      super();
    }

    @Override
    protected void drawCurves() {
      if (allPoints.isEmpty())
        return;

      drawCurves("red");
      drawCurves("cyan");
    }

    private void drawCurves(String colourName) {
      noFill();

      if ("red" == colourName)
        stroke(255, 0, 0);
      else
        stroke(0, 255, 255);
      beginShape();

      Point firstPoint = allPoints.get(0);
      Point lastPoint = allPoints.get(allPoints.size() - 1);

      curveVertex(firstPoint.x, firstPoint.y, firstPoint.z);

      for (int i = 0; i < allPoints.size(); i++) {
        Point point = allPoints.get(i);

        if ("cyan" == colourName) {
          // The offset grows along the curve. At index 100 it is (int)(100 × 0.05) = 5 on each
          // axis, so the cyan copy drifts away from the red one toward the tail.
          int offset = (int) (i * OFFSET_3D);
          curveVertex(point.x + offset, point.y + offset, point.z + offset);
        }
        else {
          curveVertex(point.x, point.y, point.z);
        }
      }

      curveVertex(lastPoint.x, lastPoint.y, lastPoint.z);

      endShape();
    }
  }

  final float WIGGLE_MODIFIER = 0.01f;
  final int POINT_SPACING_MAX_DISTANCE = 50;

  final boolean MODE_3D = false;
  final float OFFSET_3D = 0.05f;

  final int MAX_POINTS = 300;
  final int MAX_CURVYS = 25;
  final int MAX_Z_DISTANCE = 450;

  float myAngle = 0.0f;
  float myScale = 0.0f;

  final float ANGLE_CHANGE = 0.001f;
  final float MAX_SCALE = 0.75f;

  ArrayList<Curvy> curvys = new ArrayList<Curvy>();

  public Curvy GetNewCurvy() {
    return MODE_3D ? new Curvy3D() : new Curvy();
  }

  public int GetMaxCurvys() {
    return MAX_CURVYS;
  }

  public void settings() {
    // P3D is required for the z coordinates passed to curveVertex and for rotateX and rotateY.
    size(800, 600, P3D);
    smooth();
  }

  public void setup() {
    curvys.add(GetNewCurvy());
  }

  public void draw() {
    background(0);

    zoomIn();
    rotateScreen();

    for (int i = 0; i < curvys.size (); i++) {
      curvys.get(i).draw();
    }

    // The check only looks at the last Curvy, so curves are added one at a time, each after the
    // previous one has grown.
    if (!curvys.isEmpty() && curvys.get(curvys.size() - 1).HasGrown()) {
      if (curvys.size() >= GetMaxCurvys())
        curvys.remove((int) random(0, curvys.size() - 1));

      curvys.add(GetNewCurvy());
    }
  }

  public void rotateScreen() {
    myAngle += ANGLE_CHANGE;

    // Keeps the angle in the range [0, TWO_PI).
    if (myAngle >= TWO_PI || myAngle < 0) {
      myAngle = 0f;
    }

    // The translation is applied before the rotation and undone after it, so the scene rotates
    // about the window centre instead of the corner.
    translate(width / 2, height / 2);

    rotateX(myAngle);
    rotateY(myAngle);

    translate(width / -2, height / -2);
  }

  public boolean zoomIn() {

    // Each frame closes 0.5% of the remaining gap. From 0 the first step gives 0.00375, so the
    // scale eases toward 0.75 more slowly over time.
    if (myScale < MAX_SCALE)
      myScale += 0.005f * (MAX_SCALE - myScale);

    translate(width / 2, height / 2);

    scale(myScale);

    translate(-width / 2, -height / 2);

    if (myScale < MAX_SCALE)
      return true;
    else
      return false;
  }
  
  
  static public void main(String args[]) {
    // Starts the sketch by its class name, which must match this class.
    PApplet.main(new String[] { "--bgcolor=#F0F0F0", "sketch_aug25a" });
  }
}
