/*
 * Wraps one item for display: update paints the frame, a black content box and the item's details
 * through drawItem. handlePointer lets a child take the key first, then closes on back or confirm.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Read-only detail view of one item in the menu frame. Back or confirm closes it with
 * closeChild, so the parent's own command handling is not run again.
 */
public final class ItemSlot2 extends Widget {

    public Item2 item;

    public ItemSlot2(Widget parent, Item2 item) {
        super(parent, (byte) 0);
        this.item = item;
    }

    public boolean handlePointer(int action, int keyCode) {
        if (dispatchPointer(action, keyCode)) {
            return true;
        }
        if (keyCode == 8 || action == 8 || keyCode == 53) {
            this.parent.closeChild(0);
        }
        // Returns true for every key, so no key falls through to the parent.
        return true;
    }

    public void update(int x, int y) {
        Graphics g = GameCanvas.graphics;
        drawFrame(g, x, y, false, true);
        // The same content box and detail layout as ShopPanel.
        g.setColor(0);
        g.fillRect(x - 11, y + 20, 155, 89);
        drawItem(g, x - 9, y + 22, this.item, true, false, false);
    }
}
