/*
 * Fills the whole full-screen canvas with one fixed RGB colour and draws the loaded image centred
 * on top of it. The constructor loads the image and requests a repaint, and releaseLogo drops the
 * image so later paints show only the colour.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {

    private Image logo = null;
    private int red = 0;
    private int green = 0;
    private int blue = 0;

    public SplashCanvas(String resource, int r, int g, int b) {
        this.setFullScreenMode(true);
        red = r;
        green = g;
        blue = b;
        try {
            // If loading throws, logo stays null and paint draws only the fill.
            logo = Image.createImage(resource);
            this.repaint();
        }catch(Exception e) {System.err.print("logo not found");}
    }
    protected final void paint(Graphics g) {
        g.setColor(red, green, blue);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (logo != null) {
            g.drawImage(logo, this.getWidth() / 2, this.getHeight() / 2,
                    Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    public final void releaseLogo() {
        logo=null;
    }

}
