/*
 * A canvas that paints nothing; its owner argument is ignored.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class BlankCanvas
  extends Canvas
{
  BlankCanvas(AccountListScreen owner) {}
  
  public final void paint(Graphics graphics) {}
}
