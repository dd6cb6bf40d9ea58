/*
 * Drives every car in the shared array except the last one, which stays the reference that the
 * others are kept near. On each update call, every visible driven car gets fresh control flags.
 * The car then finds which path segment it has reached, steers toward a point ahead or toward a
 * sign, reacts to nearby scope-1 cars and is pulled back toward the path, and the flags go to its
 * drive method. The path is four parallel arrays of segment endpoints, treated as a loop. Progress
 * is kept both in segmentIndices and in each car's trackPoint, and mode picks lap elimination (1),
 * sign chasing (2) or plain driving.
 */
import java.util.Random;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.RayIntersection;

public final class AiManager
{
    /**
     * Rebuilt for each car: index 1 is always set, and 3 and 4 are opposite steering flags chosen
     * by which side of a line a point lies on; 0 and 2 are never set here.
     */
    private boolean[] controls =
        new boolean[5];

    private Car[] cars = null;

    /**
     * All four arrays are indexed by segment number, and startX.length serves as the path length
     * for every wrap, so the others need at least that many entries.
     */
    private short[] endX = null;
    private short[] endY = null;
    private short[] startX = null;
    private short[] startY = null;

    private Random random = new Random();

    /**
     * Searched for cars by node scope, read for the sign node at childCount - 2 in mode 2, and
     * used as the root of the ray pick.
     */
    private Group sceneGroup = null;
    private TrackSign[] chasers = null;

    // Path segment each car is heading to
    private int[] segmentIndices;
    /**
     * Lap limit used by mode 2: a car past limit + 1 laps is hidden when it completes a lap.
     */
    private int limit = 0;

    /**
     * A car with pendingAction 1 activates when another car is closer than nearRange; farRange is
     * the distance under which a car nearly straight ahead makes this one steer aside.
     */
    private float nearRange = 16.0f;
    private float farRange  = 16.0f;

    /**
     * Recounted on each update: it starts at cars.length and drops by one for each invisible
     * driven car, so the last car is always counted.
     */
    public int activeCount = 0;

    private int mode = 0;

    private RayIntersection pickResult = new RayIntersection();

    /**
     * After this, update fails on the null array and its catch absorbs the error.
     */
    public final void release()
    {
        for (int i = 0; i < cars.length; ++i)
        {
            cars[i] = null;
        }
        cars = null;

        startX = startY = endX = endY = null;

        for (int i = 0; i < chasers.length; ++i)
            chasers[i] = null;
        chasers = null;

        sceneGroup = null;

        pickResult = null;

        segmentIndices = null;
    }

    /**
     * Arrays are kept by reference. Initial targets are staggered: with four cars, cars 0, 1 and 2
     * first look at segments 5, 4 and 3, and the last entry stays 0 because that car is never
     * driven.
     */
    public AiManager(Car[] carsArray,
                     short[] endXArray,
                     short[] endYArray,
                     short[] startXArray,
                     short[] startYArray, Group scene, TrackSign[] signs,
                     int gameMode, int checkPoint)
    {
        mode = gameMode;

        cars = carsArray;
        chasers = signs;
        activeCount = cars.length;

        limit = checkPoint;

        segmentIndices = new int[cars.length];

        for (int i = 0; i < cars.length - 1; ++i)
            segmentIndices[i] = 2 + cars.length - 1 - i;

        endX = endXArray;
        endY = endYArray;
        startX = startXArray;
        startY = startYArray;

        sceneGroup = scene;
    }

    /**
     * Each visible driven car ends its iteration with one drive call, while hidden ones are only
     * made unrenderable.
     */
    public final void update()
    {
        try
        {
            Car car;

            activeCount = cars.length;

            for (int i = 0; i < cars.length - 1; ++i)
            {
                car = cars[i];

                // Don't move invisible cars
                if (!car.visible)
                {
                    --activeCount;
                    car.mesh.setRenderingEnable(false);

                    continue;
                }

                for (int j = 0;
                         j < 5; ++j)
                {
                    controls[j] = false;
                }

                controls[1] = true;

                boolean forced = false;
                float forceX   = 0;
                float forceY   = 0;

                // A zero heading vector skips all steering, and the car still reaches drive with
                // only index 1 set and no force.
                if (car.sinHeading != 0 || car.cosHeading != 0)
                {
                    // Get segments indices on path
                    int point = 0;
                    float lA = 0;
                    float lB = 0;
                    float lC = 0;

                    // Tests the current target and the segment after it, wrapping past the end. A
                    // segment counts as reached when the car is within its speed of the infinite
                    // line through the segment and within 50 of its midpoint; the first hit ends
                    // the search.
                    for (point = segmentIndices[i];
                             point < segmentIndices[i] + 2; ++point)
                    {
                        if (point >= startX.length)
                            point -= startX.length;

                        // The short sum is halved with integer division before conversion, so
                        // midpoints round toward zero: 3 and 4 give 3.
                        float segX   = ((startX[point] + endX[point])/2);
                        float segY   = ((startY[point] + endY[point])/2);

                        // Line A*x + B*y + C = 0 through start and end. For start (0,0) and end
                        // (10,0), A = 0, B = -10 and C = 0, so a car at (5,3) is 30/10 = 3 away
                        // and reaches the segment when its speed is at least 3.
                        lA = endY[point] - startY[point];
                        lB = startX[point] - endX[point];
                        lC = (startY[point] * endX[point] -
                              startX[point] * endY[point]);

                        // How car is far from this segment
                        float range = (float)Math.sqrt((segX - car.position[0]) *
                                                       (segX - car.position[0]) +
                                                       (segY - car.position[1]) *
                                                       (segY - car.position[1]));

                        if (Math.abs(lA * car.position[0] + lB *
                                car.position[1] + lC)/
                            Math.sqrt(lA * lA + lB * lB) <= car.speed &&
                            range < 50.0f)
                        {
                            // Check if car come to the end then respawn it
                            // and increase lap
                            if (point == 0 &&
                                car.trackPoint == startX.length - 1)
                            {
                                if (mode == 1)
                                {
                                    if (car.visible == true)
                                    {
                                        // Check if are other cars up
                                        boolean
                                            correction = true;

                                        // correction stays true only if every other visible car,
                                        // including the last car, has a strictly higher lap. The
                                        // car that completes a lap last is then hidden.
                                        for (int j = 0; j < cars.length;
                                                 ++j)
                                        {
                                            // Check if car is ahead
                                            if (cars[j].visible &&
                                                cars[j] != car &&
                                                cars[j].lap <= car.lap)
                                            {
                                                correction = false;
                                                break;
                                            }
                                        }

                                        // All other cars arent ahead just
                                        // kill it
                                        if (correction)
                                            car.visible = false;
                                    }
                                    ++car.lap;
                                }
                                else
                                    if (mode == 2 &&
                                        car.lap > limit + 1)
                                {
                                    car.visible = false;
                                }
                            }

                            // In mode 2, the sign moves to the newly reached segment when it lies
                            // 1 to 9 segments behind the previous trackPoint or more than 10
                            // ahead. With trackPoint 20, a sign at 15 or 35 moves, and one at 5 or
                            // 25 stays.
                            if (mode == 2 &&
                                car.trackPoint != point &&
                                (chasers[0].segmentIndex < car.trackPoint ||
                                 chasers[0].segmentIndex -
                                 car.trackPoint > 10) &&
                                car.trackPoint -
                                chasers[0].segmentIndex < 10)
                                chasers[0].reposition(point, true,
                                                      chasers[0].flipped);

                            // Exit with position on which would car go
                            segmentIndices[i] = point;
                            // trackPoint keeps the reached index, but after the last segment the
                            // target wraps to 0, so segment 0 is tested next and the lap check
                            // above sees trackPoint at the last index.
                            car.trackPoint = segmentIndices[i];
                            if (point == startX.length - 1)
                                segmentIndices[i] = 0;

                            break;
                        }
                    }

                    // Line along the car's heading
                    float fcx = car.cosHeading;
                    float fcy = -car.sinHeading;
                    // The car moves along (sinHeading, cosHeading), and fc puts its own position
                    // on this line. The sign of fcx*x + fcy*y + fc tells which side of the heading
                    // a point is on, and dividing by the coefficient length gives the distance.
                    float fc  = (car.position[1] * car.sinHeading -
                                 car.position[0] * car.cosHeading);

                    if (mode != 2)
                    {
                        // Aims at the midpoint of the segment three ahead of trackPoint, wrapping at
                        // the end of the path.
                        int n = car.trackPoint + 3;
                        if (n >= startX.length)
                            n -= startX.length;

                        float px = (startX[n] + endX[n])/2;
                        float py = (startY[n] + endY[n])/2;

                        // Calculate steering should car go directly to px:py
                        float wanted =
                            (float)(Math.abs(fcx * px + fcy * py + fc)/
                                    Math.sqrt(fcx * fcx + fcy * fcy));

                        // A target within 1 of the heading line needs no steering. Car at (0,0)
                        // moving along +y: fcx = 1, fcy = 0 and fc = 0, so a target at (5,10)
                        // gives +5 and sets index 4, and one at (-5,10) sets index 3.
                        if (wanted > 1)
                        {
                            if (fcx * px + fcy * py + fc > 0)
                            {
                                controls[4] = true;
                            }
                            else
                            {
                                controls[3] = true;
                            }
                        }
                    }
                    else
                    {
                        // The node's user object is cast to TrackSign; any other type throws, and
                        // the catch ends the pass.
                        TrackSign chaser = (TrackSign)
                            sceneGroup.getChild(sceneGroup.getChildCount() -
                                                2)
                            .getUserObject();

                        // Only a sign on a higher segment than trackPoint is chased; otherwise the
                        // car aims three segments ahead, as in the other modes.
                        if (chaser.segmentIndex > car.trackPoint)
                        {
                            float wanted =
                                (float)(Math.abs(fcx * chaser.centerX +
                                                 fcy * chaser.centerY + fc)/
                                        Math.sqrt(fcx * fcx + fcy * fcy));

                            if (wanted > 1)
                            {
                                if (fcx * chaser.centerX +
                                    fcy * chaser.centerY + fc > 0)
                                {
                                    controls[4] = true;
                                }
                                else
                                {
                                    controls[3] = true;
                                }
                            }
                        }
                        else
                        {
                            int n = car.trackPoint + 3;
                            if (n >= startX.length)
                                n -= startX.length;

                            float px = (startX[n] + endX[n])/2;
                            float py = (startY[n] + endY[n])/2;

                            // Calculate steering should car go directly to px:py
                            float wanted =
                                (float)(Math.abs(fcx * px + fcy * py + fc)/
                                        Math.sqrt(fcx * fcx + fcy * fcy));

                            if (wanted > 1)
                            {
                                if (fcx * px + fcy * py + fc > 0)
                                {
                                    controls[4] = true;
                                }
                                else
                                {
                                    controls[3] = true;
                                }
                            }
                        }
                    }

                    // In modes other than 2, a car is active only while its trackPoint is 2 behind
                    // to 6 ahead of the last car's, compared without wrapping. With the last car
                    // on 20, cars on 18 to 26 qualify; mode 2 always qualifies.
                    Car lastCar = cars[cars.length - 1];

                    if (car.trackPoint - lastCar.trackPoint < 7 &&
                        lastCar.trackPoint - car.trackPoint < 3 ||
                        mode == 2)
                    {
                        // Once both timers have reached maxTimer, targetSpeed returns to
                        // baseSpeed, dropping any ±0.5 applied while the car was outside the
                        // window.
                        if (car.timers[0] >= car.maxTimer &&
                            car.timers[1] >= car.maxTimer &&
                            mode != 2)
                            car.targetSpeed = car.baseSpeed;

                        car.mesh.setRenderingEnable(true);

                        // Calculate distance between cars if not go back waiting
                        if (!car.isBlinking())
                        {
                            Car scannedCar;

                            float fx;
                            float fy;

                            // A car within this distance and in front gets close-range handling,
                            // which also ends the scan for this car.
                            float threshold = 5;

                            for (int n = 0; n < sceneGroup.getChildCount(); ++n)
                            {
                                if (sceneGroup.getChild(n).getScope() ==
                                    1)
                                {
                                    scannedCar = (Car)sceneGroup.getChild(n).getUserObject();
                                    if (scannedCar != car &&
                                        !scannedCar.isBlinking())
                                    {
                                        fx = scannedCar.position[0] -
                                            car.position[0];
                                        fy = scannedCar.position[1] -
                                            car.position[1];
                                        // Cosine of the angle between the heading and the
                                        // direction to the other car, positive when that car is in
                                        // front. Coinciding positions give 0/0 = NaN, which fails
                                        // both heading tests below.
                                        float heading = (float)((fx * car.sinHeading +
                                                                 fy * car.cosHeading)/
                                                                Math.sqrt(fx * fx + fy * fy));

                                        float range = (float)Math.sqrt((scannedCar.position[0] -
                                                                        car.position[0]) *
                                                                       (scannedCar.position[0] -
                                                                        car.position[0]) +
                                                                       (scannedCar.position[1] -
                                                                        car.position[1]) *
                                                                       (scannedCar.position[1] -
                                                                        car.position[1]));

                                        // Nearly parallel cars (dot above 0.98, within about 11.5
                                        // degrees) get a speed one below the other car's.
                                        // Otherwise this car is pushed along the other car's
                                        // heading vector.
                                        if (range <= threshold &&
                                            heading > 0)
                                        {
                                            // Get safe distance
                                            float heading2 =
                                                (car.sinHeading * scannedCar.sinHeading +
                                                 car.cosHeading * scannedCar.cosHeading);

                                            if (heading2 > 0.98f)
                                            {
                                                car.speed = scannedCar.speed - 1;
                                            }
                                            else
                                            {
                                                // Go to side car must go into side
                                                forced = true;

                                                forceX = scannedCar.sinHeading;
                                                forceY = scannedCar.cosHeading;
                                            }
                                            car.targetSpeed = car.baseSpeed;
                                            break;
                                        }

                                        if (range < nearRange &&
                                            car.pendingAction == 1)
                                        {
                                            car.activate();
                                        }

                                        // A car within farRange and within about 26 degrees of
                                        // straight ahead makes this one steer away. A point on the
                                        // positive side sets index 3, the reverse of the aiming
                                        // rule, and the opposite flag is cleared.
                                        if (range < farRange &&
                                            heading > 0.9)
                                        {
                                            if (fcx * scannedCar.position[0] +
                                                fcy * scannedCar.position[1] + fc > 0)
                                            {
                                                controls[3] = true;
                                                controls[4] = false;
                                            }
                                            else
                                            {
                                                controls[4] = true;
                                                controls[3] = false;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Minimize car's ability to go outside path
                        int nextPoint = car.trackPoint + 1;
                        if (nextPoint >= startX.length)
                            nextPoint -= startX.length;

                        // The guide line runs through the midpoints of trackPoint and the next
                        // segment. With e = (0,0) and s = (0,32), lA = 32, lB = 0 and lC = 0, so a
                        // car at (20,5) is 20 away, over the limit of 13.
                        float sx = (startX[nextPoint] + endX[nextPoint])/2;
                        float sy = (startY[nextPoint] + endY[nextPoint])/2;
                        float ex = (startX[car.trackPoint] + endX[car.trackPoint])/
                            2;
                        float ey = (startY[car.trackPoint] + endY[car.trackPoint])/2;

                        lA = sy - ey;
                        lB = ex - sx;
                        lC = ey * sx - ex * sy;

                        float range =
                            (float)Math.abs((car.position[0] * lA + car.position[1] * lB + lC)/
                                            Math.sqrt(lA * lA + lB * lB));

                        // Steer back towards the path when too far from it
                        if (range > 13)
                        {
                            // Go rectangularly to path
                            forced = true;

                            // (-lB, lA) equals s minus e, the direction from the current midpoint
                            // to the next: (0,32) in the example. This replaces any force set by
                            // the car scan.
                            forceX = -lB;
                            forceY = lA;

                            // If two steps at targetSpeed along the current heading already bring
                            // the car closer, no force is applied, which also drops a force from
                            // the car scan. Example: heading (-1,0) at 2.5 reaches x = 15, and 15
                            // < 20 clears forced.
                            float futureRange =
                                (float)Math.abs(((car.position[0] +
                                                  2* car.targetSpeed * car.sinHeading) *
                                                 lA +
                                                 (car.position[1] +
                                                  2 * car.targetSpeed * car.cosHeading) *
                                                 lB + lC)/
                                                Math.sqrt(lA * lA + lB * lB));

                            if (futureRange < range)
                                forced = false;
                        }
                    }
                    else
                    {
                        // Hidden from rendering, but still driven below.
                        car.mesh.setRenderingEnable(false);

                        // Cars outside the window are sped up by 0.5 when behind the last car in
                        // the same lap and slowed by 0.5 when ahead of it.
                        if (lastCar.trackPoint > car.trackPoint &&
                            lastCar.lap == car.lap &&
                            car.timers[0] >= car.maxTimer &&
                            car.timers[1] >= car.maxTimer &&
                            mode != 2)
                        {
                            car.targetSpeed = car.baseSpeed + 0.5f;
                        }
                        else
                            if (lastCar.trackPoint < car.trackPoint &&
                                lastCar.lap == car.lap &&
                                car.timers[0] >= car.maxTimer &&
                                car.timers[1] >= car.maxTimer &&
                                mode != 2)
                            {
                                car.targetSpeed = car.baseSpeed - 0.5f;
                            }
                    }

                    if (mode != 2)
                    {
                        // With pendingAction -1, a ray from z = 1 along the heading is cast at
                        // nodes whose scope shares a bit with 12. A hit nearer than the current
                        // speed gives the car that sign's type as pendingAction and repositions
                        // the sign; the mode == 2 argument is always false here.
                        if (car.pendingAction == -1 &&
                            sceneGroup.pick(12,
                                            car.position[0], car.position[1],
                                            1, car.sinHeading, car.cosHeading, 0,
                                            pickResult))
                        {
                            // Get distance from chaser
                            if (pickResult.getDistance() < car.speed)
                            {
                                TrackSign chaser =
                                    (TrackSign)pickResult.getIntersected().
                                    getUserObject();

                                car.pendingAction = chaser.type;

                                chaser.reposition(car.trackPoint,
                                                  (mode == 2),
                                                  true);
                            }
                        }
                    }
                    else
                    {
                        // Get chasers
                        float range =
                            (float)Math.sqrt((car.position[0] - chasers[0].centerX) *
                                             (car.position[0] - chasers[0].centerX) +
                                             (car.position[1] - chasers[0].centerY) *
                                             (car.position[1] - chasers[0].centerY));

                        if (range <= car.speed)
                        {
                            float chasingX  = chasers[0].centerX - car.position[0];
                            float chasingY  = chasers[0].centerY - car.position[1];
                            float magnitude = (float)Math.
                                sqrt(chasingX * chasingX + chasingY * chasingY);

                            float heading = (float)((chasingX * car.sinHeading +
                                                     chasingY * car.cosHeading)/
                                                    magnitude);

                            // The sign must be within about 53 degrees of the heading, and then a
                            // coin flip decides. peakTargetSpeed is raised to at least the new
                            // targetSpeed.
                            if (heading > 0.6f && random.nextInt(2) == 0)
                            {
                                car.targetSpeed += 0.2f;
                                if (car.peakTargetSpeed < car.targetSpeed)
                                    car.peakTargetSpeed = car.targetSpeed;
                                chasers[0].reposition(car.trackPoint,
                                                      (mode ==
                                                       2),
                                                      chasers[0].flipped);
                            }
                        }

                    }

                    // Actions 0 and 2 fire at once. Action 1 waits for a car within nearRange
                    // during the scan, and -1 is the value that allows the pick.
                    if (car.pendingAction == 0 ||
                        car.pendingAction == 2)
                    {
                        car.activate();
                    }
                }
                // Reached by every visible driven car, including those with a zero heading.
                car.drive(controls, forced, forceX, forceY,
                          mode);
            }
        }
        catch (Exception e)
        {
            // Any exception, such as a bad cast of a scene object, ends the pass for all remaining
            // cars after this message.
            System.out.println("ai manage");
        }
    }

}
