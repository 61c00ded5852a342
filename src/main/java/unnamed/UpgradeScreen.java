/*
 * Lets the player spend gold to apply an upgrade item from the inventory to another item: first a
 * source item, then a target upgrade item whose kind and level set the cost, then confirmation.
 * Focus in selected runs over the source slot (0), the target slot (1), the confirm button (2) and
 * the close button (3). Child dialogs report picks back through onCommand as inventory indices,
 * code 0 for the source and 1 for the target. Confirming only sets a flag; the next update() call
 * applies the upgrade, takes the gold and commits the session.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class UpgradeScreen extends Widget
{
  public ResourceFile text = null;
  public Item sourceItem;
  public Item2 targetItem;
  public byte selectedIndex;
  public int cost;
  /**
   * Set once the player confirms; while true every input is ignored until applyUpgrade runs from
   * update().
   */
  public boolean confirming;
  public Inventory inventory;

  public UpgradeScreen(Widget parent)
  {
    super(parent, (byte)3);
    animated = true;
    confirming = false;
    text = StartupScreen.getInstance().resources;
    inventory = Game.inventory;

    child = new MessageScreen(this, text.get(21));
  }

  public boolean handlePointer(int action, int keyCode)
  {
    if (confirming)
    {
      return true;
    }

    if (dispatchPointer(action, keyCode))
    {
      return true;
    }

    // keyCode 8 leaves the screen by reporting command 0 with index 0 to the parent.
    if (keyCode == 8)
    {
      parent.onCommand((byte)0, (byte)0);
      return true;
    }

    // Fire or keypad 5 activates the focused entry. Every branch here consumes the input.
    if ((action == 8) || (keyCode == 53))
    {
      // Source slot: lists the items getSelectableIndices(false) returns, or shows a message when
      // it returns null.
      if (selected == 0)
      {
        byte[] candidates = getSelectableIndices(false);

        if (candidates == null)
        {
          child = new MessageScreen(this, text.get(10));
        }
        else
        {
          child = new ItemListScreen(this, (byte)0, candidates, text.get(8));
        }
      }
      else if (selected == 1)
      {
        // The target list depends on the source item, so without one focus goes back to the source
        // slot.
        if (sourceItem == null)
        {
          child = new MessageScreen(this, text.get(8));
          selected = 0;
          return true;
        }

        byte[] ingredients = collectIngredients();

        if (ingredients == null)
        {
          child = new MessageScreen(this, text.get(11));
        }
        else
        {
          child = new ItemPanel(this, (byte)1, text.get(8), ingredients, true);
        }
      }
      else if (selected == 2)
      {
        // Checks run in order: source, target, then gold; each failure shows its own message, and
        // the first two also move focus to the missing slot.
        int message = 0;

        if (sourceItem == null)
        {
          message = 8;
          selected = 0;
        }
        else if (targetItem == null)
        {
          message = 9;
          selected = 1;
        }
        else if (cost > Game.gold)
        {
          message = 12;
        }
        else
        {
          message = 13;
          confirming = true;
        }

        child = new MessageScreen(this, text.get(message));
      }
      else if (selected == 3)
      {
        parent.onCommand((byte)0, (byte)0);
      }

      return true;
    }

    // Up moves from either button to the target slot and from a slot to the source slot.
    if ((action == 1) || (keyCode == 50))
    {
      if (selected > 1)
      {
        selected = 1;
      }
      else
      {
        selected = 0;
      }

      return true;
    }

    if ((action == 6) || (keyCode == 56))
    {
      // Down stops at the confirm button and leaves focus on close unchanged.
      if (selected < 2)
      {
        selected += 1;
      }

      return true;
    }

    if ((action == 2) || (keyCode == 52) || (action == 5) || (keyCode == 54))
    {
      // Left and right toggle between the two buttons; from either slot they jump to confirm.
      if (selected == 2)
      {
        selected = 3;
      }
      else
      {
        selected = 2;
      }

      return true;
    }

    return true;
  }

  public void onCommand(byte code, byte index)
  {
    super.onCommand(code, index);

    // A negative index is ignored. A new source clears the target and cost, since both depend on
    // the source.
    if ((code == 0) && (index > -1))
    {
      selectedIndex = index;
      sourceItem = (Item)Game.inventory.get(index);
      clearTarget();
    }
    else if ((code == 1) && (index > -1))
    {
      targetItem = Game.inventory.get(index);
      setCostFromTarget();
    }
  }

  /**
   * Also resets cost to 0, so update() and the gold check see no price until a new target is
   * chosen.
   */
  public void clearTarget()
  {
    if (targetItem != null)
    {
      targetItem = null;
    }

    cost = 0;
  }

  // Slot upgrades (kinds 13-17) cost by level, everything else has a flat price.
  public void setCostFromTarget()
  {
    if (targetItem == null)
    {
      return;
    }

    switch (targetItem.kind)
    {
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
        switch (targetItem.level)
        {
          case 0:
            cost = 1000;
            return;
          case 1:
            cost = 5000;
            return;
          case 2:
            cost = 10000;
            return;
        }
        return;
    }

    cost = 3000;
  }

  public void update(int centerX, int centerY)
  {
    Graphics g = GameCanvas.graphics;

    // Applied before drawing, so the frame after confirmation already shows the cleared slots and
    // the success message.
    applyUpgrade();
    drawFrame(g, centerX, centerY, true, false);
    g.setColor(0);
    g.fillRect(centerX - 36, centerY, 192, 14);

    // Slot rows sit 29 pixels apart starting 31 below centerY, the same layout paintOverlay uses
    // for focus.
    for (int i = 0; i < 2; ++i)
    {
      g.fillRect(centerX - 18, centerY + 31 + i * 29, 14, 14);
      g.fillRect(centerX - 1, centerY + 31 + i * 29, 140, 14);
    }

    g.setColor(8355711);
    FontRenderer.drawTextAligned(g, GameCanvas.centerX, centerY + 2, text.get(1), 1, 1);

    if (sourceItem == null)
    {
      g.setColor(8355711);
      g.fillRect(centerX - 18 + 1, centerY + 31 + 1, 12, 12);
      g.fillRect(centerX - 1 + 1, centerY + 31 + 1, 138, 12);
    }
    else
    {
      GameScreen.drawKindIcon(centerX - 18 + 1, centerY + 31 + 1, sourceItem.kind);
      g.setColor(16777215);
      FontRenderer.drawText(g, centerX - 1 + 5, centerY + 31 + 2, sourceItem.name, 1);
    }

    if (targetItem == null)
    {
      g.setColor(8355711);
      g.fillRect(centerX - 18 + 1, centerY + 31 + 1 + 29, 12, 12);
      g.fillRect(centerX - 1 + 1, centerY + 31 + 1 + 29, 138, 12);
    }
    else
    {
      GameScreen.drawKindIcon(centerX - 18 + 1, centerY + 31 + 1 + 29, targetItem.kind);
      g.setColor(16777215);
      FontRenderer.drawText(g, centerX - 1 + 5, centerY + 31 + 2 + 29, targetItem.name, 1);
      g.setColor(15128512);
      FontRenderer.drawText(g, centerX - 1 + 8, centerY + 18 + 58, text.get(7), 1);
      // Align 8 is neither 1 nor 4, so drawTextAligned treats x as the right edge and the cost is
      // right-aligned.
      FontRenderer.drawTextAligned(g, centerX + 120 - 14 - 4, centerY + 18 + 58, ("" + cost).getBytes(), 1, 8);
    }

    g.setColor(15128512);
    FontRenderer.drawText(g, GameCanvas.centerX - 58, centerY + 19, text.get(5), 1);
    FontRenderer.drawText(g, GameCanvas.centerX - 35, centerY + 19 + 29, text.get(6), 1);
    g.setColor(0);
    g.fillRect(centerX + 13, centerY + 88, 46, 16);
    g.setColor((selected == 2) ? 16777215 : 8355711);
    FontRenderer.drawTextAligned(g, centerX + 13 + 23, centerY + 88 + 3, text.get(3), 1, 1);
    drawCaption(g, text.get(4), centerX + 62, centerY + 88, (selected == 3) ? 16777215 : 8355711);
    drawLeftBadge(g, centerX + 110, centerY + 110, Game.gold);
  }

  public void paintOverlay(int centerX, int centerY)
  {
    int startX = centerX + 13 - 1;
    int startY = centerY + 31;

    if (selected < 2)
    {
      drawFocusRect(centerX - 18, centerY + 31 + selected * 29, 14, 14);
      drawFocusRect(centerX - 1, centerY + 31 + selected * 29, 140, 14);
    }
    else
    {
      // Buttons are 56 pixels below the first slot row, around the boxes update() draws for
      // confirm and close.
      startY += 56;
      drawFocusRect((selected == 3) ? centerX + 62 : startX, startY, 46, 16);
    }
  }

  // Runs once after the player confirmed: applies the upgrade, pays and saves.
  public void applyUpgrade()
  {
    if (!confirming)
    {
      return;
    }

    // Kinds 18 and 19 set an enchantment to level + 1, and collectIngredients lists them only for
    // ArmorItem sources; other kinds store a value built from the target level in slot kind - 13.
    // Example: level 2 gives times 5 and fraction 10.
    switch (targetItem.kind)
    {
      case 18:
        ((ArmorItem)sourceItem).enchantA = (byte)(targetItem.level + 1);
        break;
      case 19:
        ((ArmorItem)sourceItem).enchantB = (byte)(targetItem.level + 1);
        break;
      default:
        int times = targetItem.level * 2 + targetItem.level / 2;
        int fraction = targetItem.level * 3 + 4;
        sourceItem.slotLevels[targetItem.kind - 13] = (byte)NumberDraw.combine(times, fraction);
    }

    // The price is recalculated after the change so it reflects the upgrade.
    sourceItem.price = Item2.calcPrice(sourceItem);
    inventory.use(targetItem.kind, targetItem.level, (byte)1);
    // Gold must be taken before clearTarget, which resets cost to 0.
    Game.gold -= cost;
    clearTarget();
    if (sourceItem != null)
    {
      sourceItem = null;
    }

    selected = 0;

    try
    {
      // A failed commit is ignored; the upgrade stays applied in memory.
      Game.session.commit();
    }
    catch (Exception e)
    {
    }

    child = new MessageScreen(this, text.get(14));
    confirming = false;
  }

  // Inventory indices of the items that can be applied to the chosen source item.
  public final byte[] collectIngredients()
  {
    // Sized to the inventory as an upper bound, then trimmed to the number found.
    byte[] candidates = new byte[inventory.items.size()];
    int cursor = 0;
    int usedSlots = 0;

    for (int s = 0; s < 5; ++s)
    {
      if (sourceItem.slotLevels[s] > 0)
      {
        ++usedSlots;
      }
    }

    // With fewer than 2 slots in use, any slot kind 13-17 is searched; otherwise only kinds for
    // slots already in use. Example: slotLevels {3,0,2,0,0} searches only kinds 13 and 15.
    for (int s = 0; s < 5; ++s)
    {
      if ((usedSlots < 2) || (sourceItem.slotLevels[s] > 0))
      {
        // Levels 0-2 of each slot kind, the same levels setCostFromTarget prices.
        for (byte i = 0; i < 3; ++i)
        {
          byte itemIndex = inventory.indexOfKey((byte)(13 + s), i);

          if (itemIndex > -1)
          {
            candidates[cursor++] = itemIndex;
          }
        }
      }
    }

    if (sourceItem instanceof ArmorItem)
    {
      ArmorItem armor = (ArmorItem)sourceItem;

      if (armor.enchantA < 1)
      {
        for (byte i = 0; i < 6; ++i)
        {
          byte itemIndex = inventory.indexOfKey((byte)18, i);

          if (itemIndex > -1)
          {
            candidates[cursor++] = itemIndex;
          }
        }
      }

      if (armor.enchantB < 1)
      {
        for (byte i = 0; i < 5; ++i)
        {
          byte itemIndex = inventory.indexOfKey((byte)19, i);

          if (itemIndex > -1)
          {
            candidates[cursor++] = itemIndex;
          }
        }
      }
    }

    // null makes the caller show message 11 instead of an empty list.
    if (cursor == 0)
    {
      return null;
    }

    byte[] list = new byte[cursor];
    System.arraycopy(candidates, 0, list, 0, cursor);
    return list;
  }
}
