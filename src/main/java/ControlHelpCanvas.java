import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ControlHelpCanvas extends Canvas
{
    protected final void paint(Graphics gfx)
    {
        gfx.setColor(0, 0, 0);
        gfx.fillRect(0, 0, getWidth(), getHeight());
        gfx.setColor(255, 255, 255);

        // TOP|HCENTER makes each x the string's centre and each y its top edge.
        gfx.drawString("Kuting...", getWidth()/2, getHeight()-30,
                       Graphics.TOP|Graphics.HCENTER);
        gfx.drawString("Chapga 4,6 o'ngga 8 pastga", getWidth()/2,
                       getHeight()/2-70, Graphics.TOP|Graphics.HCENTER);
        gfx.drawString("tugmalari ishlatiladi.", getWidth()/2,
                   getHeight()/2-50, Graphics.TOP|Graphics.HCENTER);

        gfx.drawString("Gaz tugmasi bu", getWidth()/2, getHeight()/2-30,
                       Graphics.TOP|Graphics.HCENTER);
        gfx.drawString("5-raqami.", getWidth()/2, getHeight()/2-10,
                       Graphics.TOP|Graphics.HCENTER);

        Runtime.getRuntime().gc();
    }

    public ControlHelpCanvas()
    {
        setFullScreenMode(true);
    }
}
