/*
 * Runs a single shared screen that raises one item's durability by one, paid for with gold and
 * units of inventory kind 20. getInstance creates the screen and fixes the panel position, and
 * loadScreen must run before drawing because update reads strings. Choosing the first row opens an
 * ItemListScreen whose pick returns as command 3 and sets the item. Confirming the upgrade only
 * sets busy; the next update call runs finishUpgrade, which rolls the outcome, charges the cost
 * and clears busy. Leaving drops the instance, so the next getInstance builds a fresh one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class UpgradeScreen2 extends Widget {
  public static UpgradeScreen2 instance = null;
  public ResourceFile strings = null;
  public static int panelX;
  public static int panelY;
  public Item selectedItem;
  public byte selectedIndex, currentCount, nextCount;
  public int costValue;
  public boolean busy;

  public UpgradeScreen2() {
    super(null, (byte) 3);
    animated = true;
    busy = false;
  }

  public static UpgradeScreen2 getInstance() {
    if (instance == null) {
      instance = new UpgradeScreen2();
      // The panel position is computed only when a new instance is created, centred on the canvas.
      panelX = GameCanvas.centerX - 60;
      panelY = GameCanvas.centerY - 58;
    }
    return instance;
  }

  public void loadScreen() {
    strings = new ResourceFile("/t/bsm");
    GameScreen.instance.requestRedraw();
    child = new MessageScreen(this, strings.get(0));
  }
  
  private void exitScreen() {
    instance = null;
    Game.setScreen(3);
    GameScreen.dirty = true;
  }

  @Override
  public boolean handlePointer(int action, int keyCode) {
    if (dispatchPointer(action, keyCode)) {
      return true;
    }
    // Input is swallowed while an upgrade waits to be resolved by update.
    if (busy) {
      return true;
    }
    if (keyCode == 8) {
      exitScreen();
      return true;
    }
    if (action == 8 || keyCode == 53) {
      if (selected == 0) {
        byte[] selectableCodes = getSelectableIndices(true);
        if (selectableCodes == null) {
          child = new MessageScreen(this, strings.get(13));
        } else {
          child = new ItemListScreen(this, (byte) 3, selectableCodes, strings.get(5));
        }
      } else if (selected == 1) {
        // Checks run in order: no item chosen (focus returns to the item row), durability already
        // full, too few kind-20 units for nextCount, then too little gold. The upgrade is queued
        // only when all of them pass.
        if (selectedItem == null) {
          child = new MessageScreen(this, strings.get(5));
          selected = 0;
        } else if (selectedItem.durability >= selectedItem.maxDurability) {
          child = new MessageScreen(this, strings.get(14));
        } else if (nextCount > Game.inventory.countOf((byte) 20, (byte) 0)) {
          child = new MessageScreen(this, strings.get(10));
        } else if (costValue > Game.gold) {
          child = new MessageScreen(this, strings.get(11));
        } else {
          busy = true;
          child = new MessageScreen(this, strings.get(8));
        }
      } else if (selected == 2) {
        exitScreen();
      }
      return true;
    }
    // Up returns focus to the item row, down from it goes to the upgrade button, and left or right
    // toggle between the two buttons. Every key is reported as handled.
    if (action == 1 || keyCode == 50) {
      if (selected > 0) {
        selected = 0;
      }
      return true;
    }
    if (action == 6 || keyCode == 56) {
      if (selected == 0) {
        selected = 1;
      }
      return true;
    }
    if (action == 2 || keyCode == 52 || action == 5 || keyCode == 54) {
      if (selected == 1) {
        selected = 2;
      } else {
        selected = 1;
      }
      return true;
    }
    return true;
  }

  @Override
  public void onCommand(byte command, byte value) {
    super.onCommand(command, value);
    // Command 3 carries the ItemListScreen pick, and the cached counts and cost are rebuilt for
    // it.
    if (command == 3) {
      selectedIndex = value;
      selectedItem = (Item) Game.inventory.get(value);
      refreshCounts();
    }
  }
  
  public void repaintPanel() {
    UpgradeScreen2.this.paint(UpgradeScreen2.panelX, UpgradeScreen2.panelY);
  }

  public void update(int x, int y) {
    Graphics graphics = GameCanvas.graphics;
    // Resolves a queued upgrade before drawing, so its result message and new counts show on this
    // frame.
    finishUpgrade();
    Widget.drawFrame(graphics, x, y, true, false);
    graphics.setColor(0);
    graphics.fillRect(x - 36, y, 192, 14);
    graphics.fillRect(x - 18, y + 31, 14, 14);
    graphics.fillRect(x - 1, y + 31, 140, 14);
    graphics.setColor(0x7f7f7f);

    FontRenderer.drawTextAligned(graphics, GameCanvas.centerX, y + 2, strings.get(1), 1, 1);
    int oy = y + 58;
    if (selectedItem == null) {
      graphics.setColor(0x7f7f7f);
      graphics.fillRect(x - 18 + 1, y + 31 + 1, 12, 12);
      graphics.fillRect(x - 1 + 1, y + 31 + 1, 138, 12);
    } else {
      Item item = selectedItem;
      GameScreen.drawKindIcon(x - 18 + 1, y + 31 + 1, item.kind);
      graphics.setColor(0xffffff);
      FontRenderer.drawText(graphics, x - 1 + 5, y + 31 + 2, item.name, 1);
      int countY = y + 31 + 2 + 10 + 2;

      String tmp = new String("/" + item.maxDurability);
      graphics.setColor(0xe6d7c0);
      FontRenderer.drawText(graphics, x - 1 + 2, countY + 1, ("" + currentCount + tmp).getBytes(), 0);

      // The next-level column, the material need and the cost appear only while durability is
      // below its maximum.
      if (currentCount < item.maxDurability) {
        drawArrow(graphics, x - 1 + 2 + 37 - 4, countY + 6);
        graphics.setColor(0xff00);
        FontRenderer.drawText(graphics, x - 1 + 2 + 85, countY + 1, ("" + (currentCount + 1) + tmp).getBytes(), 0);
        FontRenderer.drawText(graphics, x - 1 + 2 + 85, oy + 1, ("" + nextCount + " ").getBytes(), 0);
        FontRenderer.drawText(graphics, x - 1 + 2 + 85, oy + 10 + 5, ("" + costValue).getBytes(), 0);
      }
    }

    graphics.setColor(0xe6d7c0);
    FontRenderer.drawText(graphics, GameCanvas.centerX - 53, y + 18, strings.get(2), 1);

    GameScreen.drawKindIcon(x - 18 + 1, oy, (byte) 20);
    FontRenderer.drawText(graphics, x - 1 + 2, oy + 1, strings.get(3), 1);
    FontRenderer.drawText(graphics, x - 1 + 2, oy + 15, strings.get(4), 1);

    drawCaption(graphics, strings.get(6), x + 10, y + 88, selected != 1 ? 0x7f7f7f : 0xffffff);
    drawCaption(graphics, strings.get(7), x + 62, y + 88, selected != 2 ? 0x7f7f7f : 0xffffff);
    drawLeftBadge(graphics, x + 110, y + 110, Game.gold);
  }

  @Override
  public void paintOverlay(int x, int y) {
    int startX = x + 10 - 1;
    int baseY = y + 31;
    if (selected == 0) {
      drawFocusRect(x - 18, y + 31, 14, 14);
      drawFocusRect(x - 1, y + 31, 140, 14);
    } else {
      baseY += 56;
      // x+62 frames the exit caption and x+9 the upgrade caption, one pixel left of where
      // drawCaption places each.
      drawFocusRect(selected == 2 ? x + 62 : startX, baseY, 46, 16);
    }
  }

  private void finishUpgrade() {
    if(!busy) {
      return;
    }
    
    boolean addStat = false;

    // The upgrade fails more often the closer durability is to its maximum.
    int duraLoss = selectedItem.maxDurability - selectedItem.durability;
    // The chance of failure grows as durability nears its maximum: with max 10 and durability 8
    // the threshold is 100*2/10+30 = 50, so a roll above 50 fails.
    if (100 * duraLoss / selectedItem.maxDurability + 30 < NumberDraw.randomBetween(1, 100)) {
      // On failure, the scan walks back from selectedIndex to the entry holding this same object
      // and sets its count to 1, and the item is deselected.
      for(byte index = selectedIndex; index >= 0; index--) {
        if(Game.inventory.get(index) == selectedItem) {
          Game.inventory.setCount(index, 1);
          break;
        }
      }
      selectedItem = null;
    } else {
      selectedItem.durability++;
      selectedItem.price = Item2.calcPrice(selectedItem);
      addStat = true;
    }
    
    // Gold and materials are spent whether the roll succeeds or fails.
    Game.gold -= costValue;
    Game.inventory.use((byte)20, (byte)0, nextCount);
    if(addStat) {
      refreshCounts();
    } else {
      // A failed upgrade commits the session, and any exception from the commit is ignored.
      try {
        Game.session.commit();
      } catch (Exception e) {
      }
    }
    child = new MessageScreen(this, strings.get(addStat ? 9 : 12));
    busy = false;
  }

  private void refreshCounts() {
    if (selectedItem != null) {
      currentCount = selectedItem.durability;
      // Each step needs one more material than the current durability and 100 gold per material;
      // durability 4 needs 5 units and 500 gold.
      nextCount = (byte) (currentCount + 1);
      costValue = nextCount * 100;
    }
  }

  private void drawArrow(Graphics graphics, int x, int y) {
    // Draws three vertical lines widening leftward from a one-pixel tip at (x, y) to five pixels
    // two columns left, forming a right-pointing arrow.
    for (int step = 0; step < 3; step++) {
      graphics.drawLine(x - step, y - step, x - step, y + step);
    }
  }
}
