/*
 * Holds the rendered rows of a MessageCanvas and its scroll state. selected is the first row to
 * draw, while firstVisible and current are written by the canvas's paint and read by hasPrevious
 * and hasMore to show arrows and allow scrolling.
 */
package unnamed;

import java.util.Vector;

public final class PageList extends Vector {
   public int selected;
   int firstVisible = 0;
   int current = 0;
   private int maxWidth = 0;
   private int totalHeight = 0;
   private int padding = 4;

   public PageList() {
      this(4);
   }

   private PageList(int capacity) {
      this.selected = 0;
   }

   public final void addPage(MeasuredVector page) {
      super.addElement(page);
      this.totalHeight += page.maxHeight + this.padding;
      if(page.totalWidth > this.maxWidth) {
         this.maxWidth = page.totalWidth;
      }

      if(this.selected < 0) {
         this.selected = 0;
      }

   }

   public final boolean hasMore() {
      return this.current < this.size() - 1;
   }

   public final boolean hasPrevious() {
      return this.firstVisible > 0;
   }

   /**
    * Clamps the index into range. On an empty list it ends as -1, which the next addPage raises
    * back to 0.
    */
   public final void setSelected(int index) {
      this.selected = index;
      if(this.selected < 0) {
         this.selected = 0;
      } else {
         if(this.selected >= this.size()) {
            this.selected = this.size() - 1;
         }

      }
   }
}
