/*
 * Runs up to five traffic cars along the segment path, and does nothing when difficulty is zero or
 * less. The constructor loads each car's model, prepares its mesh and adds it to the scene, then
 * calls placeCar, which picks a direction and a start segment. Each update steers an unfinished
 * car toward a point a fixed fraction along its target segment. Once the car is within its speed
 * of that segment's line, it advances to the next segment in its direction, wrapping at both ends.
 */
import java.util.Random;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.World;

public final class TrafficManager
{
    /**
     * Index 1 is always set; 3 or 4 steer with the same side rule as AiManager's heading line.
     */
    private boolean[] controls =
        new boolean[5];

    public Car[] cars = null;

    private short[] endX = null;
    private short[] endY = null;
    private short[] startX = null;
    private short[] startY = null;

    /**
     * Not a speed: the distance along the target segment, out of 32, of the point the car aims at.
     * Forward cars get 20 or 28, backward cars 4 or 12.
     */
    private float[] speeds = null;
    /**
     * Segment each car is heading for; the one it last reached is its trackPoint.
     */
    private int[] segments = null;

    private float[] lineA = null;
    private float[] lineB = null;
    private float[] lineC = null;

    private boolean[] forward = null;

    private Random random = new Random();

    private int carCount = 5;
    /**
     * Zero or less turns off the constructor, update and release; higher values narrow the random
     * start range.
     */
    private int difficulty = 0;

    /**
     * Indexed by car number and copied into bodyLength and bodyWidth in the constructor, so each
     * array needs at least carCount entries.
     */
    private float[] lengths = {9, 9.5f, 12, 10, 11};
    private float[] widths  = {5, 4,    5,  3.5f, 4};

    /**
     * Each appearance's texture is cleared before the appearance is dropped.
     */
    public final void release()
    {
        if (difficulty > 0)
        {
            for (int i = 0; i < cars.length; ++i)
            {
                // Loading may have stopped before this car was made.
                if (cars[i] == null)
                    continue;
                for (int j = 0; j < cars[i].mesh.getSubmeshCount(); ++j)
                {
                    // Remove texture
                    cars[i].mesh.getAppearance(j).setTexture(0, null);
                    cars[i].mesh.setAppearance(j, null);
                }
                for (int j = 0; j < cars[i].smokeCount; ++j)
                    cars[i].smokeMeshes[j] = null;
                cars[i].mesh = null;
                cars[i] = null;
            }
            cars = null;
            startX = startY = endX = endY = null;
            speeds = null;
            segments = null;
            lineA = lineB = lineC = null;
            random = null;
            forward = null;
        }
    }

    public final void update()
    {
        if (difficulty > 0)
        {
            try
            {
                Car car;

                for (int i = 0; i < cars.length; ++i)
                {
                    car = cars[i];

                    // Dont move finished cars
                    if (car.finished) continue;

                     for (int j = 0;
                         j < 5; ++j)
                     {
                         controls[j] = false;
                     }

                    // A zero heading skips steering and segment progress, but drive still gets
                    // index 1.
                    if (car.sinHeading != 0 || car.cosHeading != 0)
                    {
                        // This is maybe future car position
                        // current + heading * speed
                        float fx = car.position[0] + car.sinHeading * car.speed;
                        float fy = car.position[1] + car.cosHeading * car.speed;

                        // Line through the car and its future position
                        float l1A = fy - car.position[1];
                        float l1B = car.position[0] - fx;
                        float l1C = car.position[1] * fx - car.position[0] * fy;

                        float segmentDX = 0;
                        float segmentDY = 0;

                        segmentDX = endX[segments[i]] - startX[segments[i]];
                        segmentDY = endY[segments[i]] - startY[segments[i]];

                        // Aim point = start + (speeds/32) * (end - start): speeds 20 on
                        // (0,0)→(32,0) gives (20,0).
                        float segmentLength = 32.0F;

                        fx = startX[segments[i]] + speeds[i] *
                            segmentDX / segmentLength;
                        fy = startY[segments[i]] + speeds[i] *
                            segmentDY / segmentLength;

                        float wanted =
                            (float)(Math.abs(l1A * fx + l1B * fy + l1C)/
                                    Math.sqrt(l1A * l1A + l1B * l1B));

                        // At speed zero the heading line collapses, the distance is 0/0 = NaN, and
                        // this test fails, so no steering is set.
                        if (wanted > 2)
                        {
                            if (l1A * fx + l1B * fy + l1C > 0)
                            {
                                controls[4] = true;
                            }
                            else
                            {
                                controls[3] = true;
                            }
                        }

                        // Reached the current segment line: move to the next one
                        if (Math.abs(lineA[i] * car.position[0] + lineB[i] *
                                car.position[1] + lineC[i])/
                            Math.sqrt(lineA[i] * lineA[i] + lineB[i] * lineB[i]) <= car.speed)
                        {
                            if (forward[i])
                            {
                                // trackPoint records the segment just reached. The index then wraps at
                                // either end, so the path is treated as a loop.
                                car.trackPoint = segments[i];
                                segments[i]++;
                                if (segments[i] == endX.length)
                                    segments[i] = 0;
                            }
                            else
                            {
                                car.trackPoint = segments[i];
                                segments[i]--;
                                if (segments[i] == -1)
                                    segments[i] = endX.length - 1;
                            }

                            // A = endY - startY, B = startX - endX, C = startY*endX - startX*endY,
                            // so start and end both give zero. The reach test uses this infinite
                            // line, so crossing it anywhere counts.
                            lineA[i] = endY[segments[i]] - startY[segments[i]];
                            lineB[i] = startX[segments[i]] - endX[segments[i]];

                            lineC[i] = (startY[segments[i]] * endX[segments[i]] -
                                        startX[segments[i]] * endY[segments[i]]);
                        }
                    }

                    controls[1] = true;

                    car.drive(controls, false, 0, 0, 0);
                }
            }
            catch (Exception e)
            {
                System.out.print("traffic manage");
            }
        }
    }

    /**
     * With point -1, the start segment is random in 0 to length - 2, which needs at least two
     * segments; any other value is used as given. The car is turned toward the neighbouring
     * segment in its direction, and that neighbour becomes its first target; trackPoint is left
     * unchanged.
     */
    public final void placeCar(int id, int point)
    {
        cars[id].finished = false;

        if (point == -1)
            segments[id] = random.nextInt(startX.length - 1);
        else
            segments[id] = point;

        forward[id] = random.nextInt(2) == 1;

        if (forward[id])
        {
            float segmentLength = 32.0F;
            // (5 or 7) * 32/8 gives 20 or 28; the backward branch gives (1 or 3) * 4 = 4 or 12.
            speeds[id] = (5 + (random.nextInt(2) << 1)) *
                segmentLength/8.0F;

            int nextPoint = 0;

            point = segments[id];

            // Set start position
            float x   = ((startX[point] + endX[point])/2);
            float y   = ((startY[point] + endY[point])/2);
            // Averaging the midpoint with the end gives the three-quarter point: (0,0)→(32,0)
            // gives 16, then 24. The first halving is integer division, the second is float
            // division.
            x = (x + endX[point])/2;
            y = (y + endY[point])/2;

            cars[id].mesh.setTranslation(x, y, 0);

            // Reset orientation
            cars[id].mesh.setOrientation(0, 0, 0, 1);

            nextPoint = point + 1;
            if (nextPoint == startX.length)
                nextPoint = 0;

            // Set heading
            float sin  = 0;
            float cos  = 0;

            float angle = 0;

            sin = startX[nextPoint] - startX[point];
            cos = startY[nextPoint] - startY[point];


            // Linear in the normalised y component: (0,1) gives 0, (1,0) gives 90, (0,-1) gives
            // 180 and (1,1) about 26.4. Identical starts give NaN.
            angle = (float)(180 - ((cos/(float)Math.
                                    sqrt(sin * sin + cos * cos) +
                                    1) * 90));

            // The sign of x picks the side: non-negative rotates by -angle and stores angle,
            // negative rotates by +angle and stores 360 - angle, so (-1,0) stores 270.
            if (sin >= 0)
            {
                cars[id].mesh.preRotate(-angle, 0, 0, 1);
                cars[id].heading = angle;
            }
            else
            {
                cars[id].mesh.preRotate(angle, 0, 0, 1);
                cars[id].heading = 360 - angle;
            }
            segments[id] = nextPoint;
        }
        else
        {
            float segmentLength = 32.0F;
            speeds[id] = (1 + (random.nextInt(2) << 1)) *
                segmentLength/8.0F;

            int nextPoint = 0;

            point = segments[id];
            // Set start position
            float x   = ((startX[point] + endX[point])/2);
            float y   = ((startY[point] + endY[point])/2);
            // Averaging with the start gives the quarter point instead: 8 in the example above.
            x = (x + startX[point])/2;
            y = (y + startY[point])/2;

            cars[id].mesh.setTranslation(x, y, 0);

            // Reset orientation
            cars[id].mesh.setOrientation(0, 0, 0, 1);

            nextPoint = point - 1;
            if (nextPoint == -1)
                nextPoint = startX.length - 1;

            // Set heading
            float sin  = 0;
            float cos  = 0;

            float angle = 0;

            sin = startX[nextPoint] - startX[point];
            cos = startY[nextPoint] - startY[point];

            angle = (float)(180 - ((cos/
                                    (float)Math.sqrt(sin * sin + cos * cos) +
                                    1) * 90));

            if (sin >= 0)
            {
                cars[id].mesh.preRotate(-angle, 0, 0, 1);
                cars[id].heading = angle;
            }
            else
            {
                cars[id].mesh.preRotate(angle, 0, 0, 1);
                cars[id].heading = 360 - angle;
            }
            segments[id] = nextPoint;
        }
        lineA[id] = endY[segments[id]] - startY[segments[id]];
        lineB[id] = startX[segments[id]] - endX[segments[id]];

        lineC[id] = (startY[segments[id]] * endX[segments[id]] -
                     startX[segments[id]] * endY[segments[id]]);
    }

    /**
     * Path arrays are stored by reference, and every per-car array is sized to carCount. Any
     * exception, from a failed load or an out-of-range start segment, silently ends loading and
     * leaves later entries null.
     */
    public TrafficManager(short[] endXArray,
                          short[] endYArray,
                          short[] startXArray,
                          short[] startYArray,
                          Group scene,
                          int diff)
    {
        difficulty = diff;

        if (difficulty > 0)
        {
            startX = startXArray;
            startY = startYArray;
            endX = endXArray;
            endY = endYArray;

            cars = new Car[carCount];

            speeds = new float[carCount];
            segments = new int[carCount];

            lineA = new float[carCount];
            lineB = new float[carCount];
            lineC = new float[carCount];

            forward = new boolean[carCount];

            try
            {
                for (int i = 0; i < carCount; ++i)
                {
                    World world = (World)Loader.load("/res/traffic_" +
                                                     Integer.toString(i + 1) +
                                                     ".m3g")[0];
                    try
                    {
                        // If building from child 0 throws, for example because it is not a Mesh,
                        // child 1 is used. The Car gets the cars array while it is still being
                        // filled.
                        cars[i] = new Car((Mesh)world.getChild(0), cars);
                    }
                    catch (Exception e)
                    {
                        cars[i] = new Car((Mesh)world.getChild(1), cars);
                    }

                    cars[i].bodyLength = lengths[i];
                    cars[i].bodyWidth = widths[i];

                    // Apply same polygon mode
                    int submeshCount = cars[i].mesh.getSubmeshCount();

                    for (int j = 0; j < submeshCount; ++j)
                    {
                        PolygonMode pm = cars[i].mesh.getAppearance(j).
                            getPolygonMode();

                        pm.setCulling(PolygonMode.CULL_BACK);
                        pm.setLocalCameraLightingEnable(false);
                        pm.setTwoSidedLightingEnable(false);
                        pm.setPerspectiveCorrectionEnable(false);
                    }

                    // Remove mesh from group
                    world.removeChild(cars[i].mesh);
                    // Enable picking on car mesh
                    cars[i].mesh.setPickingEnable(true);
                    // Set mesh scope
                    cars[i].mesh.setScope(1);
                    // So the car object can be reached from its mesh
                    cars[i].mesh.setUserObject(cars[i]);

                    cars[i].baseSpeed = 2.5f;
                    cars[i].targetSpeed = 2.5f;
                    cars[i].maxSteer = 8.0f;
                    cars[i].steerStep = 1.5f;
                    // Add object to scene
                    scene.addChild(cars[i].mesh);

                    // Start segment is 9 plus a random offset below (5 - difficulty) * 10: 9 to 48
                    // at difficulty 1, 9 to 18 at difficulty 4. At difficulty 5 or more nextInt
                    // throws, ending loading through the empty catch.
                    placeCar(i, (9 + random.nextInt((5 -
                                    difficulty) * 10)));
                }
            }
            catch (Exception e)
            {
            }
        }
    }
}
