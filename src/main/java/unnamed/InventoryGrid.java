/*
 * Extends the base grid with an online mode that lets the player put items up on the server. In
 * that mode, a header above the grid takes focus and switches the shown table between the stock
 * and the player's items. Picking an entry then asks for a quantity or a confirmation. The answer
 * arrives in onCommand, which passes the index and count to send. send fills ServerConnection's
 * pending fields and opens a busy screen until the reply comes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The stock (Game.itemCatalog) in the 7x4 grid. Offline it only shows the entries. Online it puts
 * an entry up on the server with command 19: the header above the grid switches between the stock,
 * sent by the chosen number of units, and the player's own items, sent whole. The busy screen is
 * this grid's own child, so StartMenu's reply message replaces it here.
 */
public final class InventoryGrid extends InventoryGrid2 {

    /**
     * Fixed at construction; offline, the grid behaves exactly like the base grid.
     */
    public boolean online;

    /**
     * True while the grid shows Game.inventory instead of Game.itemCatalog.
     */
    public boolean owned;

    /**
     * True while focus is on the header rather than a cell.
     */
    public boolean inHeader;

    public InventoryGrid(Widget parent, boolean online) {
        super(parent, Game.itemCatalog, online);
        this.online = online;
    }

    public boolean handlePointer(int action, int keyCode) {
        // An open child takes input first.
        if (dispatchPointer(action, keyCode)) {
            return true;
        }
        // keyCode 8 falls through to handleKey, which closes the grid even from the header.
        if (this.inHeader && keyCode != 8) {
            if (action == 2 || action == 5 || keyCode == 52 || keyCode == 54) {
                this.owned = !this.owned;
                // selected is kept across the switch, so it can point past the end of the new
                // table; get then returns null and the cell acts as empty.
                this.inventory = this.owned ? Game.inventory : Game.itemCatalog;
            } else if (action == 6 || action == 8 || keyCode == 56 || keyCode == 53) {
                this.inHeader = false;
            }
            return true;
        }
        // Online, up from the top row climbs into the header.
        if (this.online && this.selected < 7 && (action == 1 || keyCode == 50)) {
            this.inHeader = true;
            return true;
        }
        return handleKey(action, keyCode);
    }

    public void pick(Item2 item) {
        if (!this.online) {
            super.pick(item);
        } else if (!this.owned) {
            // Offers 0..count units; the chosen number comes back as command 50.
            this.child = new QuantityPanel(this, 0, item.count);
        } else if (item instanceof Gear && ((Gear) item).equipped > -1) {
            // Equipped gear cannot leave, as in ItemPanel.
            this.child = new MessageScreen(this, MainMenu2.menuText.get(68));
        } else {
            // The yes/no answer comes back to onCommand as command 2.
            showOptions((byte) 2, 2, new byte[][]{ServerConnection.strings.get(12)});
        }
    }

    /**
     * 50 is the quantity of a stock entry and (2, 0) the yes to sending an owned entry; the index
     * is kept as ServerConnection reads it: the stock index, or -(index + 1) for an owned entry.
     */
    public void onCommand(byte command, byte result) {
        // The dialog is closed before sending, so send can put the busy screen in its place.
        closeChild(result);
        if (command == 50) {
            send(this.selected, result);
        } else if (command == 2 && result == 0) {
            // Index 0 is sent as -1, which keeps owned indices apart from stock indices, which are
            // never negative. The whole stack is sent; STACK is 99, so the count fits a byte.
            send((byte) -(this.selected + 1), (byte) this.inventory.get(this.selected).count);
        }
    }

    /**
     * The gate of ServerConnection.queueCommand, with the busy screen as this grid's child. The
     * pending fields are set before pendingCommand, the field the connection thread waits on.
     */
    public void send(byte index, byte count) {
        // Only one request can be in flight: a queued command or state 2 or 11 blocks a new one,
        // and nothing is sent.
        if (ServerConnection.pendingCommand != -1 || ServerConnection.state == 2 || ServerConnection.state == 11) {
            return;
        }
        ServerConnection.pendingIndex = index;
        ServerConnection.pendingCount = count;
        ServerConnection.state = 2;
        ServerConnection.pendingCommand = 19;
        this.child = new MessageScreen(this, ServerConnection.strings.get(7), true);
    }

    public void update(int x, int y) {
        if (!this.online) {
            super.update(x, y);
            return;
        }
        Graphics g = GameCanvas.graphics;
        drawFrame(g, x, y, false, false);
        // The header names the table shown, with the menu labels of the stock and items rows.
        g.setColor(0xFFFFFF);
        FontRenderer.drawTextAligned(g, GameCanvas.centerX, y + 1, MainMenu2.menuText.get(this.owned ? 6 : 11), 1, 1);
        // paintOverlay redraws this same frame in the blinking colour while the header has focus.
        drawPointedFrame(g, x - 13, y + 6, 145, 8355711, true);
        drawGrid(g, x, y);
    }

    public void paintOverlay(int x, int y) {
        if (this.inHeader) {
            // The header frame replaces the cell focus box, so only one focus mark shows at a
            // time.
            drawPointedFrame(GameCanvas.graphics, x - 13, y + 6, 145, Widget.borderColors[this.blinkFrame], true);
        } else {
            super.paintOverlay(x, y);
        }
    }
}
