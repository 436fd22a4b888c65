import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/**
 * Repaints the canvas DisplayHolder reports as active and ignores any failure.
 */
public final class RepaintTask extends TimerTask
{
  public final void run()
  {
    try
    {
      ((Canvas)DisplayHolder.getActiveCanvas()).repaint();
    }
    catch (Exception e)
    {
    }
  }
}
