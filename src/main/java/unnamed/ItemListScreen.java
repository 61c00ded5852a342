/*
 * Shows a paged list of inventory entries, six rows to a page, and hands the choice back to its
 * parent. The ids are inventory indices, and confirming sends the chosen entry's index to the
 * parent's onCommand under the code given to the constructor. Going back sends -1 instead. The
 * cursor wraps at both ends, and scrollOffset follows it a page at a time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemListScreen extends Widget {
  public int scrollOffset = 0;
  public byte[] itemIds;
  public byte[] itemLabels;
  public byte returnCode;

  public ItemListScreen(Widget w, byte code, byte[] ids, byte[] itemLabels) {
    super(w, (byte) 28, (byte) 6, (byte)1);
    // The entry count bounds the cursor wrap in moveGridCursor.
    itemCount = (byte)ids.length;
    blinkFrame = 0;
    animated = true;
    itemIds = ids;
    returnCode = code;
    this.itemLabels = itemLabels;
  }

  @Override
  public boolean handlePointer(int action, int keyCode) {
    if (dispatchPointer(action, keyCode)) {
      return true;
    }
    if (keyCode == 8) {
      // Sending -1 tells the parent that no item was chosen.
      parent.onCommand(returnCode, (byte) -1);
      return true;
    }
    if (action == 8 || keyCode == 53) {
      // Sends the inventory index stored for the row, not the row number.
      parent.onCommand(returnCode, itemIds[selected]);
      return true;
    }
    return handleGridVerticalKey(action, keyCode);
  }

  @Override
  public void moveGridCursor(byte direction) {
    if (direction == 4) {
      selected++;
      if (selected >= itemCount) {
        selected = 0;
      }
    } else {
      selected--;
      if (selected < 0) {
        selected = (byte) (itemCount - 1);
      }
    }
    // Rounds down to the page start, so selected 13 gives offset 12.
    scrollOffset = selected / 6 * 6;
  }

  @Override
  public void update(int x, int y) {
    Graphics graphics = GameCanvas.graphics;
    Widget.drawFrame(graphics, x, y, false, false);
    graphics.setColor(0);
    graphics.drawLine(x, y + 11, x + 120, y + 11);

    int left = x - 25;
    int baseY = y + 19;
    byte row;
    for (row = 0; row < 6; row++) {
      graphics.fillRect(left, baseY + row * 15, 14, 14);
    }
    graphics.fillRect(left + 14 + 1, y + 19, 156,
        15 * 6 - 1);
    graphics.setColor(0x7f7f7f);

    FontRenderer.drawTextAligned(graphics, GameCanvas.centerX, y + 1, itemLabels, 0, 1);
    int ix = left + 1;
    Item2 card;
    for (int rowIndex = 0; rowIndex < 6; rowIndex++) {
      int rowY = baseY + 1 + rowIndex * 15;
      // itemAt returns null past the end, so the last page leaves its unused rows blank.
      card = itemAt(scrollOffset + rowIndex);
      if (card != null) {
        GameScreen.drawKindIcon(ix, rowY, card.kind);
        if(card.count > 1) {
          NumberDraw.drawNumber(graphics, card.count, ix + 14 - 1, rowY + 14 - 7, 8, 0);
        }
      }
    }

    drawItem(graphics, left + 14 + 1 + 3, baseY + 10 - 7, itemAt(selected), true,
        false, false);
    drawLeftBadge(graphics, x + 112, y + 109, Game.gold);
    graphics.setClip(x, y, 120, 117);
    drawRightBadge(graphics, x + 112, y + 12, selected + 1, itemIds.length);
  }

  public Item2 itemAt(int index) {
    Item2 card;
    if (itemIds != null && index < itemIds.length) {
      card = Game.inventory.get(itemIds[index]);
    } else {
      card = null;
    }
    return card;
  }

  public void paintOverlay(int x, int y) {
    // The frame sits on the row within the current page; selected 13 with offset 12 lands at y+34.
    drawFocusRect(x - 25, y + 19 + ((selected - scrollOffset) / 1) * 15, 13, 13);
  }

}
