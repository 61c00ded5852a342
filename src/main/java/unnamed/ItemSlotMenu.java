/*
 * Lists the shop's stock and sells from it. Confirm opens a dialog with id 2, whose answer comes
 * back through onCommand. onCommand either opens a quantity panel, which reports command 50 with
 * the chosen count, or sells one unit at once. sell updates the catalogue, the gold, the row count
 * and the selection together, then opens a message as the child.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The shop's trade list: the stock (Game.itemCatalog), six rows per page in ShopPanel's layout.
 * Confirm asks as ShopPanel does, then how many units when the entry holds more than one; each
 * unit sells for half the item's price. Back reports (5, 4) so ShopMenu keeps its focus on this
 * row.
 */
public final class ItemSlotMenu extends Widget {

    public ItemSlotMenu(Widget parent) {
        super(parent, (byte) Game.itemCatalog.items.size());
        this.animated = true;
    }

    public boolean handlePointer(int action, int keyCode) {
        if (dispatchPointer(action, keyCode)) {
            return true;
        }
        if (keyCode == 8) {
            this.parent.onCommand((byte) 5, (byte) 4);
            return true;
        }
        if (action == 8 || keyCode == 53) {
            // No dialog opens when no entry sits at the selection, as on an empty list.
            if (Game.itemCatalog.get(this.selected) != null) {
                showOptions((byte) 2, 2, new byte[][]{ShopMenu.store.get(19)});
            }
            return true;
        }
        handleUpDownKey(action, keyCode);
        return true;
    }

    /**
     * (2, 0) is the yes, 50 brings the quantity.
     */
    public void onCommand(byte command, byte result) {
        super.onCommand(command, result);
        Item2 item = Game.itemCatalog.get(this.selected);
        if (command == 2 && result == 0) {
            if (item.count > 1) {
                // The panel is given the per-unit sale price and the number of units held.
                this.child = new QuantityPanel(this, item.price / 2, item.count);
            } else {
                sell(item, (byte) 1);
            }
        } else if (command == 50) {
            sell(item, result);
        }
    }

    /**
     * The units leave the stock and the gold is paid; the list shrinks when the entry is used up.
     */
    public void sell(Item2 item, byte count) {
        Game.itemCatalog.removeItem(this.selected, count);
        // Half price is taken before multiplying, so price 25 sells for 12 a unit, or 36 for
        // three.
        Game.gold += item.price / 2 * count;
        this.itemCount = (byte) Game.itemCatalog.items.size();
        // Keeps the selection on a row: selling out the last of 4 entries moves it from 3 to 2,
        // and an emptied list leaves it at 0.
        if (this.selected >= this.itemCount && this.selected > 0) {
            this.selected = (byte) (this.itemCount - 1);
        }
        this.child = new MessageScreen(this, ShopMenu.store.get(21));
    }

    public void update(int x, int y) {
        Graphics g = GameCanvas.graphics;
        drawFrame(g, x, y, false, false);
        g.setColor(15128512);
        FontRenderer.drawTextAligned(g, x + 60, y + 2, ShopMenu.store.get(2), 1, 1);
        g.setColor(0);
        g.fillRect(x - 11, y + 20, 155, 89);
        // The list pages six rows at a time, as in ShopPanel.
        int first = this.selected / 6 * 6;
        for (int row = 0; row < 6; ++row) {
            Item2 item = Game.itemCatalog.get(first + row);
            if (item != null) {
                g.setColor(0);
                g.fillRect(x - 26, y + 20 + row * 15, 14, 14);
                // Recipes, kind 23, use icon 29.
                GameScreen.drawKindIcon(x - 25, y + 21 + row * 15, item.kind == 23 ? (byte) 29 : item.kind);
            }
        }
        drawItem(g, x - 9, y + 22, Game.itemCatalog.get(this.selected), true, true, false);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawRightBadge(g, x + 113, y + 13, this.selected + 1, this.itemCount);
        drawLeftBadge(g, x + 113, y + 110, Game.gold);
    }

    public void paintOverlay(int x, int y) {
        // The focus box goes to the selection's place on its page: selected 8 puts it at y + 50.
        drawFocusRect(x - 26, y + 20 + this.selected % 6 * 15, 14, 14);
    }
}
