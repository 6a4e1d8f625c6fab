/*
 * A Vector that, for items added through addElement, tracks the tallest height and the summed
 * width of TextLabel and Image elements, to measure one row; other objects count as zero size.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MeasuredVector extends Vector {
	int maxHeight = 0;
	int totalWidth = 0;

	public final void addElement(Object obj) {
		super.addElement(obj);

		int height = 0, width = 0;
		if (obj instanceof TextLabel) {
			TextLabel label = (TextLabel) obj;
			height = label.getHeight();
			width = label.getWidth();
		} else if (obj instanceof Image) {
			Image image = (Image) obj;
			height = image.getHeight();
			width = image.getWidth();
		}

		if (height > maxHeight)  //行高
			maxHeight = height;
		totalWidth += width;
	}


}
