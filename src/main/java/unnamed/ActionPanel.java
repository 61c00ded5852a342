/*
 * A three-slot chooser panel whose behaviour depends on mode. Mode 10 picks a slot to write and
 * asks before replacing an occupied one, modes 1 and 4 pick only among slots that
 * Game.isSlotAvailable accepts, and any other mode stores the choice in Game.difficulty. Keys
 * arrive through handlePointer, and dialogs it opens report back through onCommand. confirm
 * switches the panel to mode 11, a second view drawn by update and paintOverlay, where fire stores
 * the selection in Game.difficulty and calls Game.session.begin.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ActionPanel extends Widget {

   /**
    * Selects both the layout and the key behaviour; 11 is the post-confirm view that only confirm
    * sets.
    */
   public byte mode;


   public ActionPanel(Widget owner, byte mode) {
      super(owner, (byte)3);
      this.mode = 0;
      this.mode = mode;
      this.animated = true;
      // Mode 10 may pick any slot, so only the other modes skip ahead past slots
      // Game.isSlotAvailable rejects.
      if(mode != 10) {
         this.advanceToUnlocked();
      }

   }

   /**
    * Example: with slot 0 unavailable and slot 1 available, selected goes from 0 to 1 and the loop
    * stops.
    */
   public void advanceToUnlocked() {
      // Move the selection to the first available slot, trying at most three times
      for(int i = 0; i < 3 && !Game.isSlotAvailable(this.selected); ++i) {
         ++this.selected;
      }

   }

   public boolean handlePointer(int action, int keyCode) {
      if(this.dispatchPointer(action, keyCode)) {
         return true;
      } else {
         if(keyCode == 8) {
            // Back key (the code MainCanvas maps from -7): modes 1 and 4 hand their own mode
            // number to the parent, every other mode hands 0, and the same value goes to
            // closeChild.
            this.parent.selected = (this.mode != 1 && this.mode != 4?0:this.mode);
            this.parent.closeChild(this.parent.selected);
         } else if(action == 8 || keyCode == 53) {
            if(this.mode == 10) {
               // An occupied slot first shows a two-choice dialog under command 2 with the second
               // choice preselected; onCommand calls confirm only when choice 0 comes back.
               if(Game.saveSlots[this.selected] != null) {
                  this.showOptions((byte)2, 2, Resources.commonText.get(43, 44, 45, 46));
                  this.child.selected = 1;
               } else {
                  this.confirm();
               }
            } else {
               switch(this.mode) {
               case 4:
                  // Mode 4 records the slot now and waits for the command-2 dialog, whose choice 0
                  // opens StartMenu in onCommand.
                  Game.slotIndex = this.selected;
                  this.showOptions((byte)2, 2, Resources.commonText.get(47, 48, 49));
                  break;
               default:
                  if(this.mode == 1) {
                     Game.slotIndex = this.selected;
                  } else {
                     Game.difficulty = this.selected;
                  }

                  // Mode 1 begins with argument 1; every other mode reaching here, including 11,
                  // passes 0.
                  Game.session.begin(this.mode == 1?1:0);
               }
            }

            return true;
         }

         this.handleLeftRightKey(action, keyCode);
         // In modes 1 and 4 a move onto an unavailable slot keeps stepping the same way. Moving
         // right (action 5 or key 6) from slot 0 onto unavailable slot 1 tries 2, and if 2 is also
         // unavailable lands on 0. Adding 2 modulo 3 does the same leftwards (action 2 or key 4).
         if((this.mode == 1 || this.mode == 4) && !Game.isSlotAvailable(this.selected)) {
            if(action != 5 && keyCode != 54) {
               if(action == 2 || keyCode == 52) {
                  this.selected = (byte)((this.selected + 2) % 3);
                  if(!Game.isSlotAvailable(this.selected)) {
                     this.selected = (byte)((this.selected + 2) % 3);
                  }
               }
            } else {
               this.selected = (byte)((this.selected + 1) % 3);
               if(!Game.isSlotAvailable(this.selected)) {
                  this.selected = (byte)((this.selected + 1) % 3);
               }
            }
         }

         return true;
      }
   }

   /**
    * Receives dialog results; command 2 is the dialog opened from handlePointer in modes 10 and 4.
    */
   public void onCommand(byte commandId, byte choice) {
      this.closeChild(choice);
      if(commandId == 2 && choice == 0) {
         if(this.mode == 4) {
            this.child = new StartMenu(this);
         } else {
            this.confirm();
         }
      }

   }

   /**
    * Game.slotIndex keeps the chosen slot, and resetting selected to 0 makes the mode-11 view
    * start on its first entry.
    */
   public void confirm() {
      Game.slotIndex = this.selected;
      this.mode = 11;
      this.selected = 0;
   }

   public void update(int x, int y) {
      Graphics graphics = GameCanvas.graphics;
      this.drawBackground(graphics);
      if(this.mode == 11) {
         this.paintResult(graphics);
      } else {
         this.paintNormal(graphics);
      }

   }

   /**
    * The heading is commonText entry 17 in mode 10, otherwise the entry numbered by mode itself.
    * The slot number shown is selected + 1, so slot 0 reads 1.
    */
   public void paintNormal(Graphics graphics) {
      int x = GameCanvas.centerX;
      int top = GameCanvas.centerY - 45;
      graphics.setColor(14134162);
      if(this.mode == 10) {
         FontRenderer.drawText(graphics, x - 49, top, Resources.commonText.get(17), 0);
      } else {
         FontRenderer.drawTextAligned(graphics, x, top + 5, Resources.commonText.get(this.mode), 0, 1);
      }

      int row = top + 35;
      // The last drawHeader argument is true in mode 10 or once Game.saveCount reaches 2.
      this.drawHeader(graphics, x, row, this.mode == 10 || Game.saveCount >= 2);
      int labelX = x - 16;
      graphics.setColor(14134162);
      FontRenderer.drawTextAligned(graphics, labelX, row + 3, Resources.commonText.get(18), 0, 4);
      NumberDraw.drawNumber(graphics, this.selected + 1, labelX + 32, row + 6, 4, 0);
      this.drawRating(graphics, x, top + 40 + 28, this.selected);
   }

   /**
    * Mode-11 view: textFile entry 1 + selected names the current choice, and textFile entry 0
    * labels the fixed price of 1 drawn below it.
    */
   public void paintResult(Graphics graphics) {
      int x = GameCanvas.centerX;
      int top = GameCanvas.centerY - 51;
      graphics.setColor(16777215);
      FontRenderer.drawTextAligned(graphics, x, top, Resources.commonText.get(16), 0, 1);
      int row = top + 26;
      this.drawHeader(graphics, x, row, true);
      graphics.setColor(16777215);
      FontRenderer.drawTextAligned(graphics, x, row + 2, Resources.textFile.get(1 + this.selected), 0, 1);
      graphics.setColor(14134162);
      FontRenderer.drawTextAligned(graphics, x, top + 89, Resources.textFile.get(0), 0, 1);
      this.drawPrice(graphics, 1, x, top + 104);
   }

   /**
    * Anchor 24 is TOP|RIGHT, so the coin ends at x and the amount starts 6 pixels to its right.
    */
   public void drawPrice(Graphics graphics, int amount, int x, int y) {
      graphics.drawImage(Resources.coinImage, x, y, 24);
      NumberDraw.drawNumber(graphics, amount, x + 6, y, 4, 0);
   }

   /**
    * Reads a slot record as byte 1 level, byte 2 price, byte 3 arrow value and byte 4 tier. A
    * missing record or a negative level draws the centred empty label (commonText 19) instead.
    */
   public void drawRating(Graphics graphics, int x, int y, byte slot) {
      byte[] data = Game.saveSlots[slot];
      byte level = data != null?data[1]:-1;
      if(level < 0) {
         this.drawLabel(graphics, x - GameScreen.textWidth(Resources.commonText.get(19)) / 2, y, 16777215);
      } else {
         byte tier = data[4];
         // Tiers above 1 share entry 2: tier 5 uses tierColors[2] and commonText 12.
         if(tier > 1) {
            tier = 2;
         }

         graphics.setColor(GameListener.tierColors[tier]);
         FontRenderer.drawTextAligned(graphics, x, y - 14, Resources.commonText.get(10 + tier), 0, 1);
         graphics.setColor(16777215);
         byte[] levelText = Resources.textFile.get(level + 1);
         int levelWidth = GameScreen.textWidth(levelText);
         int levelX = x - levelWidth / 2;
         FontRenderer.drawText(graphics, levelX, y, levelText, 0);
         // x is the level text end plus one coin width plus 3; because drawPrice right-anchors the
         // coin, the coin starts 3 pixels after the text.
         this.drawPrice(graphics, data[2], levelX + Resources.coinImage.getWidth() + levelWidth + 3, y + 2);
         graphics.setColor(14467940);
         byte[] label = Resources.commonText.get(31);
         int labelWidth = GameScreen.textWidth(label);
         int labelX = x - labelWidth / 2;
         FontRenderer.drawText(graphics, labelX, y + 14, label, 0);
         this.drawArrowButton(graphics, data[3], labelX + labelWidth + 3, y + 16);
      }

   }

   /**
    * Only in mode 11: blanks a 45x30 area just below the centre and draws sprite frame selected +
    * 1 there.
    */
   public void paintOverlay(int x, int y) {
      if(this.mode == 11) {
         int cx = GameCanvas.centerX;
         int cy = GameCanvas.centerY;
         Graphics graphics = GameCanvas.graphics;
         graphics.setColor(0);
         graphics.fillRect(cx - 30, cy, 45, 30);
         Resources.engine.sprites.draw(graphics, (byte)0, (byte)(this.selected + 1), cx, cy + 25);
      }

   }
}
