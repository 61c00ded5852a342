/*
 * Edits the player's seven equipment slots, applying each change to the player at once while
 * remembering the starting layout so it can be undone. The constructor snapshots inventory indices
 * into defaultIds, and slotAssignments then tracks per-slot edits: -1 for untouched, 100 for
 * cleared, and any other value for an inventory index. Keys go through handlePointer, which opens
 * option menus and item lists as child widgets. Their answers come back into onCommand as command
 * 8 (slot menu), 10 (item picked) or 2 (save prompt). Saving plays a sound per edited slot and
 * recalculates the player, while discarding re-equips the snapshot.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EquipScreen extends Widget {
  public final byte emptyCode = 10;
  public final byte lockedCode = 100;
  public byte[] defaultIds;
  /**
   * Per-slot edit state: -1 means untouched, so slotItem falls back to defaultIds; 100 means
   * cleared by clearSlot; anything else is the inventory index chosen in this session.
   */
  public byte[] slotAssignments;
  public Player2 gameState = null;
  /**
   * Set by every assignSlot and clearSlot call, and decides whether leaving asks to save.
   */
  public boolean changed;

  public EquipScreen(Widget w) {
    super(w, (byte) 7, (byte) 3, (byte) 3);
    blinkFrame = 0;
    animated = true;
    changed = false;
    gameState = Game.player;

    defaultIds = new byte[7];
    slotAssignments = new byte[7];
    for(byte slot = 0; slot < 7; slot++) {
      slotAssignments[slot] = -1;
    }

    // Replaces the array allocated above; each entry is read as the inventory index equipped in
    // that slot, and paintSlot and slotItem treat entries below zero as empty.
    defaultIds = Game.inventory.equippedIndices();
  }

  public boolean handlePointer(int action, int keyCode) {
    // An open child widget gets the input first, so only keys it leaves unhandled reach the slot
    // grid.
    if (!dispatchPointer(action, keyCode)) {
      if (keyCode == 8) {
        if (changed) {
          // With edits pending, the answer to the save prompt returns to onCommand as command 2;
          // otherwise the screen closes without touching the player.
          showOptions((byte)2, 2, MainMenu2.menuText.get(53, 54));
        } else {
          parent.closeChild(3);
        }
        return true;
      } else  {
        if (action == 8 || keyCode == 53) {
          return confirm();
        }
        // Horizontal keys are tried before vertical ones, and a key neither handles returns false
        // to the caller.
        if (handleLeftRightKey(action, keyCode)) {
          return true;
        }
        return handleGridVerticalKey(action, keyCode);
      }
    } else {
      return true;
    }
  }
  
  public boolean confirm() {
    Item2 equipped = gameState.equippedAt(selected);
    // A cleared slot, or an empty slot with no pending pick, gets a menu with the single entry 29;
    // other slots get three entries, and onCommand's command 8 branch reads values 0, 1 and 2 as
    // choose, clear and details.
    if (slotAssignments[selected] == 100 || (equipped == null && slotAssignments[selected] <= -1)) {
      showOptions((byte)8, new byte[][]{
        MainMenu2.menuText.get(29)});
    } else {
      showOptions((byte)8, MainMenu2.menuText.get(29, 49, 31));
    }
    return true;
  }

  public void onCommand(byte command, byte value) {
    closeChild(value);
    if (command == 2) {
      // Value 0 keeps the edits already applied to the player, and any other answer undoes them
      // through restoreDefaults; both paths close the screen.
      if (value == 0) {
        child = new MessageScreen(this, MainMenu2.menuText.get(56));
        for (byte slot = 0; slot < 7; slot++) {
          playSlotEffect(slot);
        }

        Game.player.recalculate();
      } else {
        restoreDefaults();
      }
      parent.closeChild(3);
    }
    if (command == 10) {
      // A negative value is taken as no choice, so the slot is left as it is.
      if (value > -1) {
        boolean ok = false;
        Gear picked = (Gear)Game.inventory.items.elementAt(value);
        if (picked.requiredLevel > gameState.level) {
          child = new MessageScreen(this, MainMenu2.menuText.get(69));
        } else {
          // Items with a positive requirement depend on difficulty. At 0 the player must hold at
          // least one of item 13, and at 1 they always pass. At 2, ok is still false, so the
          // message is shown and nothing is equipped. Any other difficulty leaves ok false with no
          // message.
          if (picked instanceof Item && ((Item)picked).requirement > 0) {
            switch (Game.difficulty) {
              case 0:
                if (gameState.countItem((byte)13) > 0) {
                  ok = true;
                } else {
                  child = new MessageScreen(this, MainMenu2.menuText.get(59));
                }
                break;

              case 1:
                ok = true;
                break;
              
              case 2:
                if (!ok) {
                  child = new MessageScreen(this, MainMenu2.menuText.get(59));
                }
                
                break;
            }
          } else {
            ok = true;
          }

          if (ok) {
            assignSlot(selected, value);
          }
        }
      }
    } else if (command == 8) {
      Gear item;
      if (value == 2) {
        // Details show the item picked this session if there is one, otherwise the one the player
        // currently wears.
        if (slotAssignments[selected] > -1) {
          item = (Gear)Game.inventory.get(slotAssignments[selected]);
        } else {
          item = gameState.equippedAt(selected);
        }
        child = new ItemSlot2(this, item);
      } else {
        if (value == 1) {
          clearSlot(selected);
        } else {
          if (value == 0) {
            byte listType = -1;
            byte subType = -1;
            // Each slot maps to the inventory list it can take from, with a second category for
            // slots 2 and 3. Slots 3 and 5 vary by difficulty, and slot 5 at difficulty 0 shows a
            // message and returns instead of opening a list.
            switch (selected) {
              case 1:
                listType = 5;
                break;

              case 2:
                listType = 11;
                subType = 12;
                break;

              case 3:
                switch (Game.difficulty) {
                  case 0:
                    listType = 0;
                    subType = 1;
                    break;

                  case 1:
                    listType = 2;
                    subType = 4;
                    break;

                  case 2:
                    listType = 2;
                    subType = 3;                 
                }
                break;

              case 5:
                switch (Game.difficulty) {
                  case 0:
                    child = new MessageScreen(this, MainMenu2.menuText.get(41));
                    return;
                  case 1:
                    listType = 10;
                    break;
                  case 2:
                    listType = 3;
                    break;
                }
                break;

              case 4:
                listType = 6;
                break;

              case 6:
                listType = 9;
                break;

              case 0:
                listType = 8;
            }
            byte[] options = Game.inventory.getList(listType, subType);
            // A null result means no inventory item fits this slot.
            if (options == null) {
              child = new MessageScreen(this, MainMenu2.menuText.get(42));
            } else {
              // The panel reports its pick under command 10, which the branch above handles.
              child = new ItemPanel(this, (byte)10, MainMenu2.menuText.get(58), options, true);
            }
          }
        }
      }
    }
  }

  public final void clearSlot(byte slot) {
    Player2 player = Game.player;
    // The player is changed immediately; marking the slot 100 lets paintSlot draw it empty and
    // lets restoreDefaults re-equip it on discard.
    player.unequip(slot);
    slotAssignments[slot] = 100;
    changed = true;
    player.markChanged();
  }

  public final void assignSlot(byte slot, byte index) {
    Player2 player = Game.player;
    // Unequipping first keeps the old piece from staying in the slot when the new one goes on.
    player.unequip(slot);
    player.equip(slot, (Gear)Game.inventory.get(index));
    slotAssignments[slot] = index;
    changed = true;
    player.markChanged();
  }

  public final void restoreDefaults() {
    for(byte slot = 0; slot < 7; slot++) {
      // Only slots edited this session are put back, each to its snapshot index; cleared slots
      // count as edited because 100 is above -1.
      if (slotAssignments[slot] > -1) {
        assignSlot(slot, defaultIds[slot]);
      }
    }
  }

  public final void playSlotEffect(byte slot) {
    byte state = slotAssignments[slot];
    
    // Slots never edited make no sound.
    if(state < 0) {
      return;
    }
    
    Player2 player = Game.player;
    // Clearing slot 3 or 5 starts a cached sound and stops here; other cleared slots fall through
    // to the per-slot effect below.
    if(state == 100) {
      if(slot == 3) {
        SoundPlayer.playCached((byte)6, true);
        SoundPlayer.setLoop(true);
        if(Game.difficulty == 2 && player.equippedWeapon() != null) {
          SoundPlayer.playEffect((byte)51);
        }
        return;
      }
      
      if(slot == 5) {
        SoundPlayer.playCached((byte)7, true);
        if(Game.difficulty == 2) {
          SoundPlayer.setLoop(false);
        }
        return;
      }
    }
    
    // Slot 2 has no effect of its own.
    if(slot == 2) {
      return;
    }

    // A pick equal to the snapshot plays nothing. For example, slot 4 reassigned to its default
    // index stays silent, while a different index plays effect 1.
    if(state == 100 || !(defaultIds[slot] == slotAssignments[slot])) {
      switch(slot) {
      case 3:
        SoundPlayer.playEffect((byte)6);
        SoundPlayer.playEffect((byte)5);
        if(Game.difficulty == 2) {
          Item weapon = (Item)player.equippedWeapon();
          if(weapon == null || weapon.charges < 1) {
            SoundPlayer.setLoop(false);
          }
        }
        break;
        
      case 4:
        SoundPlayer.playEffect((byte)1);
        break;
      
      case 0:
        SoundPlayer.playEffect((byte)2);
        break;
          
      case 1:
        SoundPlayer.playEffect((byte)0);
        break;
          
      case 5:
        SoundPlayer.playEffect((byte)7);
        break;
          
      case 6:
        SoundPlayer.playEffect((byte)3);
        break;
      }
    }
  }

  public void update(int x, int y) {
    Graphics gr = GameCanvas.graphics;
    Widget.drawFrame(gr, x, y, false, true);

    gr.setColor(0);
    gr.fillRect(x - 35, y + 117 - 24, 217, 24);

    // Slots 0..5 sit in two rows of three, the middle column raised; slot 6 sits below.
    int ltx = x + 40;
    int lty = y + 35;
    for(byte slot = 0; slot < 6; slot++) {
      int row = slot / 3;
      int col = slot % 3;
      paintSlot(gr, slot, ltx + col * 14, lty + row * 14 + (col == 1 ? -7 : 0));
    }
    // Slot 6 is drawn at the same spot paintOverlay uses when the cursor is on row 2.
    paintSlot(gr, (byte)6, x + 54, y + 56);

    int statY = y + 83;
    gr.drawImage(Resources.iconHp, x + 5, statY, 20);
    gr.drawImage(Resources.iconMp, x + 44, statY, 20);
    gr.drawImage(Resources.iconGold, x + 82, statY, 20);

    NumberDraw.drawNumber(gr, gameState.attack, x + 38, statY, 8, 0);
    NumberDraw.drawNumber(gr, gameState.defense, x + 76, statY, 8, 0);
    NumberDraw.drawNumber(gr, gameState.speed, x + 113, statY, 8, 0);
    // Shows the selected slot's pending pick, falling back to its snapshot item.
    drawItem(gr, x - 12, y + 117 - 22, slotItem(selected), false, false, false);
  }

  public void paintSlot(Graphics graphics, byte slot, int x, int y) {
    // An icon appears when a pick or snapshot index exists and the slot is not cleared; otherwise
    // the slot's own empty image is drawn.
    if ((defaultIds[slot] >= 0 || slotAssignments[slot] >= 0)
        && slotAssignments[slot] != 100) {
      GameScreen.drawKindIcon(x, y, slotItem(slot).kind);
    } else {
      paintEmpty(graphics, x, y, slot);
    }
  }

  public Item2 slotItem(byte slot) {
    Item2 item = null;
    // A pending pick overrides the snapshot, and with neither null is returned.
    if (slotAssignments[slot] > -1) {
      item = Game.inventory.get(slotAssignments[slot]);
    } else if (defaultIds[slot] > -1) {
      item = Game.inventory.get(defaultIds[slot]);
    }
    return item;
  }

  public void paintOverlay(int x, int y) {
    int row = selected / 3;
    int col = selected % 3;
    int focusY;
    int focusX;
    // Slot 6 is the only value giving row 2, so it uses fixed coordinates. For example, slot 4
    // gives row 1, column 1, so the frame lands at x+54, y+42 in the raised middle column.
    if (row == 2) {
      focusX = x + 54;
      focusY = y + 56;
    } else {
      focusX = x + 40 + col * 14;
      focusY = y + 35 + row * 14 + (col == 1 ? -7 : 0);
    }
    drawFocusRect(focusX, focusY, 11, 11);
  }

  private void paintEmpty(Graphics graphics, int x, int y, int slot) {
    // emptyIcon holds one 12-pixel cell per slot stacked vertically. Clipping to one cell and
    // shifting the image up by slot*12 shows that slot's cell; slot 3, for instance, draws the
    // image at y-36. The clip is then reset to the full screen so later drawing is not cut.
    graphics.setClip(x, y, 12, 12);
    graphics.drawImage(Resources.emptyIcon, x, y - slot * 12, 20);
    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }

  public void moveGridCursor(byte direction) {
    // Direction 4 adds one row step. Results past 8 wrap to 1, and 7 or 8 clamp to 6, so slot 6
    // catches moves off the bottom row.
    if (direction == 4) {
      selected = (byte) (selected + columns);
      if (selected > 8) {
        selected = 1;
      }
      if (selected > 6) {
        selected = 6;
      }
    } else {
      // Moving back from slot 6 lands on 4; a result of -2 wraps to 6, and other negative results
      // go to 1.
      if (selected == 6) {
        selected = 4;
      } else {
        selected = (byte) (selected - columns);
      }
      if (selected == -2) {
        selected = 6;
      } else if (selected < 0) {
        selected = 1;
      }
    }
  }

  public void moveCursor(byte direction) {
    // Movement wraps within a row of three: forward from column 2 returns to column 0, and back
    // from column 0 jumps to column 2. Slot 6 steps to 5 going forward or to 3 going back.
    if (direction == 4) {
      if (selected == 6) {
        selected--;
      } else if (selected % 3 == 2) {
        selected -= 2;
      } else {
        selected++;
      }
    } else {
      if (selected == 6) {
        selected = 3;
      } else if (selected % 3 == 0) {
        selected += 2;
      } else {
        selected--;
      }
    }
  }

}
