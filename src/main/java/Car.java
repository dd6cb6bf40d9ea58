import java.util.Random;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * A racer: steering and speed easing, three timed power-up effects, and a pair of smoke sprites
 * drawn while it goes fast.
 */
public class Car {

    public float bodyLength = 6f;
    public float bodyWidth = 4.7f;
    public boolean finished = false;

    /**
     * targetSpeed is copied from baseSpeed when the object is built, so a later change to baseSpeed
     * does not reach it.
     */
    protected float baseSpeed = 6f;
    float drift = 0f;
    public boolean visible = true;
    protected float sinHeading = 0;
    protected float cosHeading = 0;
    public Mesh mesh = null;
    protected float targetSpeed = baseSpeed;
    protected float minSpeed = 0.1f;
    public float speed = 0f;
    protected float accelFactor = 1.0f;
    protected float decel = 0.25f;
    protected float maxSteer = 5.0f;
    protected float steerRate = 0f;
    protected float steerStep = 1.0f;
    protected float heading = 0.0f;
    public float position[] = new float[3];
    protected float driftStep = 0.5f;
    protected float maxDrift = 5.0f;
    protected float minDrift = 2f;
    protected float smokeTime = 0.5f;
    public int finishPlace=0;
    protected float peakTargetSpeed=0f;
    protected byte lap=1;

    public int trackPoint=0;
    public int maxTimer=100;
    public int pendingAction=-1;
    public Car[] otherCars=null;
    /**
     * The three effect counters are 0 speed-up, 1 shrink and slow, and 2 blinking. A counter
     * starts at maxTimer+1, which means inactive. Setting it to 0 starts the effect, and updateTimers
     * then counts it up once per frame. With maxTimer 100, the effect runs for frames 0 to 99, its
     * end step runs at 100, and from 101 on it stays inactive.
     */
    int timers[] = {maxTimer + 1, maxTimer + 1, maxTimer + 1};
    int smokeCount=2;
    Mesh smokeMeshes[] = new Mesh[smokeCount];
    Random random = new Random();
    private float fovmin = 80.0f;
    private float fovmax = 100.0f;
    private float fov = fovmin;
    private int frameCount=0;
    /**
     * True while the blinking effect runs.
     */
    public final boolean isBlinking() {
        if (timers[2] < maxTimer) {
            return true;
        } else {
            return false;
        }
    }
    public final void activate() {
        try {
            // pendingAction is a one-shot request, cleared to -1 once handled. If an exception is
            // thrown first, it stays set and is retried on the next call.
            switch (pendingAction) {
                case 0: {
                    timers[0] = 0;
                    break;
                }
                case 1: {
                    // Only the first other car within 32 units in X and Y is affected. A blinking
                    // target ignores the shrink, but it still ends the search.
                    for (int co=0;co<otherCars.length;co++) {
                        if (otherCars[co]!=this) {
                            double dist=Math.sqrt((position[0]-otherCars[co].position[0])*(position[0]-otherCars[co].position[0])+(position[1]-otherCars[co].position[1])*(position[1]-otherCars[co].position[1]));
                            if (dist<32) {
                                if (otherCars[co].timers[2]>=maxTimer) {
                                    otherCars[co].timers[1]=0;
                                }
                                break;
                            }

                        }
                    }

                    break;
                }
                case 2: {

                    timers[2] = 0;
                    break;
                }
            }
            pendingAction=-1;
        }catch (Exception e) {
            System.out.print("activate");
        }
    }
    public final void updateTimers() {
        try {
            for (int t = 0; t < this.timers.length; t++) {
                if (timers[t] < maxTimer) {
                    switch (t) {
                        case 0: // speed up
                            this.targetSpeed = this.baseSpeed + 1.0f;
                            // Only Snake has a camera. For any other car the cast throws and is
                            // caught, so only the speed changes. The view widens by 1 degree per
                            // frame during the first 20 frames (80 up to 100) and narrows back
                            // after frame 80.
                            try {
                                if (timers[t] < 20) {
                                    fov += 1.0f;
                                    if (fov > fovmax) {
                                        fov = fovmax;
                                    }
                                } else if (timers[t] > 80) {
                                    fov -= 1.0f;
                                    if (fov < fovmin) {
                                        fov = fovmin;
                                    }
                                }
                                ((Snake) this).camera.setPerspective(fov, 0.75f, 0.5f, 200.0f);
                            } catch (Exception e) {
                            }
                            break;
                        case 1: // shrunk and slowed down
                             this.targetSpeed =(baseSpeed)/2;
                             // Speed is set outright here instead of easing, so the slowdown takes
                             // effect at once.
                             this.speed= targetSpeed;
                             mesh.setScale(0.5f, 0.5f, 0.5f);
                            fov -= 2.0f;
                            try {
                                if (fov < fovmin) {
                                    fov = fovmin;
                                }
                                ((Snake) this).camera.setPerspective(fov, 0.75f, 0.5f, 200.0f);
                            } catch (Exception e) {
                            }
                            break;
                        case 2: // blinking
                            // Visibility toggles every third frame. frameCount is never reset, so
                            // the phase carries over between effects.
                            if ((frameCount/3)*3 == frameCount) {
                                mesh.setRenderingEnable(!mesh.isRenderingEnabled());
                            }
                            frameCount+=1;

                            break;
                    }
                    timers[t] += 1;
                } else if (timers[t] == maxTimer) {
                    switch (t) {
                        case 0:
                            this.targetSpeed = this.baseSpeed;
                            fov=fovmin;
                            try {
                                ((Snake) this).camera.setPerspective(fov, 0.75f, 0.5f, 150.0f);
                            } catch (Exception e) {
                            }
                            break;
                        case 1:
                            mesh.setScale(1.0f, 1.0f, 1.0f);
                            this.targetSpeed = this.baseSpeed;
                            fov=fovmin;
                            try {
                                ((Snake) this).camera.setPerspective(fov, 0.75f, 0.5f, 150.0f);
                             } catch (Exception e) {
                             }
                            break;
                        case 2:
                            // This forces the mesh visible again whatever phase the toggle ended
                            // in.
                            mesh.setRenderingEnable(true);

                            break;
                    }
                    timers[t] += 1;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The mesh keeps a back-reference to this Car for picking. Every submesh must have an
     * appearance, or the loop below fails.
     */
    public Car(Mesh mesh,Car[] otherCars) {
        this.mesh = mesh;
        this.mesh.setUserObject(this);
        this.otherCars=otherCars;
        PolygonMode polymode = new PolygonMode();
        polymode.setCulling(PolygonMode.CULL_BACK);
        this.mesh.getAppearance(0).setPolygonMode(polymode);
        for (int i = 0; i < this.mesh.getSubmeshCount(); i++) {
            this.mesh.getAppearance(i).setPolygonMode(polymode);
        }
        initSmoke();
    }

    /**
     * Each smoke sprite is one triangle with per-vertex RGBA. Only the apex has non-zero alpha, so
     * the triangle fades toward its base. Both meshes share one vertex buffer and one appearance.
     */
    private void initSmoke() {
        short[] vertices={0,0,0, -1,-5,0, 1,-5,0};
        byte[] colors={0,0,0,
                (byte)200, 0, 0, 0,
                 0,0,0,0,0};
        VertexArray va=new VertexArray(vertices.length/3,3,2);
       va.set(0,vertices.length/3,vertices);
       VertexArray vc=new VertexArray(colors.length/4,4,1);
       vc.set(0,colors.length/4,colors);

       VertexBuffer vb=new VertexBuffer();
       vb.setPositions(va,1.0f,null);
       vb.setColors(vc);

       int[] indices = { 0, 1, 2};
       int[] stripLengths = {3};
       TriangleStripArray tsa = new TriangleStripArray(indices, stripLengths);

       Appearance app=new Appearance();
       CompositingMode cm=new CompositingMode();
       cm.setBlending(CompositingMode.ALPHA);
       cm.setColorWriteEnable(true);
       cm.setAlphaWriteEnable(false);
       // With depth testing off, smoke is drawn over whatever is already on screen.
       cm.setDepthTestEnable(false);
       app.setCompositingMode(cm);
       PolygonMode polymode = new PolygonMode();
       polymode.setCulling(PolygonMode.CULL_BACK);
       app.setPolygonMode(polymode);


        for (int i=0;i<smokeCount;i++) {
            smokeMeshes[i]=new Mesh(vb,tsa,app);
            smokeMeshes[i].setRenderingEnable(false);

            smokeMeshes[i].setScale(0.1f,1,1);
        }
   }

    /**
     * Runs one frame. keys[1] accelerates, keys[2] brakes, and keys[3] and keys[4] steer. Steering
     * builds up by steerStep per frame to at most ±maxSteer, and only while moving. Holding both steer
     * keys leaves steerRate unchanged, and releasing both resets it to 0.
     */
    public void drive(boolean[] keys,boolean inertia,float iX,float iY,int mode) {
        this.updateTimers();

        if (keys[4] && this.speed != 0) {
            steerRate += steerStep;
            if (steerRate > maxSteer) {
                steerRate = maxSteer;
            }
        }
        if (keys[3] && this.speed != 0) {
            steerRate -= steerStep;
            if (steerRate < -maxSteer) {
                steerRate = -maxSteer;
            }
        }
        if (!keys[3] && !keys[4]) {
            steerRate = 0;
        }
        if (keys[1]) {                                                              // acceleration
            // Acceleration eases toward targetSpeed. With targetSpeed 6, accelFactor 1 and speed 0, a =
            // 6/(4·6) = 0.25, and each step shrinks as speed nears the target. accelFactor must stay below
            // 5 and targetSpeed non-zero.
            float a = (targetSpeed - speed) / ((5 - accelFactor) * targetSpeed);
            speed += a;
        }
        if (keys[2]) {
            speed -= decel;
        }
        // Speed above the target bleeds off by decel per frame. After a boost ends, 7 falls to 6 in
        // 4 frames.
        if (this.speed > targetSpeed) {
            speed -= decel;
        }
        // Any speed below minSpeed gets decel added, so the car never settles at a standstill.
        if (this.speed < minSpeed) {
            speed += decel;
        }

        // heading is in degrees. X moves by sinHeading and Y by cosHeading, so a heading of 0 points
        // along +Y.
        heading += steerRate;
        sinHeading = (float) Math.sin(heading * Math.PI / 180);
        cosHeading = (float) Math.cos(heading * Math.PI / 180);

        // position holds the position before this frame's move. Both activate and the smoke placement
        // read it.
        mesh.getTranslation(position);
        if (!inertia) {
            mesh.translate(speed * sinHeading, speed * cosHeading, 0);                               //Move car
        } else {

                // Speed is projected onto the (iX, iY) direction, and the car moves along that
                // direction. iX and iY must not both be 0.
                double dist = Math.sqrt(iX * iX + iY * iY);
                speed = speed * (iX * sinHeading + iY * cosHeading) / (float) dist;
                mesh.translate(speed * iX / (float) dist, speed * iY / (float) dist, 0);                               //Move car

        }

        mesh.preRotate(-steerRate, 0, 0, 1);


        // smoke is shown only while speeding up, or always in mode 2
        if (!((timers[0] >= maxTimer) && (mode!=2))) {
            // Smoke shows above 80% of baseSpeed. With baseSpeed 6, that means speed above 4.8.
            if (speed>0.8f*baseSpeed) {
                float angle=0;
                for (int j = 0; j < smokeCount; j++) {
                    smokeMeshes[j].setRenderingEnable(true);

                    angle = -2.0f + 4.0f * random.nextFloat();
                    // Each puff gets a random sideways offset of -2 to 2 across the heading and a
                    // height of 0 to 2.
                    smokeMeshes[j].setTranslation(position[0] + angle * cosHeading, position[1] - angle * sinHeading, 2 * random.nextFloat());
                    smokeMeshes[j].setOrientation(-heading, 0.0f, 0.0f, 1.0f);

                 }
            } else {
                for (int k = 0; k < smokeCount; k++) {
                    smokeMeshes[k].setRenderingEnable(false);
                }

            }

        } else {
            for (int j = 0; j < smokeCount; j++) {
                smokeMeshes[j].setRenderingEnable(false);
            }
        }
    }


}
