package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Holds text and a font so the text can be measured for layout.
 */
public final class TextLabel
{
  private String text;
  
  int textColor;
  
  Font font;
  
  public TextLabel(String text, Font font, int textColor)
  {
    this.text = text;
    this.font = font;
    this.textColor = textColor;
  }
  
  /**
   * Height is always one font line. A missing text or font gives 0 for both
   * height and width.
   */
  public int getHeight()
  {
    if (this.hasText() == false)
    {
      return 0;
    }
    return this.font.getHeight();
  }
  
  public int getWidth()
  {
    if (this.hasText() == false)
    {
      return 0;
    }
    return this.font.stringWidth(this.text);
  }
  
  private boolean hasText()
  {
    if ((font == null) || (text == null))
    {
      return false;
    }
    return true;
  }
  
  public String toString()
  {
    return this.text;
  }
  
}
