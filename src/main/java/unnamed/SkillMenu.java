/*
 * Lets the player view and use skills in two layouts switched from a header: leftSide, and the
 * other one. updateLayout sizes each layout from Game.difficulty and writes the static panelCols
 * and panelRows into itemCount and rows. Grid cells are mapped to roster skill indices by
 * currentIndex, using Player2.skillSplit and skillSplitOffset. Confirming a cell goes to tryUse,
 * which opens either an options dialog or an ItemIconView. The dialog answer returns through
 * onCommand, which spends a token, opens the view, or assigns a quick key, depending on which
 * options tryUse listed. paint drives a counter used to scroll long labels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Skill selection screen with two switchable column layouts
public final class SkillMenu extends Widget {
  /**
   * True while focus is on the header toggle rather than a grid cell; leaving the header resets
   * the selection to 0.
   */
  public boolean inHeader;

  /**
   * Number of cells in the first column: skillSplit[difficulty] in the left layout and 4 in the
   * other.
   */
  public byte splitIndex = 0;

  public boolean leftSide;
  public Player2 roster;
  /**
   * Static fields shared by all instances and rewritten by updateLayout; the constructor passes
   * them to super before updateLayout recomputes them.
   */
  public static byte panelCols = 9;
  public static byte panelRows = 5;
  /**
   * Frame counter advanced in paint, driving the back-and-forth scroll of wide labels.
   */
  public int scroll;

  public static byte panelPad = 2;
  public SkillMenu(Widget parent) {
    super(parent, panelCols, panelRows, panelPad);
    this.leftSide = true;
    this.inHeader = true;
    this.roster = Game.player;
    // The roster is recalculated before the layout and drawing read its counts.
    this.roster.recalculate();
    this.updateLayout();
    this.animated = true;
  }

  public boolean handlePointer(int action, int keyCode) {
    if (this.dispatchPointer(action, keyCode)) return true;

    if (keyCode == 8) {
      this.parent.closeChild(1);
      return true;
    }

    if (this.inHeader) {
      // In the header, either horizontal key flips the layout and recomputes its size; the first
      // vertical or confirm action enters the grid at cell 0.
      if (action == 2 || action == 5 || keyCode == 52 || keyCode == 54) { // toggle column
        this.leftSide = !this.leftSide;
        this.updateLayout();
      }
      else if (action == 1 || action == 8 || keyCode == 53) { // leave the header
        this.selected = 0;
        this.inHeader = false;
      }
      return true;
    }

    if (action == 8 || keyCode == 53) {
      // Count and cost are read for the mapped skill index, not the raw cell number.
      byte skill = this.currentIndex();
      byte qty = this.roster.getCount(skill);
      byte cost = this.roster.getCost(skill);

      return this.tryUse(skill, qty, cost);
    }

    if (this.handleHorizontalKey(action, keyCode)) return true;

    return this.handleVerticalKey(action, keyCode);
  }

  public boolean tryUse(byte skill, byte qty, byte cost) {
    // A negative skill or count does nothing; drawRow shows a negative count as locked.
    if (skill < 0 || qty < 0) {
      return true;
    }

    if (leftSide) {
      // On the left column nothing happens unless text 32 applies and skill is at most
      // roster.highestTier.
      if (skill < this.splitIndex) {
        if (MainMenu2.hasTokens && qty < cost && skill <= this.roster.highestTier)
          this.showOptions((byte) 3, new byte[][]{MainMenu2.menuText.get(32)});
      }
      else {
        // In the second column, a token that could raise the skill offers texts 32 and 33;
        // otherwise the view opens directly.
        if (MainMenu2.hasTokens && qty < cost) {
          this.showOptions((byte) 3, MainMenu2.menuText.get(32, 33));
        }
        else {
          this.child = new ItemIconView(this, skill, false);
        }
      }
    }
    else {
      if (qty < 1) {
        if (MainMenu2.hasTokens)
          this.showOptions((byte) 3, MainMenu2.menuText.get(32, 33));
        else
          this.child = new ItemIconView(this, skill, false);
      }
      else {
        // When a token applies, text 32 comes before the options 33 to 37, shifting each later
        // option by one, which onCommand offsets for.
        if (MainMenu2.hasTokens && qty < cost)
          this.showOptions((byte) 3, MainMenu2.menuText.get(32, 33, 34, 35, 36, 37));
        else
          this.showOptions((byte) 3, MainMenu2.menuText.get(33, 34, 35, 36, 37));
      }
    }

    return true;
  }

  public void consumeOne(byte skill) {
    // One token is spent, and hasTokens is refreshed so later checks see the new count before the
    // skill is used.
    roster.tokens--;
    MainMenu2.instance.updateHasTokens();
    roster.useItem(skill);
  }

  public void onCommand(byte cmd, byte param) {
    // The dialog is closed first, so any child opened below replaces it.
    this.closeChild(param);
    byte index = currentIndex();
    // Recomputed for the current cell; it must match the condition tryUse checked so the option
    // offsets line up.
    boolean belowCost = roster.getCount(index) < roster.getCost(index);

    // In the left layout, option 0 spends a token and any other option opens the view.
    if (this.leftSide && cmd == 3) {
      if (param == 0) {
        consumeOne(index);
      }
      else {
        this.child = new ItemIconView(this, index, false);
      }
    }
    else if (cmd == 3 && param == 0) {
      // In the right layout, option 0 is text 32 when a token applied, which spends it; otherwise
      // option 0 is text 33, which opens the view.
      if (MainMenu2.hasTokens && belowCost) {
        consumeOne(index);
      }
      else {
        this.child = new ItemIconView(this, index, false);
      }
    }
    else if (cmd == 3 && param == 1 && MainMenu2.hasTokens && belowCost) {
      this.child = new ItemIconView(this, index, false);
    }
    else if (param > 0) {
      // The remaining options map to quick-key slots: with text 32 first, parameter 2 gives slot
      // 0; without it, parameter 1 gives slot 0. Either way, texts 34 to 37 become slots 0 to 3.
      Game.actionMenu.assignQuickKey(param - (MainMenu2.hasTokens && belowCost ? 2 : 1), selected + 1, false);
    }
  }

  public boolean handleHorizontalKey(int action, int keyCode) {
    if (keyCode == 52 || action == 2 || keyCode == 54 || action == 5) {
      // Jumps to the same row in the other column: with split 4, cell 5 goes to 1 and cell 1 goes
      // to 5. A target past the last item, or a row the first column lacks, restores the original
      // cell.
      if (this.selected >= this.splitIndex) {
        this.selected -= this.splitIndex;
        if (this.selected >= this.splitIndex) {
          this.selected += this.splitIndex;
        }
      }
      else {
        this.selected += this.splitIndex;
        if (this.selected >= this.itemCount) {
          this.selected -= this.splitIndex;
        } 
      }
    }

    // Returns false even after moving, so handlePointer also passes the key to handleVerticalKey,
    // which ignores horizontal keys.
    return false;
  }

  public boolean handleVerticalKey(int action, int keyCode) {
    if (keyCode == 50 || action == 1) {
      this.moveInColumn((byte) 1);
      return true;
    }
    else if (keyCode == 56 || action == 6) {
      this.moveInColumn((byte) 2);
      return true;
    }

    return false;
  }

  public void moveInColumn(byte direction) {
    // limit is the first column's length: splitIndex on the left and 4 on the right.
    byte limit = this.splitIndex;
    if (!this.leftSide) limit = 4;

    if (direction == 2) {
      this.selected++;
      // Moving down past the end of either column returns focus to the header, leaving selected as
      // it is.
      if (this.selected >= this.itemCount || this.selected == limit) {
        this.inHeader = true;
      }
    }
    else {
      this.selected--;
      if (this.selected < 0) {
        // Moving up from the top of the first column wraps to its bottom cell. Moving up from the
        // top of the second column lands on limit - 1 and jumps to the last item; for example,
        // with limit 4 and 6 items, cell 4 goes to 5.
        this.selected = (byte) (limit - 1);
      }
      else if (this.selected == limit - 1) {
        this.selected = (byte) (this.itemCount - 1);
      }
    }
  }

  public void update(int layoutX, int layoutY) {

    Graphics g = GameCanvas.graphics;
    drawFrame(g, layoutX, layoutY, true, true);

    int x = layoutX - 15;
    int y = layoutY + 12;
    // The four-row layout is shifted 10 pixels down, and paintOverlay applies the same shift.
    if (panelRows == 4) y += 10;

    if (this.leftSide) {
      drawRows(g, x, y, this.splitIndex, 73);
      drawRows(g, x + 73 + 4, y, panelCols - this.splitIndex, 73);

      g.setColor(0xffffff);
      FontRenderer.drawText(g, x + 3, y + 2, MainMenu2.menuText.get(25), 0);
      g.drawImage(Resources.starImages[1], x + 67, y + 14, 20);

      // Row 0 holds header text 25 and a single star, so these rows start at 1; each row shows
      // number i + 1, the count of skill i, and i + 1 stars in total.
      for (byte i = 1; i < this.splitIndex; i++) {
        drawRow(g, x, y + i * 19, i + 1, Game.player.getCount(i), (byte) (i + 1), true);
      }

      int right = panelCols - this.splitIndex;
      // The second column reads skills from index 10 or 11 depending on difficulty, with label
      // numbers starting at 6 or 7.
      int first = Game.difficulty == 1 ? 10 : 11;

      for (int i = 0; i < right; i++) {
        drawRow(g, x + 77, y + i * 19, i + (Game.difficulty == 2 ? 6 : 7), Game.player.getCount((byte) (first + i)), Game.player.getCost(first + i), false);
      }
    }
    else {
      // The second column has 3 rows on difficulty 0 and 2 otherwise; with the first column's 4
      // rows, this matches updateLayout's 7 or 6 cells.
      int right = Game.difficulty == 0 ? 3 : 2;

      drawRows(g, x, y, 4, 14);
      drawRows(g, x + 73 + 4, y, right, 14);

      drawRows(g, x + 14 + 1, y, 4, 58);
      drawRows(g, x + 73 + 4 + 14 + 1, y, right, 58);

      // This layout's skills start at skillSplit[difficulty], the same offset currentIndex adds
      // for it.
      int first = Player2.skillSplit[Game.difficulty];

      for (int i = 0; i < 4; i++) {
        drawRow(g, x, y + i * 19, i, Game.player.getCount((byte) (first + i)), Game.player.getCost(first + i), false);
      }

      first += 4;
      for (int i = 0; i < right; i++) {
        drawRow(g, x + 77, y + i * 19, 4 + i, Game.player.getCount((byte) (first + i)), Game.player.getCost(first + i), false);
      }
    }

    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    drawPointedFrame(g, layoutX + 8, layoutY + 112, 62, inHeader ? 0xffffff : 8355711, false);

    FontRenderer.drawTextAligned(g, layoutX + 40, layoutY + 108, MainMenu2.menuText.get(23 + (leftSide ? 0 : 1)), 0, 1);
    // The token count tab is shown only while tokens are available.
    if (MainMenu2.instance.getHasTokens())
      drawTab(g, layoutX + 82, layoutY + 108, roster.tokens, true);
  }

  private void drawRow(Graphics g, int x, int y, int index, byte quantity, byte level, boolean blue) {
    // A negative count draws only the lock icon; the label and stars are skipped.
    if (quantity < 0) {
      g.drawImage(Resources.sprites.lockIcon, x + 37 + (leftSide ? 0 : 7), y + 2, 17);
      return;
    }

    // Rows with a count above 0 are white, and unlearned ones are grey.
    g.setColor(quantity > 0 ? 0xffffff : 8355711);

    if (blue) {
      g.setClip(x, y, 73, 14);
      FontRenderer.drawText(g, x + 3, y + 2, MainMenu2.menuText.get(26), 0);
      FontRenderer.drawText(g, x + 37, y + 2, ("" + index).getBytes(), 0);
      FontRenderer.drawText(g, x + 49, y + 2, MainMenu2.menuText.get(27), 0);
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    else {
      g.setClip(x + (leftSide ? 0 : 15), y, leftSide ? 73 : 58, 14);
      int x2 = x + 3 + (leftSide ? 0 : 15);

      // skillText holds two entries per skill; the even entry is the label.
      byte[] label = MainMenu2.instance.skillText.get(index * 2);
      int width = FontRenderer.measureWidth(label);
      int maxWidth = leftSide ? 70 : 55;

      // labels wider than the slot scroll back and forth, pausing at both ends
      int offset2 = 0;
      if (width > maxWidth) {
        // maxWidth becomes the overflow distance. For a 100-pixel label on the left side, the
        // distance is 33 and the cycle is 146 frames: offset 0 for 40 frames, rising to 32 by t =
        // 72, holding 33 through t = 112, then falling back to 1.
        maxWidth = width - (leftSide ? 67 : 52);
        int t = this.scroll % (maxWidth * 2 + 80);
        if (t < 40) {
          offset2 = 0;
        }
        else if (t < maxWidth + 40) {
          offset2 = t - 40;
        }
        else if (t < maxWidth + 80) {
          offset2 = maxWidth;
        }
        else {
          offset2 = maxWidth - (t - (maxWidth + 80));
        }
      }

      FontRenderer.drawTextAligned(g, x2 - offset2, y + 2, label, 0, 4);
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // Filled stars for the count and hollow stars up to level, placed right to left 6 pixels
    // apart; level is the skill's cost in most calls.
    for (int x2 = 0; x2 < quantity; x2++) {
      g.drawImage(Resources.starImages[1], x + 67 - x2 * 6, y + 14, 20);
    }

    for (int x2 = quantity; x2 < level; x2++) { 
      g.drawImage(Resources.starImages[0], x + 67 - x2 * 6, y + 14, 20);
    }

    // The left layout has no skill icon or selector number.
    if (this.leftSide)
      return;

    // draw icon
    GameScreen.instance.drawSkillIcon((byte) index, x + 1, y + 1);

    drawSelector(g, x + 5, y + 9, index + 1, false);
  }

  public void paintOverlay(int layoutX, int layoutY) {
    if (this.inHeader) {
      drawPointedFrame(GameCanvas.graphics, layoutX + 8, layoutY + 112, 62, this.blinkFrame == 0 ? 8355711 : 0xffffff, false);
      return;
    }

    int skill = this.selected;

    byte col = 0;
    if (this.leftSide) {
      // The cell is split into a column and a row within it, the same way update places the two
      // columns.
      if (this.selected >= this.splitIndex) {
        col = 1;
        skill -= this.splitIndex;
      }
    }
    else {
      if (this.selected >= 4) {
        col = 1;
        skill = this.selected - 4;
      }
    }

    // The column offset of 77, and the extra 15 pixels for the icon in the right layout, match
    // update's positions.
    int x = layoutX - 15 + col * 77 + (this.leftSide ? 0 : 15);
    int y = layoutY + 12 + skill * 19;
    if (panelRows == 4) y += 10;

    drawFocusRect(x, y, 72 + (leftSide ? 0 : -15), 13);
  }

  private void updateLayout() {
    if (this.leftSide) {
      // Left layout sizes: difficulty 0 gives 8 cells in 4 rows, 1 gives 8 in 5, and 2 gives 9 in
      // 5.
      panelCols = 8;
      panelRows = 5;
      if (Game.difficulty == 0) {
        panelRows = 4;
      }
      else if (Game.difficulty == 2) {
        panelCols = 9;
      }

      this.splitIndex = Player2.skillSplit[Game.difficulty];
    }
    else {
      panelCols = (byte) (Game.difficulty == 0 ? 7 : 6);
      panelRows = 4;

      this.splitIndex = 4;
    }

    // Widget's itemCount and rows take the new size, bounding the cell selection.
    this.itemCount = panelCols;
    this.rows = panelRows;
  }

  public byte currentIndex() {
    byte skill = this.selected;
    if (this.leftSide) {
      // In the left layout, only cells past the first column are shifted by skillSplitOffset; in
      // the other layout, every cell is shifted by skillSplit.
      if (this.selected >= Player2.skillSplit[Game.difficulty]) {
        skill += Player2.skillSplitOffset[Game.difficulty];
      }
    }
    else {
      skill += Player2.skillSplit[Game.difficulty];
    }

    return skill;
  }

  // advances the label scrolling while no child screen is open
  public void paint(int layoutX, int layoutY) {
    // The scroll counter only advances, and the repaint is only forced, while no child screen is
    // open.
    if (this.child == null) {
      this.scroll++;
      this.dirty = true;
    }
    super.paint(layoutX, layoutY);
  }
}
