/*
 * Confirm opens a child, either a message under 100 gold or a QuantityPanel, and keys go to that
 * child first through dispatchPointer. Its answer comes back through onCommand, which closes the
 * child and, for the quantity's command 50, queues the request. update redraws both balances from
 * shared fields every frame, so changed gold shows without a notice.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The server balance (ServerConnection.remoteValue) beside the gold carried. Confirm picks an
 * amount in steps of 100 gold and sends it with command 20; the connection thread takes the gold
 * when it sends, and the reply refunds it on failure. Back closes the screen.
 */
public final class RewardScreen extends Widget {

    public RewardScreen(Widget parent) {
        super(parent, (byte) 0);
    }

    public boolean handlePointer(int action, int keyCode) {
        if (dispatchPointer(action, keyCode)) {
            return true;
        }
        if (keyCode == 8) {
            // Back reports 0 to the parent.
            this.parent.closeChild(0);
            return true;
        }
        if (action == 8 || keyCode == 53) {
            // Under 100 gold no step is possible; with 250 gold the panel offers 2 steps.
            if (Game.gold < 100) {
                this.child = new MessageScreen(this, ServerConnection.strings.get(15));
            } else {
                // The quantity is a byte, so at most 99 steps are offered.
                this.child = new QuantityPanel(this, 100, Math.min(Game.gold / 100, 99));
            }
        }
        return true;
    }

    /**
     * 50 brings the number of steps. It goes out through the gate of
     * ServerConnection.queueCommand, with the busy screen as this screen's child; the amount is
     * set before pendingCommand, the field the connection thread waits on.
     */
    public void onCommand(byte command, byte result) {
        closeChild(result);
        if (command != 50) {
            return;
        }
        // Nothing is sent while another command waits or the connection is in state 2 or 11; the
        // choice is then dropped without a message.
        if (ServerConnection.pendingCommand != -1 || ServerConnection.state == 2 || ServerConnection.state == 11) {
            return;
        }
        // One step is 100 gold, so 3 steps send 300.
        ServerConnection.pendingAmount = 100 * result;
        ServerConnection.state = 2;
        ServerConnection.pendingCommand = 20;
        // The busy message becomes the child, so dispatchPointer hands it the keys while it is
        // open.
        this.child = new MessageScreen(this, ServerConnection.strings.get(8), true);
    }

    public void update(int x, int y) {
        Graphics g = GameCanvas.graphics;
        drawFrame(g, x, y, false, false);
        // The title is StartMenu's label for this choice.
        g.setColor(0xFFFFFF);
        FontRenderer.drawTextAligned(g, GameCanvas.centerX, y + 1, MainMenu2.menuText.get(61), 0, 1);
        g.setColor(0);
        // One black row for each balance.
        g.fillRect(x - 30, y + 30, 180, 16);
        g.fillRect(x - 30, y + 56, 180, 16);
        g.setColor(14134162);
        FontRenderer.drawText(g, x - 24, y + 33, ServerConnection.strings.get(16), 0);
        FontRenderer.drawText(g, x - 24, y + 59, ServerConnection.strings.get(18), 0);
        drawLeftBadge(g, x + 142, y + 35, ServerConnection.remoteValue);
        drawLeftBadge(g, x + 142, y + 61, Game.gold);
    }
}
