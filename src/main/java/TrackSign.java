/*
 * Builds and moves an upright textured square standing across one segment of a track, where each
 * segment is given by a left and a right edge point at the same index of the four coordinate
 * arrays. The constructor picks a segment and an offset along the line from the right point toward
 * the left point, builds a four-vertex strip textured with one of three images chosen by type, and
 * enables picking with the object attached as user data. reposition repeats the same placement
 * maths on a later segment and rewrites the existing position array in place, so it relies on the
 * mesh the constructor built. segment and segmentIndex hold the current segment, and centerX and
 * centerY hold the midpoint of the square's base.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class TrackSign {

    public byte type = 0;
    public Mesh mesh=null;
    private short[] leftX=null;
    private short[] leftY=null;
    private short[] rightX=null;
    private short[] rightY=null;
    private short segment=0;
    private float width=7.0f;
    float centerX=0.0f;
    float centerY=0.0f;
    int segmentIndex;
    private Random random=new Random();
    boolean flipped=false;

    public final void reposition(int previous,boolean init,boolean flipped) {

        try {



        if (!init) {
            // Outside init, the next segment lies 7 to 16 past previous, because nextInt(10) gives
            // 0 to 9. With previous 40 it is 47 to 56.
            segmentIndex=previous+7+random.nextInt(10);
        } else {
            // With init, the step is 7 from the stored segment, and previous is ignored.
            segmentIndex=segment+7;
            this.flipped=flipped;
        }
        // One subtraction wraps an overshoot smaller than one full length. With 100 segments, 105
        // becomes 5.
        if (segmentIndex>=rightX.length) {
            segmentIndex-=rightX.length;
        }
        segment=(short)segmentIndex;

        // len is the distance between the two edge points, cut to whole units by the short cast.
        // Points 3 and 4 apart on the two axes give 5.
        float len=(short)Math.sqrt((leftX[segmentIndex]-rightX[segmentIndex])*(leftX[segmentIndex]-rightX[segmentIndex])+(leftY[segmentIndex]-rightY[segmentIndex])*(leftY[segmentIndex]-rightY[segmentIndex]));
        int offset=0;
        if (!init) {
            // The offset runs from width up to len-2·width-1+width, which keeps the square between
            // the edges. With len 30 and width 7, offset is 7 to 22 and the far corner is at most
            // 29. If len is 14 or less, nextInt throws. The catch then leaves the vertices
            // unchanged, but segment has already moved.
            offset=(int)width+random.nextInt((int)(len-2*width));
        } else {
            if (flipped) {
                // A flipped sign is centred a quarter of the way from the right point, otherwise
                // three quarters. With len 40 and flipped set, offset is (int)6.5 = 6 and the
                // centre lies 9.5 along.
                offset=(int)(len/4-width/2);
            } else {
                offset=(int)(3*len/4-width/2);
            }

        }
        // sin and cos form the unit direction from the right point to the left point, and the two
        // base corners sit at offset and offset+width along it.
        float sin=(leftX[segmentIndex]-rightX[segmentIndex])/len;
        float cos=(leftY[segmentIndex]-rightY[segmentIndex])/len;
        float x0=rightX[segmentIndex]+sin*offset;
        float y0=rightY[segmentIndex]+cos*offset;
        float x1=rightX[segmentIndex]+sin*(offset+width);
        float y1=rightY[segmentIndex]+cos*(offset+width);
        centerX=(x0+x1)/2;
        centerY=(y0+y1)/2;

        VertexBuffer vb=mesh.getVertexBuffer();
        VertexArray va=vb.getPositions(null);
        // Corners 0 and 1 lie on the ground and corners 2 and 3 are raised to z = width, so the
        // quad is a square as tall as it is wide. All coordinates are truncated to short.
        short[] vertices={(short)x0,(short)y0,0,
                          (short)x1,(short)y1,0,
                          (short)x1,(short)y1,(short)width,
                          (short)x0,(short)y0,(short)width};
        // Only positions change here; texture coordinates, appearance and scope stay as the
        // constructor set them.
        va.set(0,4,vertices);
        } catch (Exception _ignore) {System.out.print("metka reposition");}
      

    }
    public TrackSign(byte type,short[] leftX,short[] leftY,short[] rightX,short[] rightY,boolean init,boolean flipped) {
        this.rightX=rightX;
        this.rightY=rightY;
        this.leftX=leftX;
        this.leftY=leftY;
        this.flipped=flipped;
         if (!init) {
            // The first segment is 7 to 13 outside init and 6 with init.
            segmentIndex=7+random.nextInt(7);
        } else {
            segmentIndex=6;
        }
         segment=(short)segmentIndex;

        float len=(short)Math.sqrt((leftX[segmentIndex]-rightX[segmentIndex])*(leftX[segmentIndex]-rightX[segmentIndex])+(leftY[segmentIndex]-rightY[segmentIndex])*(leftY[segmentIndex]-rightY[segmentIndex]));
        int offset=0;
        if (!init) {
            offset=(int)width+random.nextInt((int)(len-2*width));
        } else {
            if (flipped) {
                offset=(int)(len/4-width/2);
            } else {
                offset=(int)(3*len/4-width/2);
            }

        }
        float sin=(leftX[segmentIndex]-rightX[segmentIndex])/len;
        float cos=(leftY[segmentIndex]-rightY[segmentIndex])/len;
        float x0=rightX[segmentIndex]+sin*offset;
        float y0=rightY[segmentIndex]+cos*offset;
        float x1=rightX[segmentIndex]+sin*(offset+width);
        float y1=rightY[segmentIndex]+cos*(offset+width);
        centerX=(x0+x1)/2;
        centerY=(y0+y1)/2;

        short[] vertices={(short)x0,(short)y0,0,
        					(short)x1,(short)y1,0,
        					(short)x1,(short)y1,(short)width,
        					(short)x0,(short)y0,(short)width};
        // Coordinates in 0–255 are scaled by 1/255 in setTexCoords, so the ground corners take v =
        // 1 and the raised corners v = 0.
        short[] texCoords={0,255,
        		255,255,
        		255,0,
        		0,0};
        VertexArray va=new VertexArray(vertices.length/3,3,2);
       va.set(0,vertices.length/3,vertices);
       VertexArray vt=new VertexArray(texCoords.length/2,2,2);
       vt.set(0,texCoords.length/2,texCoords);

       VertexBuffer vb=new VertexBuffer();
       vb.setPositions(va,1.0f,null);
       vb.setTexCoords(0,vt,1/255.f,null);


        // The order 0,1,3,2 yields triangles (0,1,3) and (1,3,2), which together cover the quad.
        int[] indices = { 0, 1, 3, 2 };
        int[] stripLengths = {4};
        TriangleStripArray tsa = new TriangleStripArray(indices, stripLengths);

        Appearance app=new Appearance();

        PolygonMode pm=new PolygonMode();
        pm.setCulling(PolygonMode.CULL_BACK);
        app.setPolygonMode(pm);

        try {
            Image img = null;

            // Any type other than 0, 1 or 2 leaves img null. Image2D then throws, the catch prints
            // the message, and the appearance ends up with no texture and no compositing mode.
            switch (type) {
                case 0: {
                    img=Image.createImage("/res/no.png");
                    break;
                }
                case 1: {
                    img=Image.createImage("/res/lili.png");
                    break;
                }
                case 2: {
                    img=Image.createImage("/res/fantom.png");
                    break;
                }
            }

            Image2D img2d=new Image2D(Image2D.RGBA,img);
            Texture2D tex=new Texture2D(img2d);
			tex.setBlending(Texture2D.FUNC_REPLACE);
			tex.setWrapping(Texture2D.WRAP_CLAMP,Texture2D.WRAP_CLAMP);
			tex.setFiltering(Texture2D.FILTER_NEAREST,Texture2D.FILTER_NEAREST);
			app.setTexture(0,tex);

            // Alpha blending with the depth test on lets transparent parts of the texture show
            // what lies behind the sign.
            CompositingMode cm=new CompositingMode();
		    cm.setBlending(CompositingMode.ALPHA);
			cm.setColorWriteEnable(true);
			cm.setAlphaWriteEnable(true);
            cm.setDepthTestEnable(true);
			app.setCompositingMode(cm);

        } catch (Exception e){
			System.out.println(e.getMessage());

		}
        mesh=new Mesh(vb,tsa,app);
        // M3G checks a node's scope against the scope of a camera or pick, so the two values
        // decide which renders and picks include the sign.
        if (!init) {
            mesh.setScope(12);
        } else {
            mesh.setScope(33);
        }
        // The user object lets a pick result lead back to this TrackSign.
        mesh.setUserObject(this);
        this.type=type;
        mesh.setPickingEnable(true);

        
    }
}
