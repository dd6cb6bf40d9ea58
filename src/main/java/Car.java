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

    public float topSpeed = 6f;
    public float turnSpeed = 4.7f;
    public boolean finished = false;

    /**
     * These are copied from topSpeed when the object is built, so a later change to topSpeed does
     * not reach baseSpeed or trgtSpeed.
     */
    protected float baseSpeed = topSpeed;
    float grip = 0f;
    public boolean visible = true;
    protected float sin = 0;
    protected float cos = 0;
    public Mesh mesh = null;
    protected float trgtSpeed = baseSpeed;
    protected float minSpeed = 0.1f;
    public float speed = 0f;
    protected float acc = 1.0f;
    protected float dec = 0.25f;
    protected float maxGrip = 5.0f;
    protected float grip_mX = 0f;
    protected float dG = 1.0f;
    protected float vX = 0.0f;
    public float pos[] = new float[3];
    protected float driftR = 0.5f;
    protected float driftMax = 5.0f;
    protected float randomRadius = 2f;
    protected float smokeTime = 0.5f;
    public int lap=0;
    protected float bump=0f;
    protected byte order=1;

    public int currentPosition=0;
    public int timer=100;
    public int needToDo=-1;
    public Car[] competitors=null;
    /**
     * The three effect counters are 0 speed-up, 1 shrink and slow, and 2 blinking. A counter
     * starts at timer+1, which means inactive. Setting it to 0 starts the effect, and updateTimers
     * then counts it up once per frame. With timer 100, the effect runs for frames 0 to 99, its
     * end step runs at 100, and from 101 on it stays inactive.
     */
    int eventTimers[] = {timer + 1, timer + 1, timer + 1};
    int smokeMeshes_l=2;
    Mesh smokeMeshes[] = new Mesh[smokeMeshes_l];
    Random rand = new Random();
    private float fovmin = 80.0f;
    private float fovmax = 100.0f;
    private float fov = fovmin;
    private int frameCount=0;
    /**
     * True while the blinking effect runs.
     */
    public final boolean isAlive() {
        if (eventTimers[2] < timer) {
            return true;
        } else {
            return false;
        }
    }
    public final void activate() {
        try {
            // needToDo is a one-shot request, cleared to -1 once handled. If an exception is
            // thrown first, it stays set and is retried on the next call.
            switch (needToDo) {
                case 0: {
                    eventTimers[0] = 0;
                    break;
                }
                case 1: {
                    // Only the first other car within 32 units in X and Y is affected. A blinking
                    // target ignores the shrink, but it still ends the search.
                    for (int co=0;co<competitors.length;co++) {
                        if (competitors[co]!=this) {
                            double dist=Math.sqrt((pos[0]-competitors[co].pos[0])*(pos[0]-competitors[co].pos[0])+(pos[1]-competitors[co].pos[1])*(pos[1]-competitors[co].pos[1]));
                            if (dist<32) {
                                if (competitors[co].eventTimers[2]>=timer) {
                                    competitors[co].eventTimers[1]=0;
                                }
                                break;
                            }

                        }
                    }

                    break;
                }
                case 2: {

                    eventTimers[2] = 0;
                    break;
                }
            }
            needToDo=-1;
        }catch (Exception e) {
            System.out.print("activate");
        }
    }
    public final void updateTimers() {
        try {
            for (int t = 0; t < this.eventTimers.length; t++) {
                if (eventTimers[t] < timer) {
                    switch (t) {
                        case 0: // speed up
                            this.trgtSpeed = this.baseSpeed + 1.0f;
                            // Only Snake has a camera. For any other car the cast throws and is
                            // caught, so only the speed changes. The view widens by 1 degree per
                            // frame during the first 20 frames (80 up to 100) and narrows back
                            // after frame 80.
                            try {
                                if (eventTimers[t] < 20) {
                                    fov += 1.0f;
                                    if (fov > fovmax) {
                                        fov = fovmax;
                                    }
                                } else if (eventTimers[t] > 80) {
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
                             this.trgtSpeed =(baseSpeed)/2;
                             // Speed is set outright here instead of easing, so the slowdown takes
                             // effect at once.
                             this.speed= trgtSpeed;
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
                    eventTimers[t] += 1;
                } else if (eventTimers[t] == timer) {
                    switch (t) {
                        case 0:
                            this.trgtSpeed = this.baseSpeed;
                            fov=fovmin;
                            try {
                                ((Snake) this).camera.setPerspective(fov, 0.75f, 0.5f, 150.0f);
                            } catch (Exception e) {
                            }
                            break;
                        case 1:
                            mesh.setScale(1.0f, 1.0f, 1.0f);
                            this.trgtSpeed = this.baseSpeed;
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
                    eventTimers[t] += 1;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The mesh keeps a back-reference to this Car for picking. Every submesh must have an
     * appearance, or the loop below fails.
     */
    public Car(Mesh mesh,Car[] competitors) {
        this.mesh = mesh;
        this.mesh.setUserObject(this);
        this.competitors=competitors;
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


        for (int i=0;i<smokeMeshes_l;i++) {
            smokeMeshes[i]=new Mesh(vb,tsa,app);
            smokeMeshes[i].setRenderingEnable(false);

            smokeMeshes[i].setScale(0.1f,1,1);
        }
   }

    /**
     * Runs one frame. keys[1] accelerates, keys[2] brakes, and keys[3] and keys[4] steer. Steering
     * builds up by dG per frame to at most ±maxGrip, and only while moving. Holding both steer
     * keys leaves the grip unchanged, and releasing both resets it to 0.
     */
    public void drive(boolean[] keys,boolean inertia,float iX,float iY,int mode) {
        this.updateTimers();

        if (keys[4] && this.speed != 0) {
            grip_mX += dG;
            if (grip_mX > maxGrip) {
                grip_mX = maxGrip;
            }
        }
        if (keys[3] && this.speed != 0) {
            grip_mX -= dG;
            if (grip_mX < -maxGrip) {
                grip_mX = -maxGrip;
            }
        }
        if (!keys[3] && !keys[4]) {
            grip_mX = 0;
        }
        if (keys[1]) {                                                              // acceleration
            // Acceleration eases toward trgtSpeed. With trgtSpeed 6, acc 1 and speed 0, a =
            // 6/(4·6) = 0.25, and each step shrinks as speed nears the target. acc must stay below
            // 5 and trgtSpeed non-zero.
            float a = (trgtSpeed - speed) / ((5 - acc) * trgtSpeed);
            speed += a;
        }
        if (keys[2]) {
            speed -= dec;
        }
        // Speed above the target bleeds off by dec per frame. After a boost ends, 7 falls to 6 in
        // 4 frames.
        if (this.speed > trgtSpeed) {
            speed -= dec;
        }
        // Any speed below minSpeed gets dec added, so the car never settles at a standstill.
        if (this.speed < minSpeed) {
            speed += dec;
        }

        // vX is the heading in degrees. X moves by sin and Y by cos, so a heading of 0 points
        // along +Y.
        vX += grip_mX;
        sin = (float) Math.sin(vX * Math.PI / 180);
        cos = (float) Math.cos(vX * Math.PI / 180);

        // pos holds the position before this frame's move. Both activate and the smoke placement
        // read it.
        mesh.getTranslation(pos);
        if (!inertia) {
            mesh.translate(speed * sin, speed * cos, 0);                               //Move car
        } else {

                // Speed is projected onto the (iX, iY) direction, and the car moves along that
                // direction. iX and iY must not both be 0.
                double dist = Math.sqrt(iX * iX + iY * iY);
                speed = speed * (iX * sin + iY * cos) / (float) dist;
                mesh.translate(speed * iX / (float) dist, speed * iY / (float) dist, 0);                               //Move car

        }

        mesh.preRotate(-grip_mX, 0, 0, 1);


        // smoke is shown only while speeding up, or always in mode 2
        if (!((eventTimers[0] >= timer) && (mode!=2))) {
            // Smoke shows above 80% of baseSpeed. With baseSpeed 6, that means speed above 4.8.
            if (speed>0.8f*baseSpeed) {
                float angle=0;
                for (int j = 0; j < smokeMeshes_l; j++) {
                    smokeMeshes[j].setRenderingEnable(true);

                    angle = -2.0f + 4.0f * rand.nextFloat();
                    // Each puff gets a random sideways offset of -2 to 2 across the heading and a
                    // height of 0 to 2.
                    smokeMeshes[j].setTranslation(pos[0] + angle * cos, pos[1] - angle * sin, 2 * rand.nextFloat());
                    smokeMeshes[j].setOrientation(-vX, 0.0f, 0.0f, 1.0f);

                 }
            } else {
                for (int k = 0; k < smokeMeshes_l; k++) {
                    smokeMeshes[k].setRenderingEnable(false);
                }

            }

        } else {
            for (int j = 0; j < smokeMeshes_l; j++) {
                smokeMeshes[j].setRenderingEnable(false);
            }
        }
    }


}
