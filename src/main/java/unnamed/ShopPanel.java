/*
 * Sells items listed in ShopMenu.itemLists, showing six per page under a tab bar of categories.
 * handlePointer moves the selection and tab, and on confirm opens an options dialog whose answer
 * comes back through onCommand. onCommand checks gold and inventory room, then either buys one
 * item directly or, in mode 2, opens a QuantityPanel. A state 50 command carries a count that is
 * bought the same way. Tab changes only set categoryChanged; the list is reloaded and the
 * selection reset at the next update.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Shop list with category tabs; buys the selected item for gold
public final class ShopPanel extends Widget {
  /**
   * Current category list, taken by reference from ShopMenu.itemLists and read by itemAt and
   * update.
   */
  public Vector items;

  public int listSize = 0;
  public byte mode = 0;
  /**
   * Mode 2 has a single tab, so the left and right keys leave category at 0.
   */
  public byte tabCount = 0;
  public boolean categoryChanged;

  public byte category = 0;

  /**
   * Total price set in onCommand and subtracted in purchase, so purchase depends on onCommand
   * having set it first.
   */
  public int cost = 0;

  public int page = 0;
  public ShopPanel(Widget parent, byte mode) {
    super(parent, (byte) 6);
    this.animated = true;

    this.categoryChanged = false;
    this.mode = mode;
    this.page = 0;
    this.category = 0;

    if (this.mode == 2)
      this.tabCount = 1;
    else
      this.tabCount = 5;

    this.refreshItems();
  }

  public boolean handlePointer(int action, int keyCode) {
    if (this.dispatchPointer(action, keyCode)) return true;

    if (keyCode == 8) {
      // Back reports state 5 with parameter 3 to the parent.
      this.parent.onCommand((byte) 5, (byte) 3);
    }
    else if (action == 8 || keyCode == 53) {
      // Confirm opens a one-entry dialog using store text 17, with id 2; its choice returns as
      // onCommand(2, index).
      this.showOptions((byte) 2, 2, new byte[][]{ShopMenu.store.get(17)});
    }
    else if (action == 1 || keyCode == 50) { // scroll items up
      // Adding listSize - 1 wraps upward: with 8 items, selection 0 becomes 7.
      selected = (byte) ((selected + listSize - 1) % listSize);
    }
    else if (action == 6 || keyCode == 56) { // scroll items down
      selected = (byte) ((selected + 1) % listSize);
    }
    else if (action == 2 || keyCode == 52) {
      category = (byte) ((category + tabCount - 1) % tabCount);
      // Only flags the change; update reloads the list and resets the selection before drawing.
      categoryChanged = true;
    }
    else if (action == 5 || keyCode == 54) {
      category = (byte) ((category + 1) % tabCount);
      categoryChanged = true;
    }

    return true;
  }

  public void onCommand(byte state, byte param) {
    super.onCommand(state, param);

    Item2 item = itemAt(selected);
    // Option 0 of the dialog opened on confirm: gold is checked first, then room in the inventory,
    // and each failure shows its own message.
    if (state == 2 & param == 0) {
      cost = item.price;
      if (cost > Game.gold) {
        this.child = new MessageScreen(this, ShopMenu.store.get(18));
      } else if (!Game.inventory.canAdd(item.kind, item.level, 1)) {
        this.child = new MessageScreen(this, Resources.commonText.get(7));
      }
      else {
        if (this.mode == 2)
          this.child = new QuantityPanel(this, item.price, 99);
        else
          purchase(item.kind, item.level, 1);
      }
    }
    else if (state == 50) {
      byte count = param;
      // The total is the unit price times the count, for example price 30 and count 4 give 120,
      // which is then checked against gold.
      cost = item.price * count;
      if (cost > Game.gold) {
        this.child = new MessageScreen(this, ShopMenu.store.get(18));
      } else if (!Game.inventory.canAdd(item.kind, item.level, count)) {
        this.child = new MessageScreen(this, Resources.commonText.get(7));
      }
      else {
        purchase(item.kind, item.level, count);
      }
    }
  }

  public void purchase(byte kind, byte level, int count) {
    // Card ids go into Game.inventory and all other kinds into Game.itemCatalog; the count is
    // narrowed to a byte.
    if (!Inventory.isCardId(kind))
      Game.itemCatalog.add(Item2.create(kind, level, true, false), (byte) count);
    else
      Game.inventory.add(Item2.create(kind, level, true, false), (byte) count);

    Game.gold -= cost;
    this.child = new MessageScreen(this, ShopMenu.store.get(20));
  }

  public void refreshItems() {
    // Lists are laid out five per mode, so mode 1 and category 3 select list 8.
    this.items = ShopMenu.itemLists[mode * 5 + category];
    this.listSize = this.items.size();
  }

  public void update(int layoutX, int layoutY) {
    Graphics g = GameCanvas.graphics;
    if (this.categoryChanged) {
      this.refreshItems();
      this.selected = 0;
      this.categoryChanged = false;
    }
    
    // Page number: selection 13 gives page 2, showing items 12 to 17.
    int startIndex = selected / 6;

    drawFrame(g, layoutX, layoutY, false, false);

    drawTitleBar(g, layoutX + 16, layoutY);

    int contX = layoutX - 26 + 14 + 1;
    int contY = layoutY + 20;
    int contW = 155;
    int contH = 89;

    g.setColor(0);
    g.fillRect(contX, contY, contW, contH);

    for (int i = 0; i < 6; i++) {
      Item2 item = this.itemAt(i + startIndex * 6);
      if (item == null)
        continue;

      g.setColor(0);
      g.fillRect(layoutX - 26, layoutY + 20 + i * 15, 14, 14);

      // Only the selected row's details are drawn in the content area.
      if (i == selected % 6) {
        drawItem(g, contX + 2, contY + 2, item, true, true, false);
      }

      GameScreen.drawKindIcon(layoutX + 1 - 26, layoutY + 1 + 20 + i * 15, item.kind);
    }

    layoutX += 120 - 7;

    // Shows the one-based position against the list size, and gold in the lower badge.
    this.drawRightBadge(g, layoutX, layoutY + 13, selected + 1, this.listSize);

    this.drawLeftBadge(g, layoutX, layoutY + 117 - 7, Game.gold);
  }

  public void drawTitleBar(Graphics g, int layoutX, int layoutY) {

    g.setColor(6970180);
    g.fillRect(layoutX - 19, layoutY, 126, 13);

    g.setColor(15128512);
    // Title texts follow the same mode * 5 + category layout as the lists, starting at text 6.
    FontRenderer.drawTextAligned(g, layoutX + 44, layoutY + 2, ShopMenu.store.get(6 + mode * 5 + category), 1, 1);

    // Tab arrows are drawn only in modes that have several categories.
    if (this.mode != 2)
      drawPointedFrame(g, layoutX - 29, layoutY + 6, 145, 8355711, true);
  }

  public Item2 itemAt(int index) {
    Item2 result;
    // Positions past the end give null, which update skips on a partly filled last page.
    if (index < this.items.size()) {
      result = (Item2) this.items.elementAt(index);
    }
    else {
      result = null;
    }

    return result;
  }

  public void paintOverlay(int layoutX, int layoutY) {
    // selected % 6 is the row within the current page, matching the icon rows in update.
    drawFocusRect(layoutX - 26, layoutY + 20 + (selected % 6) * 15, 14, 14);
  }

}
