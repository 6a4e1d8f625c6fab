/*
 * Renders a mail or mail header as wrapped rows of text and icons and lets the user scroll them.
 * showItem turns the target's sender and subject, an info line and the item's body into
 * MeasuredVector rows appended to the PageList. wrapText does the width-based breaking and swaps
 * each marker character for an icon. paint draws a header band, then rows from the list's selected
 * index, writing back firstVisible and current, which the arrow icons and the up and down keys
 * read. The font commands change the text size and rebuild every row through reflow.
 */
package unnamed;

import ellarel.MainMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

public final class MessageCanvas extends Canvas implements CommandListener, ItemStateListener {
   private static char IMAGE_MARK = 23;
   /**
    * currentTarget is the item last passed to showItem, kept so reflow can lay it out again.
    * target is the mail or header whose fields fill the top rows.
    */
   private Object currentTarget;
   private Object target;
   public PageList lines;
   private Command smallFontCommand;
   private Command largeFontCommand;
   private int textColor;
   private Font font;
   private int fontSize;
   private int bodyHeight;
   private int lineHeight;
   private int margin;
   private int textWidth;
   private int marginLeft;
   private int bottomY;
   public String header = "";

   /**
    * lines is the caller's list, and MailboxScreen clears it through this same reference, so rows
    * added here are what that screen manages.
    */
   public MessageCanvas(Object target, PageList lines) {
      this.fontSize = Font.SIZE_SMALL;
      this.currentTarget = null;
      this.target = target;
      this.lines = lines;
      this.initFont();
      this.largeFontCommand = new Command(Strings.largeFontLabel, Command.OK, 10);
      this.smallFontCommand = new Command(Strings.smallFontLabel, Command.OK, 11);
      this.addCommand(this.largeFontCommand);
      this.addCommand(this.smallFontCommand);
   }

   /**
    * Appends to whatever lines already holds, so callers clear it first. joinItems clears once
    * before all its items, and reflow clears before its single item. Row order is sender rows,
    * subject rows, one info row, then the body paragraphs.
    */
   public final void showItem(Object item) {
      this.currentTarget = item;
      int bodyColor = 5132000;
      Font bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, this.fontSize);
      MeasuredVector[] senderLines = null;
      MeasuredVector[] subjectLines = null;
      MeasuredVector[] infoLines = this.wrapText(null, " ", this.font, this.textColor);
      if(this.target instanceof MailEntry) {
         MailEntry mail;
         // own messages are drawn in black, others in blue
         if((mail = (MailEntry)this.target).sender.trim().toLowerCase().equals(MainMIDlet.screens.session.trim().toLowerCase())) {
            bodyColor = 0;
         } else {
            bodyColor = 255;
         }

         senderLines = this.wrapText(null, mail.sender, this.font, this.textColor);
         subjectLines = this.wrapText(null, mail.subject, this.font, this.textColor);
         if(mail.attachment != null && mail.attachment.loadCount > 0) {
            infoLines = this.wrapText(Strings.markIcon, Strings.attachmentLabel + ":" + mail.attachment.loadCount, this.font, this.textColor);
         }
      } else if(this.target instanceof MailHeader) {
         String name;
         // A header without a host shows "a". A host that is longer than "e2ot" and ends with it
         // loses that suffix plus the character before it, so "box.e2ot" becomes "box".
         if((name = ((MailHeader)this.target).host) == null) {
            name = "a";
         } else if(name.length() > "e2ot".length() && name.endsWith("e2ot")) {
            name = name.substring(0, name.length() - "e2ot".length() - 1);
         }

         senderLines = this.wrapText(null, name, this.font, this.textColor);
         subjectLines = this.wrapText(null, " ", this.font, this.textColor);
      }

      for(int i = 0; i < senderLines.length; ++i) {
         this.lines.addPage(senderLines[i]);
      }

      for(int i = 0; i < subjectLines.length; ++i) {
         this.lines.addPage(subjectLines[i]);
      }

      // Only the first wrapped row of the info text is added, so a long attachment line is cut to
      // one row.
      this.lines.addPage(infoLines[0]);
      String text = "";
      // Body text comes from a MailHeader's extra field or from a StringBox. Any other item leaves
      // it empty.
      if(item instanceof MailHeader) {
         text = (String)((MailHeader)item).extra;
      } else if(item instanceof StringBox) {
         text = ((StringBox)item).text;
      }

      // Each '\r'-separated paragraph is wrapped on its own, so it starts on a fresh row. A '\n'
      // inside a paragraph stays and is measured like any other character.
      String[] paragraphs = AddressUtil.split(text, '\r');

      for(int i = 0; i < paragraphs.length; ++i) {
         boolean startsWithMark = false;
         String paragraph;
         // A mark right after a leading newline also counts, since trimming removes that newline
         // too.
         if((paragraph = paragraphs[i]).startsWith(String.valueOf(IMAGE_MARK)) || paragraph.startsWith("\n" + IMAGE_MARK)) {
            startsWithMark = true;
         }

         // trim() also strips the leading mark, so it is put back afterwards
         String line = paragraphs[i].trim();
         if(startsWithMark) {
            line = String.valueOf(IMAGE_MARK) + line;
         }

         MeasuredVector[] wrapped;
         if((wrapped = this.wrapText(Strings.markIcon, line, bodyFont, bodyColor)) != null && wrapped.length > 0) {
            for(int j = 0; j < wrapped.length; ++j) {
               this.lines.addPage(wrapped[j]);
            }
         }
      }

      // Scrolling restarts at the top row after every showItem.
      this.lines.setSelected(0);
      this.requestRepaint();
   }

   /**
    * Derives the layout from the canvas size and the header font. With margin 6, a 176-pixel-wide
    * canvas gets textWidth 164, and a 208-pixel-high one gets bodyHeight 196. It runs only through
    * initFont, so only at construction and after a font change.
    */
   private final synchronized void updateLayout() {
      synchronized(this) {
         this.margin = 6;
         this.bottomY = this.getHeight() - this.margin;
         this.marginLeft = this.margin;
         this.textWidth = this.getWidth() - 2 * this.margin;
         this.bodyHeight = this.getHeight() - 2 * this.margin;
         this.lineHeight = this.font.getHeight();
      }
   }

   public final void clearLines() {
      PageList pageList;
      (pageList = this.lines).removeAllElements();
      pageList.selected = 0;
   }

   /**
    * Each command moves the size one step: small to medium to large, and back. At either end the
    * command returns without reflowing.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if(command == this.smallFontCommand) {
         if(this.fontSize == Font.SIZE_LARGE) {
            this.fontSize = Font.SIZE_MEDIUM;
         } else {
            if(this.fontSize != Font.SIZE_MEDIUM) {
               return;
            }

            this.fontSize = Font.SIZE_SMALL;
         }

         this.reflow();
      } else {
         if(command == this.largeFontCommand) {
            if(this.fontSize == Font.SIZE_SMALL) {
               this.fontSize = Font.SIZE_MEDIUM;
            } else {
               if(this.fontSize != Font.SIZE_MEDIUM) {
                  return;
               }

               this.fontSize = Font.SIZE_LARGE;
            }

            this.reflow();
            return;
         }

      }
   }

   /**
    * Breaks text greedily by pixel width against textWidth. Characters are added while they fit;
    * when one does not, the row is closed and the same character is retried on a new row. With
    * textWidth 20 and 6-pixel glyphs, "abcd" gives the rows "abc" and "d". Runs of text become
    * TextLabels and each IMAGE_MARK becomes the image. Empty text yields one empty row. An
    * exception keeps only the rows already closed, so null text returns null.
    */
   private MeasuredVector[] wrapText(Image image, String text, Font font, int color) {
      MeasuredVector[] result = null;
      int lineWidth = 0;
      Vector rows = new Vector();

      try {
         String pending = "";
         MeasuredVector row = new MeasuredVector();

         for(int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            int width;
            if(ch == IMAGE_MARK) {
               width = image.getWidth();
            } else {
               width = font.charWidth(ch);
            }

            if(width + lineWidth <= this.textWidth) {
               if(ch == IMAGE_MARK) {
                  if(pending.length() > 0) {
                     row.addElement(new TextLabel(pending, font, color));
                     pending = "";
                  }

                  row.addElement(image);
               } else {
                  pending = pending + ch;
               }

               lineWidth += width;
            } else {
               if(pending.length() > 0) {
                  row.addElement(new TextLabel(pending, font, color));
                  pending = "";
               }

               rows.addElement(row);
               --i;
               lineWidth = 0;
               row = new MeasuredVector();
            }
         }

         if(pending.length() > 0) {
            row.addElement(new TextLabel(pending, font, color));
         }

         rows.addElement(row);
      } catch (Exception e) {
         e.printStackTrace();
      }

      if(rows.size() > 0) {
         result = new MeasuredVector[rows.size()];
      }

      for(int i = 0; i < rows.size(); ++i) {
         result[i] = (MeasuredVector)rows.elementAt(i);
      }

      return result;
   }

   /**
    * Sets the header font, colour and layout from fontSize. The body font is built separately in
    * showItem from the same size.
    */
   private void initFont() {
      this.textColor = 16711680;
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, this.fontSize);
      this.updateLayout();
   }

   public final void itemStateChanged(Item item) {
   }

   /**
    * FIRE and key 5 are ignored on press, but keyRepeated passes every key on to handleKey, which
    * acts only on UP and DOWN.
    */
   public final void keyPressed(int keyCode) {
      if(this.getGameAction(keyCode) != FIRE && keyCode != KEY_NUM5) {
         this.handleKey(keyCode);
      }
   }

   public final void keyRepeated(int keyCode) {
      this.handleKey(keyCode);
   }

   private synchronized void requestRepaint() {
      this.repaint();
   }

   protected final void paint(Graphics graphics) {
      graphics.setClip(0, 0, this.getWidth(), this.getHeight());
      graphics.setColor(255, 255, 255);
      graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      if(this.target instanceof MailEntry) {
         graphics.setColor(13164287);
      } else {
         graphics.setColor(153);
      }

      // The header band is one header-font line plus the top margin and 2 pixels high. Its colours
      // depend on whether the target is a mail.
      graphics.fillRect(0, 0, this.getWidth() - 1, this.margin + this.lineHeight + 2);
      if(this.target instanceof MailEntry) {
         graphics.setColor(15597823);
      } else {
         graphics.setColor(16250879);
      }

      graphics.setFont(this.font);
      graphics.drawString(this.header, this.margin, this.margin, Graphics.TOP | Graphics.LEFT);
      // The arrows read the firstVisible and current values left by the previous paint, since this
      // paint updates them only further down.
      if(this.lines.hasPrevious()) {
         graphics.drawImage(Strings.upArrowIcon, this.getWidth() - 6, this.margin + this.lineHeight, Graphics.TOP | Graphics.LEFT);
      }

      if(this.lines.hasMore()) {
         graphics.drawImage(Strings.downArrowIcon, this.getWidth() - 6, this.bodyHeight - 6, Graphics.TOP | Graphics.LEFT);
      }

      graphics.setClip(this.margin, this.margin + this.lineHeight, this.textWidth, this.bodyHeight);
      PageList pageList = this.lines;
      int left = this.marginLeft;
      int maxHeight = this.bodyHeight - 2;
      if(pageList.size() > 0) {
         // An out-of-range selection is moved to the last row before drawing.
         if(pageList.selected < 0 || pageList.selected >= pageList.size()) {
            pageList.selected = pageList.size() - 1;
         }

         // Drawing starts at selected, so firstVisible records that index for hasPrevious.
         pageList.firstVisible = pageList.selected;
         int top = 8;
         int usedHeight = 0;

         for(int row = pageList.selected; row < pageList.size(); ++row) {
            MeasuredVector line = (MeasuredVector)pageList.elementAt(row);
            // Rows are drawn until their summed heights reach bodyHeight - 2. The row that reaches
            // it is not drawn, and current stays at the last drawn row, which hasMore compares
            // with the end of the list.
            if((usedHeight += line.maxHeight) >= maxHeight) {
               return;
            }

            int bottom = top + line.maxHeight;
            int x = left;
            // centerY is half a row below bottom. With top 8 and a 14-pixel row, bottom is 22 and
            // centerY 29, so a 14-pixel label is drawn at y 22.
            int centerY = bottom + (line.maxHeight >> 1);

            for(int i = 0; i < line.size(); ++i) {
               Object part;
               if((part = line.elementAt(i)) instanceof TextLabel) {
                  TextLabel label = (TextLabel)part;
                  int y = centerY - (label.getHeight() >> 1);
                  graphics.setColor(label.textColor);
                  graphics.setFont(label.font);
                  graphics.drawString(part.toString(), x, y, Graphics.TOP | Graphics.LEFT);
                  x += label.getWidth();
               } else if(part instanceof Image) {
                  Image image = (Image)part;
                  graphics.drawImage(image, x, centerY - (image.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                  x += image.getWidth();
               }
            }

            pageList.current = row;
            top = bottom;
         }

      }
   }

   private final void handleKey(int keyCode) {
      int gameAction;
      // UP and DOWN each move the first drawn row by one.
      if((gameAction = this.getGameAction(keyCode)) == UP) {
         // UP needs a row hidden above (firstVisible > 0) and DOWN needs one hidden below
         // (hasMore); both are set by paint. The repaint below runs for every key.
         if(this.lines.size() > 1 && this.lines.hasPrevious()) {
            int selected = this.lines.selected;
            if(--selected < 0) {
               selected = 0;
            }

            this.lines.setSelected(selected);
         }
      } else if(gameAction == DOWN) {
         if(this.lines.size() > 1 && this.lines.hasMore()) {
            int selected = this.lines.selected;
            ++selected;
            if(selected >= this.lines.size()) {
               selected = this.lines.size() - 1;
            }

            this.lines.setSelected(selected);
         }
      }

      this.requestRepaint();
   }

   /**
    * Clears the rows and lays out only currentTarget, the item last passed to showItem, with the
    * new font size.
    */
   private void reflow() {
      this.clearLines();
      this.initFont();
      if(this.currentTarget != null) {
         this.showItem(this.currentTarget);
      }

   }
}
