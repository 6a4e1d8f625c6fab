/*
 * Mutable holder for login details, server, session, cookie and last error; every field starts as
 * null.
 */
package unnamed;

public class Settings {
    
    public String lastError = null;
    public String cookie = null;
    
    public String session;
    
    public String username;
    public String server;
    public String password;
    public String email;
    public String authType;
    
    
    
    public Settings() {
        this.session = null;
        this.username = null;
        this.server = null;
        this.password = null;
        this.email = null;
    }
}
