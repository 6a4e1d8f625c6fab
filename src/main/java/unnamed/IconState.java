/*
 * Plain holder for one item's icon, its selected, highlighted, expanded and loaded flags and x/y
 * offsets; all start false, null or 0.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class IconState {
    public Image icon;

    public boolean selected;

    public boolean highlighted;

    public boolean expanded;

    public boolean loaded;

    public int offsetY = 0;

    public int offsetX = 0;

    public IconState() {
        loaded = false;
        expanded = false;
        highlighted = false;
        selected = false;
        icon = null;
    }
}
