/*
 * Shows a 7-column by 4-row grid of items taken from either the inventory or the item catalog, and
 * reports the chosen cell to the parent widget. The grid can read the table directly, or through a
 * byte mapping from grid position to table index. handlePointer sends the choice, or -1 on cancel,
 * to the parent's onCommand, tagged with this panel's id. update and paintOverlay both rely on the
 * same row-major cell layout, and both use itemAt to resolve cells.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Grid of 7x4 item slots; the chosen slot is reported to the parent
public final class ItemPanel extends Widget {
  /**
   * Id given by the constructor, sent as the first argument of parent.onCommand so the parent can
   * tell which panel answered.
   */
  public byte slotIndex;

  public Inventory itemTable;

  /**
   * Optional mapping from grid position to table index; when null, the grid position is used as
   * the table index directly.
   */
  public byte[] slots;

  public byte[] labels;

  public ItemPanel(Widget parent, byte id, byte[] title, byte[] items, boolean useInventory) {
    super(parent, (byte) Inventory.ROOM, (byte) 4, (byte) 7);
    this.blinkFrame = 0;
    this.animated = true;

    this.slots = items;
    this.slotIndex = id;
    this.labels = title;
    this.itemTable = useInventory ? Game.inventory : Game.itemCatalog;
  }

  public boolean handlePointer(int action, int keyCode) {
    if (this.dispatchPointer(action, keyCode)) return true;

    // keyCode 8 cancels: the parent receives -1 as the parameter instead of an index.
    if (keyCode == 8) {
      this.parent.onCommand(slotIndex, (byte) -1);
      return true;
    }

    if (action == 8 || keyCode == 53) {
      Item2 item = itemAt(selected);
      if (item == null)
        return true;

      // Gear with equipped above -1 cannot be picked and only shows a message; update outlines
      // these same cells in red.
      if (item instanceof Gear && ((Gear) item).equipped > -1) {
        this.child = new MessageScreen(this, MainMenu2.menuText.get(68));
      }
      else
        this.parent.onCommand(this.slotIndex, this.slots == null ? this.selected : this.slots[this.selected]);
      return true;
    }

    if (this.handleLeftRightKey(action, keyCode)) return true;
    return this.handleGridVerticalKey(action, keyCode);
  }

  public void update(int layoutX, int layoutY) {
    Graphics g = GameCanvas.graphics;
    drawFrame(g, layoutX, layoutY, false, false);

    g.setColor(0);
    g.fillRect(layoutX - 35, layoutY + 117 - 24, 217, 24);

    for (int gridY = 0; gridY < 4; gridY++) {
      for (int gridX = 0; gridX < 7; gridX++) {
        g.setColor(0);
        int cellX = layoutX + 7 + gridX * 15;
        int cellY = layoutY + 23 + gridY * 15;
        g.fillRect(cellX, cellY, 14, 14);

        // Row-major index, so row 2, column 3 resolves to item 2 * 7 + 3 = 17.
        Item2 item = this.itemAt(gridY * 7 + gridX);
        if (item != null) {
          // Items of kind 23 are drawn with the icon for kind 29; all other kinds use their own
          // icon.
          GameScreen.drawKindIcon(cellX + 1, cellY + 1, item.kind == 23 ? (byte) 29 : item.kind);
          if (item.count > 1) {
            // A count is drawn only for stacks above 1, right-aligned in the lower part of the
            // 14-pixel cell.
            NumberDraw.drawNumber(g, item.count, cellX + 14 - 1, cellY + 14 - 7, 8, 0);
          }

          if (item instanceof Gear && ((Gear) item).equipped > -1) {
            g.setColor(16711680);
            g.drawRect(cellX - 1, cellY - 1, 15, 15);
          }
        }
      }
    }

    g.setColor(8355711);
    FontRenderer.drawTextAligned(g, GameCanvas.centerX, layoutY + 1, this.labels, 0, 1);

    // Details of the selected item go into the black strip cleared near the bottom of the panel.
    drawItem(g, layoutX - 12, layoutY + 117 - 22, this.itemAt(this.selected), false, false, false);
  }

  /**
   * With a mapping, positions past its end give null; without one, the range check is left to the
   * table's get.
   */
  public Item2 itemAt(int index) {
    Item2 result;
    if (this.slots != null) {
      if (index < this.slots.length) {
        result = itemTable.get(this.slots[index]);
      }
      else {
        result = null; 
      }
    }
    else {
      result = this.itemTable.get(index);
    }

    return result;
  }

  public void paintOverlay(int layoutX, int layoutY) {
    // Turns the row-major selection back into a cell, for example 17 gives column 3, row 2,
    // matching the cell positions used in update.
    int curCol = this.selected % 7;
    int curRow = this.selected / 7;

    drawFocusRect(layoutX + 7 + curCol * 15, layoutY + 23 + curRow * 15, 13, 13);
  }

}
