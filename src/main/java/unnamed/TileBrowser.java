/*
 * A full-screen canvas for browsing a grid of image tiles fetched from the server. Keys and
 * commands move one grid step from the shown tile. showOrLoadTile shows a cached tile at that
 * offset or, through requestTile, shows a wait form and enqueues command 100 with account, folder,
 * session and offsets. onResponse parses the reply header into a new IconState, decodes the body
 * as its image, caches it in tiles and paints it. When memory runs short or a retry is signalled,
 * the cached tile farthest from the last requested position (requestX, requestY) is evicted and
 * the request is sent again.
 */
package unnamed;

import ellarel.MainMIDlet;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileBrowser extends Canvas implements ResponseListener, CommandListener
{
    /**
     * The offscreen buffer exists only when the platform does not double-buffer; paint then draws
     * into it and copies it to the screen.
     */
    private Graphics offscreenGraphics;
    private Image offscreenImage;
    private Command homeCommand;
    private Command upCommand;
    private Command backCommand;
    private Command leftCommand;
    private Command rightCommand;
    private Command downCommand;
    /**
     * Cache of fetched tiles, searched by offset. clearTiles sets it to null.
     */
    private Vector tiles;
    private String sessionId;
    private String account;
    private String folder;
    /**
     * The canvas size minus 2 and minus 10. It is sent to the server with the origin request and
     * sets the memory threshold in requestTile.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * The tile being painted. Its four flags block moves in particular directions.
     */
    private IconState selectedTile;
    private Displayable previousScreen;
    private WaitForm progressForm;
    private MainMIDlet midlet;
    private boolean useOffscreen;
    /**
     * Remembers the last requested offset so that retries after an eviction ask for the same tile.
     */
    private int requestX;
    private int requestY;
    /**
     * A packed RGB value passed to setColor; 15658734 is 0xEEEEEE.
     */
    private int backgroundColor;
    
    /**
     * selectedTile starts as null, so every move and goHome is ignored until showOrLoadTile has
     * shown a first tile.
     */
    public TileBrowser(final MainMIDlet midlet, final Displayable previousScreen, final String account, final String folder, final String sessionId) {
        this.progressForm = null;
        this.account = null;
        this.tiles = new Vector();
        this.selectedTile = null;
        this.requestX = 0;
        this.requestY = 0;
        this.useOffscreen = true;
        this.backgroundColor = 15658734;
        this.midlet = midlet;
        this.previousScreen = previousScreen;
        this.account = account;
        this.folder = folder;
        this.sessionId = sessionId;
        this.viewWidth = this.getWidth() - 2;
        this.viewHeight = this.getHeight() - 10;
        if (this.useOffscreen) {
            try {
                // If creating the image fails, the stack trace is printed and the buffer stays
                // null.
                if (!this.isDoubleBuffered()) {
                    this.offscreenImage = Image.createImage(this.getWidth(), this.getHeight());
                    this.offscreenGraphics = this.offscreenImage.getGraphics();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        this.downCommand = new Command(Strings.downLabel, Command.OK, 0);
        this.rightCommand = new Command(Strings.rightLabel, Command.OK, 2);
        this.upCommand = new Command(Strings.upLabel, Command.OK, 3);
        this.leftCommand = new Command(Strings.leftLabel, Command.OK, 4);
        this.homeCommand = new Command(Strings.homeLabel, Command.OK, 5);
        this.backCommand = new Command(Strings.backLabel, Command.EXIT, 10);
        this.addCommand(this.downCommand);
        this.addCommand(this.rightCommand);
        this.addCommand(this.upCommand);
        this.addCommand(this.leftCommand);
        this.addCommand(this.homeCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }
    
    /**
     * The wait form is created on the first request and reused after that. Its timer runs until
     * showCanvas stops it.
     */
    private void requestTile(final int x, final int y) {
        if (this.progressForm == null) {
            this.progressForm = new WaitForm(null, null, Strings.waitTitle, false);
        }
        this.progressForm.setGaugeLabel(Strings.waitText);
        this.progressForm.setStatusText(Strings.waitText);
        this.progressForm.startTimer();
        Display.getDisplay(this.midlet).setCurrent(this.progressForm);
        MainMIDlet.collectGarbage();
        // The threshold is view area times 4 bytes. A 238×310 view gives 295,120 bytes, and below
        // that the tile farthest from (x, y) is evicted before requesting.
        if (Runtime.getRuntime().freeMemory() < (this.viewWidth * this.viewHeight << 2)) {
            this.removeFarthestTile(x, y);
        }
        MainMIDlet.collectGarbage();
        final MailCommand mailCommand = new MailCommand(100, MainMIDlet.screens.session);
        mailCommand.addItem(this.account);
        mailCommand.addItem(this.folder);
        mailCommand.addItem(this.sessionId);
        mailCommand.addItem(Integer.toString(x));
        mailCommand.addItem(Integer.toString(y));
        // Only the origin request carries the view size.
        if (x == 0 && y == 0) {
            mailCommand.addItem(Integer.toString(this.viewWidth));
            mailCommand.addItem(Integer.toString(this.viewHeight));
        }
        MainMIDlet.monitor.enqueue(MainMIDlet.screens.sessionUrl, mailCommand, this, false, null, -1, -1);
        this.requestX = x;
        this.requestY = y;
    }
    
    /**
     * Switches back to the canvas, which also stops the wait timer, then paints synchronously so
     * the new tile appears at once.
     */
    private void showTile(final IconState selectedTile) throws Exception {
        this.showCanvas();
        this.selectedTile = selectedTile;
        this.repaint();
        this.serviceRepaints();
    }
    
    /**
     * Drops every image reference and sets tiles and the offscreen buffer to null, so the browser
     * must not be used for navigation afterwards.
     */
    private void clearTiles() {
        this.showCanvas();
        try {
            for (int i = 0; i < this.tiles.size(); ++i) {
                ((IconState)this.tiles.elementAt(i)).icon = null;
            }
            this.tiles.removeAllElements();
            this.tiles = null;
            this.offscreenImage = null;
            this.offscreenGraphics = null;
        }
        catch (Exception ex) {}
        MainMIDlet.collectGarbage();
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
        // After Back, the move checks below still run but match nothing.
        if (command == this.backCommand) {
            this.clearTiles();
            Display.getDisplay(this.midlet).setCurrent(this.previousScreen);
        }
        try {
            if (command == this.downCommand) {
                this.moveDown();
            }
            if (command == this.rightCommand) {
                this.moveRight();
            }
            if (command == this.upCommand) {
                this.moveUp();
            }
            if (command == this.leftCommand) {
                this.moveLeft();
            }
            if (command == this.homeCommand) {
                this.goHome();
            }
        }
        catch (Exception ex) {
            this.onError(ex.getMessage());
        }
    }
    
    /**
     * Returns true only for status 102, meaning the tile data follows. Statuses 7 and 41 finish
     * the session with an alert and return false. 101 and any other status throw with the given
     * text.
     */
    private boolean handleStatus(final String status, final String errorMessage) throws Exception {
        final int commandNo = ProtocolCommand.getCommandNo(status);
        if (commandNo == 7) {
            this.showCanvas();
            MainMIDlet.screens.errorMessage = Strings.statusPrefix + " " + errorMessage;
            MainMIDlet.screens.finishWithAlert();
            return false;
        }
        if (commandNo == 41) {
            this.clearTiles();
            MainMIDlet.screens.errorMessage = Strings.doneMessage;
            MainMIDlet.screens.finishWithAlert();
            return false;
        }
        if (commandNo == 101) {
            throw new Exception("Error:" + errorMessage);
        }
        if (commandNo != 102) {
            throw new Exception("UnKnow Error :" + errorMessage);
        }
        return true;
    }
    
    /**
     * Throws the retry message when the cache is empty (nothing evicted). onError then shows that
     * message as an alert instead of retrying again.
     */
    private void retryRequest() throws Exception {
        this.showCanvas();
        if (this.removeFarthestTile(this.requestX, this.requestY) < 0) {
            throw new Exception(Strings.retryMessage);
        }
        this.requestTile(this.requestX, this.requestY);
    }
    
    /**
     * Linear search of the cache by exact offset; a cache hit sends no request.
     */
    public final void showOrLoadTile(final int x, final int y) throws Exception {
        int i = 0;
        IconState selectedTile = null;
        while (i < this.tiles.size()) {
            final IconState tile = (IconState)this.tiles.elementAt(i);
            if (tile.offsetX == x && tile.offsetY == y) {
                selectedTile = tile;
                break;
            }
            ++i;
        }
        if (selectedTile != null) {
            this.showTile(selectedTile);
        }
        else {
            this.requestTile(x, y);
        }
    }
    
    /**
     * The flags of the current tile act as edge markers: highlighted blocks moving up, selected
     * blocks left, expanded blocks right and loaded blocks down.
     */
    private void moveUp() throws Exception {
        if (this.selectedTile != null && !this.selectedTile.highlighted) {
            this.showOrLoadTile(this.selectedTile.offsetX, this.selectedTile.offsetY - 1);
        }
    }
    
    private void goHome() throws Exception {
        // Does nothing when the current tile is already the origin.
        if (this.selectedTile != null && (this.selectedTile.offsetX != 0 || this.selectedTile.offsetY != 0)) {
            this.showOrLoadTile(0, 0);
        }
    }
    
    private void moveLeft() throws Exception {
        if (this.selectedTile != null && !this.selectedTile.selected) {
            this.showOrLoadTile(this.selectedTile.offsetX - 1, this.selectedTile.offsetY);
        }
    }
    
    private void moveRight() throws Exception {
        if (this.selectedTile != null && !this.selectedTile.expanded) {
            this.showOrLoadTile(this.selectedTile.offsetX + 1, this.selectedTile.offsetY);
        }
    }
    
    private void moveDown() throws Exception {
        if (this.selectedTile != null && !this.selectedTile.loaded) {
            this.showOrLoadTile(this.selectedTile.offsetX, this.selectedTile.offsetY + 1);
        }
    }
    
    /**
     * A null message only switches back to the canvas. The retry message triggers one eviction and
     * a new request; if that fails, the alert below is shown and returns to previousScreen.
     */
    public final void onError(final String message) {
        this.showCanvas();
        if (message == null) {
            return;
        }
        if (message.equals(Strings.retryMessage)) {
            try {
                this.retryRequest();
                return;
            }
            catch (Exception ex) {}
        }
        MainMIDlet.alertScreen.showAlert(Strings.errorLabel, message, AlertType.INFO, this.midlet, this.previousScreen);
    }
    
    protected final void keyPressed(final int keyCode) {
        final int gameAction = this.getGameAction(keyCode);
        try {
            // UP runs moveUp, DOWN runs moveDown, LEFT and RIGHT move sideways, and FIRE goes home.
            switch (gameAction) {
                case RIGHT: {
                    this.moveRight();
                    break;
                }
                case DOWN: {
                    this.moveDown();
                    break;
                }
                case LEFT: {
                    this.moveLeft();
                    break;
                }
                case UP: {
                    this.moveUp();
                    break;
                }
                case FIRE: {
                    this.goHome();
                    break;
                }
            }
        }
        catch (Exception ex) {
            this.onError(ex.getMessage());
        }
    }
    
    /**
     * With an offscreen buffer, everything is drawn there first and then copied to the screen in
     * one step.
     */
    protected final void paint(final Graphics graphics) {
        Graphics target = graphics;
        if (this.useOffscreen && !this.isDoubleBuffered()) {
            target = this.offscreenGraphics;
        }
        target.setColor(this.backgroundColor);
        target.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (this.selectedTile != null && this.selectedTile.icon != null) {
            // The tile is centred horizontally at the top.
            target.drawImage(this.selectedTile.icon, this.getWidth() >> 1, 0, Graphics.HCENTER | Graphics.TOP);
        }
        if (this.useOffscreen && !this.isDoubleBuffered()) {
            graphics.drawImage(this.offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * The header tokens are, in order: status, text, x, y, and then the loaded, expanded,
     * highlighted and selected flags, each "1" or another value, followed by one number that is
     * parsed and discarded. For the tokens status, text, 1, -2, 1, 0, 0, 0, the tile sits at
     * offset (1,-2) with only loaded set.
     */
    public final void onResponse(final String response, final Hashtable headers, final byte[] data) {
        IconState selectedTile = null;
        try {
            int tokenIndex = 0;
            String token = "";
            String status = "";
            for (int i = 0; i < response.length(); ++i) {
                final char c = response.charAt(i);
                // line separators are skipped; both field separators end a token
                if (c != ProtocolCommand.RECORD_SEPARATOR) {
                    if (c != ProtocolCommand.ARGUMENT_SEPARATOR && c != ProtocolCommand.FIELD_SEPARATOR) {
                        token += response.charAt(i);
                    }
                    else {
                        if (tokenIndex == 0) {
                            status = token;
                        }
                        if (tokenIndex == 1) {
                            // handleStatus runs when the second token ends. A false result means
                            // the screen was already changed, so parsing stops.
                            if (!this.handleStatus(status, token)) {
                                return;
                            }
                            selectedTile = new IconState();
                        }
                        if (tokenIndex == 2) {
                            selectedTile.offsetX = Integer.parseInt(token);
                        }
                        if (tokenIndex == 3) {
                            selectedTile.offsetY = Integer.parseInt(token);
                        }
                        if (tokenIndex == 4) {
                            selectedTile.loaded = token.equals("1");
                        }
                        if (tokenIndex == 5) {
                            selectedTile.expanded = token.equals("1");
                        }
                        if (tokenIndex == 6) {
                            selectedTile.highlighted = token.equals("1");
                        }
                        if (tokenIndex == 7) {
                            selectedTile.selected = token.equals("1");
                        }
                        if (tokenIndex == 8) {
                            Integer.parseInt(token);
                        }
                        token = "";
                        ++tokenIndex;
                    }
                }
            }
            // Covers a reply whose text is not followed by a separator. The trailing token is then
            // used as the status text.
            if (tokenIndex == 1 && !this.handleStatus(status, token)) {
                return;
            }
            if (tokenIndex == 9) {
                try {
                    Integer.parseInt(token);
                }
                catch (Exception ex2) {}
            }
            if (selectedTile != null) {
                // The tile's image is decoded from the whole response body.
                selectedTile.icon = Image.createImage(data, 0, data.length);
            }
            if (selectedTile == null || selectedTile.icon == null) {
                // Raised when the status was accepted but no tile was built or its image could not
                // be created.
                throw new Exception("T-Err");
            }
            this.tiles.addElement(selectedTile);
            this.showTile(selectedTile);
        }
        catch (Exception ex3) {
            this.onError(ex3.getMessage());
        }
        catch (OutOfMemoryError outOfMemoryError) {
            try {
                this.retryRequest();
            }
            catch (Exception ex4) {
                MainMIDlet.alertScreen.showAlert(Strings.errorLabel, ex4.getMessage(), AlertType.INFO, this.midlet, this.previousScreen);
            }
        }
        finally {
            MainMIDlet.collectGarbage();
        }
    }
    
    // Evicts the cached tile farthest from the given position.
    private int removeFarthestTile(final int x, final int y) {
        // Distance is squared grid distance, and ties keep the first match. A request at (0,0)
        // with tiles at (1,0) and (2,1) gives 1 and 5, so (2,1) is removed. The result is the
        // removed index, or -1 when the cache is empty. Evicting the current tile clears
        // selectedTile, so paint shows only the background.
        int index = -1;
        int farthest = -1;
        for (int i = 0; i < this.tiles.size(); ++i) {
            final IconState selectedTile = (IconState)this.tiles.elementAt(i);
            final int distance = (selectedTile.offsetX - x) * (selectedTile.offsetX - x) + (selectedTile.offsetY - y) * (selectedTile.offsetY - y);
            if (distance > farthest) {
                farthest = distance;
                index = i;
            }
        }
        if (index > -1) {
            final IconState selectedTile2 = (IconState)this.tiles.elementAt(index);
            if (this.selectedTile != null && selectedTile2.offsetX == this.selectedTile.offsetX && selectedTile2.offsetY == this.selectedTile.offsetY) {
                this.selectedTile = null;
            }
            this.tiles.removeElementAt(index);
        }
        return index;
    }
    
    /**
     * Stops the wait form's timer before showing the canvas, so the progress task stops running
     * behind it.
     */
    private void showCanvas() {
        if (this.progressForm != null) {
            this.progressForm.stopTimer();
        }
        Display.getDisplay(this.midlet).setCurrent(this);
    }
}
