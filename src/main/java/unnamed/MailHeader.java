/*
 * Data holder for one entry built by ResponseParser.parseEntries.
 */
package unnamed;

public final class MailHeader {
    public String name = "*";

    public String host = null;

    public String port = "0";

    public boolean active = false;

    public boolean enabled = false;

    public Object extra = null;
}
