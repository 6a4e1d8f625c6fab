/*
 * Holds one mutable string that callers read and replace through the public field.
 */
package unnamed;

public final class StringBox
{
    public String text;
    
    public StringBox(final String text) {
        this.text = "";
        this.text = text;
    }
}
