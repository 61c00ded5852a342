/*
 * Shows one Inventory's first 28 entries in a 7x4 grid, in the same order as the Vector. input
 * goes to an open child first, then to handleKey, which closes the grid, opens the selected entry
 * or moves the selection. update draws the frame and drawGrid, and paintOverlay adds the focus
 * box, so subclasses can reuse drawGrid under their own header. pick is the hook subclasses
 * override to change what confirming an entry does.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Grid of 7x4 cells showing an inventory's entries in order, with a summary of the selected entry
 * below. Confirm on an entry opens its detail view; back closes the grid. The flag passed by
 * MainMenu2 changes nothing here.
 */
public class InventoryGrid2 extends Widget {

    public Inventory inventory;

    public InventoryGrid2(Widget parent, Inventory inventory, boolean flag) {
        // 28 matches Inventory.ROOM, so every entry an Inventory can hold has a cell.
        super(parent, (byte) 28, (byte) 4, (byte) 7);
        this.inventory = inventory;
        this.animated = true;
    }

    public boolean handlePointer(int action, int keyCode) {
        if (dispatchPointer(action, keyCode)) {
            return true;
        }
        return handleKey(action, keyCode);
    }

    public final boolean handleKey(int action, int keyCode) {
        if (keyCode == 8) {
            // The grid closes itself through its parent with result 0.
            this.parent.closeChild(0);
            return true;
        }
        if (action == 8 || keyCode == 53) {
            // An empty cell takes no action.
            Item2 item = this.inventory.get(this.selected);
            if (item != null) {
                pick(item);
            }
            return true;
        }
        // Vertical keys are tried only when the key is not left or right.
        if (!handleLeftRightKey(action, keyCode)) {
            handleGridVerticalKey(action, keyCode);
        }
        return true;
    }

    public void pick(Item2 item) {
        this.child = new ItemSlot2(this, item);
    }

    public void update(int x, int y) {
        Graphics g = GameCanvas.graphics;
        drawFrame(g, x, y, false, true);
        drawGrid(g, x, y);
    }

    /**
     * Cells sit at x + 7 + 15 * column, y + 23 + 15 * row, as in ItemPanel. Stacks show their
     * count and equipped gear is outlined in red; the selected entry's summary fills the bottom
     * strip.
     */
    public final void drawGrid(Graphics g, int x, int y) {
        g.setColor(0);
        // Clears the 190x24 summary strip at the bottom before anything is drawn over it.
        g.fillRect(x - 35, y + 117 - 24, 190, 24);
        for (int row = 0; row < 4; ++row) {
            for (int column = 0; column < 7; ++column) {
                // Column 2 of row 1 sits at x + 37, y + 38, one pixel of spacing past the 14-pixel
                // cell.
                int cellX = x + 7 + column * 15;
                int cellY = y + 23 + row * 15;
                g.setColor(0);
                g.fillRect(cellX, cellY, 14, 14);
                // Entries past index 27 have no cell and are never shown.
                Item2 item = this.inventory.get(row * 7 + column);
                if (item != null) {
                    // Recipes (kind 23) use icon 29, as in ItemPanel.
                    GameScreen.drawKindIcon(cellX + 1, cellY + 1, item.kind == 23 ? (byte) 29 : item.kind);
                    // Single units show no number.
                    if (item.count > 1) {
                        NumberDraw.drawNumber(g, item.count, cellX + 14 - 1, cellY + 14 - 7, 8, 0);
                    }
                    if (item instanceof Gear && ((Gear) item).equipped > -1) {
                        g.setColor(0xFF0000);
                        g.drawRect(cellX - 1, cellY - 1, 15, 15);
                    }
                }
            }
        }
        drawItem(g, x - 12, y + 117 - 22, this.inventory.get(this.selected), false, false, false);
        // drawItem leaves its clip on the strip; the focus box is drawn above it.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public void paintOverlay(int x, int y) {
        // selected 9 gives column 2, row 1, the same origin as that cell in drawGrid.
        drawFocusRect(x + 7 + this.selected % 7 * 15, y + 23 + this.selected / 7 * 15, 13, 13);
    }
}
