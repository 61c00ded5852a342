/*
 * Lists the server's items so the player can take one. The list is re-read on every draw and on
 * every key, so the selection is clamped against the list as it stands now. Confirming checks room
 * in the stock, then asks a yes/no question. A yes hands command 11 to the connection thread
 * through ServerConnection's shared fields, and a busy message is shown until the reply arrives.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The server's item list (ServerConnection.items), six rows per page in ItemListScreen's layout.
 * Confirm asks, then takes the whole entry with command 11; the reply adds it to the stock and
 * replaces the list, so the list is read afresh on every draw. Back closes the screen.
 */
public final class ErrorScreen extends Widget {

    public ErrorScreen(Widget parent) {
        super(parent, (byte) 0);
        this.animated = true;
    }

    public Item2 itemAt(int index) {
        // Returns null when there is no list yet or the index is outside it. Drawing skips such a
        // row, and confirming does nothing.
        if (ServerConnection.items == null || index < 0 || index >= ServerConnection.items.size()) {
            return null;
        }
        return (Item2) ServerConnection.items.elementAt(index);
    }

    public boolean handlePointer(int action, int keyCode) {
        if (dispatchPointer(action, keyCode)) {
            return true;
        }
        // Key 8 closes the screen through the parent with result 0.
        if (keyCode == 8) {
            this.parent.closeChild(0);
            return true;
        }
        // Action 8 or key 53 confirms the selected entry.
        if (action == 8 || keyCode == 53) {
            Item2 item = itemAt(this.selected);
            if (item == null) {
                return true;
            }
            // The stock must have room for the whole entry, as a shop purchase checks.
            if (!Game.itemCatalog.canAdd(item.kind, item.level, item.count)) {
                // When there is no room, a message is shown and nothing is asked.
                this.child = new MessageScreen(this, Resources.commonText.get(7));
            } else {
                // The question uses command 2, so a yes comes back to onCommand as (2, 0).
                showOptions((byte) 2, 2, new byte[][]{ServerConnection.strings.get(13)});
            }
            return true;
        }
        handleUpDownKey(action, keyCode);
        return true;
    }

    /**
     * (2, 0) sends command 11 through the gate of ServerConnection.queueCommand, with the busy
     * screen as this screen's child. The pending fields are set before pendingCommand, the field
     * the connection thread waits on.
     */
    public void onCommand(byte command, byte result) {
        // The question is closed whatever the answer, before any request is sent.
        closeChild(result);
        if (command != 2 || result != 0) {
            return;
        }
        // A yes is ignored while another command is pending or the connection is in state 2 or 11,
        // so only one request is ever in flight.
        if (ServerConnection.pendingCommand != -1 || ServerConnection.state == 2 || ServerConnection.state == 11) {
            return;
        }
        Item2 item = itemAt(this.selected);
        ServerConnection.currentItem = item;
        ServerConnection.pendingIndex = this.selected;
        // The whole stack is requested, so the count sent is the entry's count.
        ServerConnection.pendingCount = (byte) item.count;
        ServerConnection.state = 2;
        ServerConnection.pendingCommand = 11;
        this.child = new MessageScreen(this, ServerConnection.strings.get(11), true);
    }

    public void update(int x, int y) {
        Graphics g = GameCanvas.graphics;
        // The count comes from the live list. A selection past the end moves to the last entry, or
        // to 0 when the list is empty.
        this.itemCount = (byte) (ServerConnection.items == null ? 0 : ServerConnection.items.size());
        if (this.selected >= this.itemCount || this.selected < 0) {
            this.selected = (byte) (this.itemCount > 0 ? this.itemCount - 1 : 0);
        }
        drawFrame(g, x, y, false, false);
        g.setColor(0);
        int left = x - 25;
        int baseY = y + 19;
        // These are six icon cells of 14 px at a 15 px pitch, with the detail panel to their
        // right, as tall as the six rows.
        for (int row = 0; row < 6; ++row) {
            g.fillRect(left, baseY + row * 15, 14, 14);
        }
        g.fillRect(left + 15, baseY, 156, 15 * 6 - 1);
        // The title is StartMenu's label for this choice.
        g.setColor(8355711);
        FontRenderer.drawTextAligned(g, GameCanvas.centerX, y + 1, MainMenu2.menuText.get(62), 0, 1);
        // The page starts at the selection rounded down to a multiple of six. Selection 8 shows
        // entries 6 to 11.
        int first = this.selected / 6 * 6;
        for (int row = 0; row < 6; ++row) {
            Item2 item = itemAt(first + row);
            if (item != null) {
                int rowY = baseY + 1 + row * 15;
                // Kind 23 is drawn with icon 29. Every other kind uses its own icon.
                GameScreen.drawKindIcon(left + 1, rowY, item.kind == 23 ? (byte) 29 : item.kind);
                if (item.count > 1) {
                    // A count is drawn over the icon only for stacks of more than one.
                    NumberDraw.drawNumber(g, item.count, left + 14, rowY + 7, 8, 0);
                }
            }
        }
        // The detail panel always shows the selected entry, which is null when the list is empty.
        drawItem(g, left + 18, baseY + 3, itemAt(this.selected), true, true, false);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (this.itemCount > 0) {
            // The badge reads as one-based position over total, so the third of ten items shows 3
            // and 10.
            drawRightBadge(g, x + 112, y + 12, this.selected + 1, this.itemCount);
        }
    }

    public void paintOverlay(int x, int y) {
        if (this.itemCount > 0) {
            // The focus box sits on the selected entry's row within its page.
            drawFocusRect(x - 25, y + 19 + this.selected % 6 * 15, 13, 13);
        }
    }
}
