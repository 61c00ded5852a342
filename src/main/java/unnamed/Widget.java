/*
 * Base class for stacked menu widgets: each keeps a selection cursor over itemCount entries and
 * may hold a child widget that takes over painting and input until closeChild clears it. paint
 * calls update when the widget is marked dirty or on its first childless draw, otherwise hands
 * painting to the child, and steps a three-frame blink counter used by drawFocusRect. Marking
 * dirty spreads up the parent chain or down the child chain so that every affected level redraws
 * on its next paint. Cursor helpers wrap the selection through a list or a columns-by-rows grid.
 * Static and instance drawing helpers render frames, dialogs, item details, badges and icons
 * through Graphics, FontRenderer, NumberDraw and Resources.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget implements GameListener {

    /**
     * Links of the widget stack; when child is set, paint and dispatchPointer go to it first.
     */
    public Widget parent;
    public Widget child;
    /**
     * Cursor state: selected is a zero-based index below itemCount, and columns and rows shape it
     * as a grid for moveGridCursor.
     */
    public byte selected, itemCount, columns, rows;
    /**
     * Text colour per gear rarity, indexed by gear.rarity, so rarity must stay within 0..3.
     */
    private static final int[] rarityColors = {0xFFFFFF, 0xFFFF00, 0x00FF00, 0xFF00FF};
    /**
     * Indexed by blinkFrame, which paint keeps within 0..2, and entry 0 is also the dialog border
     * colour.
     */
    public static final int[] borderColors = {0xE6D7C0, 0xB7AA97, 0xBFDFFF};
    public byte blinkFrame;
    /**
     * dirty makes the next paint call update; firstDraw forces one update on the first paint with
     * no child; animated turns on paintOverlay and the blink counter.
     */
    public boolean animated, firstDraw, dirty;

    /**
     * Single-row, single-column list with the cursor on entry 0.
     */
    public Widget(Widget parent, byte itemCount) {
        this(parent, itemCount, (byte) 1, (byte) 1);
    }

    public Widget(Widget parent, byte itemCount, byte rows, byte columns) {
        this.parent = parent;
        child = null;
        firstDraw = true;
        dirty = true;
        animated = false;
        this.itemCount = itemCount;
        this.rows = rows;
        this.columns = columns;
        selected = 0;
    }

    public final void showOptions(byte menuId, byte[][] entries) {
        // Opens an option menu as the child, sized by the number of entry rows, so this widget
        // stops painting itself until it is closed.
        child = new OptionMenu(this, menuId, (byte) entries.length, entries);
    }

    public final void showOptions(byte menuId, int count, byte[][] entries) {
        // Lets the caller give a count smaller than entries.length so only the first count rows
        // are offered; the count is cut to a byte.
        child = new OptionMenu(this, menuId, (byte) count, entries);
    }

    public void onCommand(byte command, byte result) {
        // Default reaction to a command is to close the child and redraw, whatever the command
        // was.
        closeChild(result);
    }

    /**
     * Returns true only when a child consumed the event; otherwise this widget is marked dirty and
     * false tells the caller to handle the input itself.
     */
    public final boolean dispatchPointer(int action, int keyCode) {
        if (child != null && child.handlePointer(action, keyCode)) {
            return true;
        }
        dirty = true;
        return false;
    }

    public void paint(int x, int y) {
        // Tracks whether update already ran this frame so a first draw does not run it a second
        // time.
        boolean updated = false;
        if (dirty) {
            dirty = false;
            update(x, y);
            updated = true;
        }

        if (child == null) {
            // A widget created with dirty already set is updated by the block above, so this
            // second call happens only if dirty was cleared before the first paint.
            if (firstDraw) {
                if (!updated) {
                    update(x, y);
                }

                firstDraw = false;
            }

            if (animated) {
                paintOverlay(x, y);
            }
        } else {
            // While a child is open only the child paints, so this widget's overlay is skipped.
            child.paint(x, y);
        }

        // cycles the focus rectangle through the border colours
        if (animated) {
            // Counts 0, 1, 2, 0, ... so that borderColors[blinkFrame] stays within the three-entry
            // table.
            ++blinkFrame;
            if (blinkFrame > 2) {
                blinkFrame = 0;
            }
        }

    }

    public abstract void update(int x, int y);

    public abstract boolean handlePointer(int action, int keyCode);

    public boolean handleUpDownKey(int action, int keyCode) {
        // Keypad 2 (key code 50) or the MIDP UP game action (1) steps back; keypad 8 (56) or DOWN
        // (6) steps forward; anything else is left to the caller via false.
        if (keyCode != 50 && action != 1) {
            if (keyCode != 56 && action != 6) {
                return false;
            } else {
                moveCursor((byte) 4);
                return true;
            }
        } else {
            moveCursor((byte) 3);
            return true;
        }
    }

    public boolean handleLeftRightKey(int action, int keyCode) {
        // Keypad 4 or the LEFT game action steps back, keypad 6 or RIGHT steps forward, the same
        // as the vertical keys in a plain list.
        if (keyCode != 52 && action != 2) {
            if (keyCode != 54 && action != 5) {
                return false;
            } else {
                moveCursor((byte) 4);
                return true;
            }
        } else {
            moveCursor((byte) 3);
            return true;
        }
    }

    public void moveCursor(byte direction) {
        // Direction 4 advances and any other value steps back, wrapping at both ends: with
        // itemCount 5, 4 advances to 0 and 0 steps back to 4.
        if (direction == 4) {
            ++selected;
            if (selected >= itemCount) {
                selected = 0;
            }
        } else {
            --selected;
            if (selected < 0) {
                selected = (byte) (itemCount - 1);
            }
        }

    }

    public boolean handleGridVerticalKey(int action, int keyCode) {
        // Same key mapping as handleUpDownKey but moves a whole row in the grid.
        if (keyCode != 50 && action != 1) {
            if (keyCode != 56 && action != 6) {
                return false;
            } else {
                moveGridCursor((byte) 4);
                return true;
            }
        } else {
            moveGridCursor((byte) 3);
            return true;
        }
    }

    public void moveGridCursor(byte direction) {
        // Moving down adds one row; past the last item it wraps to the same column in the top row,
        // or to 0 if that is negative. With 3 columns, 4 rows and 10 items, 6 goes to 9, while 8
        // gives 11, then 11 - 12 = -1, so 0.
        if (direction == 4) {
            selected += columns;
            if (selected >= itemCount) {
                selected -= columns * rows;
                if (selected < 0) {
                    selected = 0;
                }
            }
        } else {
            // Moving up past the top wraps to the bottom row, clamped to the last item. With 3
            // columns, 4 rows and 10 items, 1 gives -2, then 12 - 2 = 10, clamped to 9; 0 gives
            // -3, then 9.
            selected -= columns;
            if (selected < 0) {
                selected = (byte) (columns * rows + selected);
                if (selected >= itemCount) {
                    selected = (byte) (itemCount - 1);
                }
            }
        }

    }

    public void closeChild(int result) {
        // Dropping the child makes paint draw this widget again; the redraw request goes out only
        // when a GameScreen exists.
        child = null;
        if (GameScreen.instance != null) {
            GameScreen.instance.requestRedraw();
        }

        // Marks this widget and every ancestor dirty so each level runs update on its next paint.
        invalidateParents();
    }

    /**
     * Recursion up the parent links, ending at the root whose parent is null.
     */
    public void invalidateParents() {
        dirty = true;
        if (parent != null) {
            parent.invalidateParents();
        }

    }

    /**
     * Recursion down the child links, ending at the innermost open child.
     */
    public void invalidateChildren() {
        dirty = true;
        if (child != null) {
            child.invalidateChildren();
        }

    }

    public static final void drawFrame(Graphics g, int x, int y, boolean footer, boolean title) {
        // The frame is 190 by 117 pixels starting 35 pixels left of x, and the clip stays set to
        // it on return.
        x -= 35;
        byte height = 117;
        int width = 190;
        g.setClip(x, y, width, height);
        g.setColor(6970180);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        // The black title bar is 11 pixels tall with a title and 13 without one.
        g.fillRect(x, y, width, 11 + (title ? 0 : 2));
        if (footer) {
            // Optional 9-pixel black strip along the bottom edge.
            g.fillRect(x, y + height - 9, width, 9);
        }

        // The side decorations need the icon sheet and fit only on screens wider than the
        // 190-pixel frame.
        if (Resources.iconSheet != null && GameCanvas.screenWidth > 190) {
            drawWideFrame(g, x, y);
        }

        if (title) {
            g.setColor(0xFFFFFF);
            // Title text is chosen from MainMenu2's last option, offset by 5 in menuText, and
            // centred on the screen.
            FontRenderer.drawTextAligned(g, GameCanvas.centerX, y + 1, MainMenu2.menuText.get(MainMenu2.lastOption + 5), 1, 1);
        }

    }

    private static final void drawWideFrame(Graphics g, int x, int y) {
        byte height = 117;
        int width = 190;
        // Corner icons use cell 2 of the icon sheet, placed just outside each corner of the frame.
        drawIcon(g, (byte) 2, x - 9, y - 3);
        drawIcon(g, (byte) 2, x - 9, y + height - 2);
        drawIcon(g, (byte) 2, x + width + 2, y - 3);
        drawIcon(g, (byte) 2, x + width + 2, y + height - 2);
        // Widens the clip to the whole screen because the side columns lie outside the frame; the
        // last line restores the frame clip that drawFrame left.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        // Each side is a 10-pixel black column with an 8-pixel coloured band inside it and two
        // thinner stripes on top, drawn from back to front.
        g.fillRect(x - 10, y, 10, height + 1);
        g.fillRect(x + width, y, 10, height + 1);
        g.drawLine(x, y + height, x + width, y + height);
        g.setColor(4009755);
        g.fillRect(x - 9, y, 8, height);
        g.fillRect(x + width + 1, y, 8, height);
        g.setColor(10193521);
        g.fillRect(x - 8, y + 1, 3, height - 1);
        g.fillRect(x + width + 3, y + 1, 3, height - 1);
        g.setColor(6970180);
        g.fillRect(x - 5, y + 1, 2, height - 1);
        g.fillRect(x + width + 6, y + 1, 2, height - 1);
        g.setClip(x, y, width, height);
    }

    /**
     * Same side decorations as drawWideFrame, laid out for a frame 120 pixels wide instead of 190.
     */
    private static final void drawSideBorders(Graphics g, int x, int y) {
        byte height = 117;
        byte width = 120;
        drawIcon(g, (byte) 2, x - 9, y - 3);
        drawIcon(g, (byte) 2, x - 9, y + height - 2);
        drawIcon(g, (byte) 2, x + width + 2, y - 3);
        drawIcon(g, (byte) 2, x + width + 2, y + height - 2);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(x - 10, y, 10, height + 1);
        g.fillRect(x + width, y, 10, height + 1);
        g.drawLine(x, y + height, x + width, y + height);
        g.setColor(4009755);
        g.fillRect(x - 9, y, 8, height);
        g.fillRect(x + width + 1, y, 8, height);
        g.setColor(10193521);
        g.fillRect(x - 8, y + 1, 3, height - 1);
        g.fillRect(x + width + 3, y + 1, 3, height - 1);
        g.setColor(6970180);
        g.fillRect(x - 5, y + 1, 2, height - 1);
        g.fillRect(x + width + 6, y + 1, 2, height - 1);
        g.setClip(x, y, width, height);
    }

    public static final void drawPanel(Graphics g, int x, int y) {
        drawFrame(g, x, y, false, true);
        // Panel contents start 15 pixels below the frame top, under the title bar.
        y += 15;
        g.setColor(0);
        g.fillRect(x + 3, y, 14, 14);
        g.fillRect(x - 10, y, 156, 87);
        g.fillRect(x - 36, y + 91, 194, 11);
        g.setColor(0xFFFFFF);
        // Footer text 21 from commonText is drawn on the black bar 91 pixels below that start.
        FontRenderer.drawText(g, x + 54, y + 92, Resources.commonText.get(21), 1);
    }

    public void paintOverlay(int x, int y) {
    }

    /**
     * The rectangle colour changes with blinkFrame, so an animated widget's focus box cycles each
     * paint.
     */
    public void drawFocusRect(int x, int y, int width, int height) {
        Graphics g = GameCanvas.graphics;
        g.setColor(borderColors[blinkFrame]);
        g.drawRect(x, y, width, height);
    }

    public final void drawLabel(Graphics g, int x, int y, int color) {
        g.setColor(color);
        FontRenderer.drawText(g, x, y, Resources.commonText.get(19), 1);
    }

    // draws an item's name and, depending on its type, its stats, bonuses and durability
    public final void drawItem(Graphics g, int x, int y, Item2 item, boolean detailed, boolean showCount, boolean quarterCount) {
        // Clips to a 150 by 117 area so long names and stat rows are cut off at its edge.
        g.setClip(x, y, 150, 117);
        int startX = x;
        int rowY = y;
        boolean durabilityDrawn = false;
        if (item == null) {
            // An empty slot shows label text 19 in grey.
            drawLabel(g, x, y, 0x7F7F7F);
        } else {
            boolean isGear = false;
            boolean isItem = false;
            boolean isArmor = false;
            Gear gear = null;
            Item equip = null;
            byte lineHeight;
            if (detailed) {
                // Detailed view spaces rows 12 pixels apart, the short view 11.
                lineHeight = 12;
            } else {
                lineHeight = 11;
            }

            byte columnWidth = 45;
            if (showCount) {
                g.setColor(15128512);
                FontRenderer.drawText(g, x, y + lineHeight, Resources.labels.get(58), 1);
                int count = item.count;
                if (quarterCount) {
                    // Quarter counts divide by four with a shift, rounding down: 13 shows as 3.
                    count >>= 2;
                }

                FontRenderer.drawText(g, x + 32, y + lineHeight, ("" + count).getBytes(), 1);
            }

            // Gear, Item and ArmorItem are tested from the widest type to the narrowest, so the
            // flags are set in order and equip is filled only for Item instances.
            if (item instanceof Gear) {
                isGear = true;
                gear = (Gear) item;
                if (item instanceof Item) {
                    isItem = true;
                    equip = (Item) item;
                    if (item instanceof ArmorItem) {
                        isArmor = true;
                    }
                }

                // Gear names take their rarity colour; everything else is white.
                g.setColor(rarityColors[gear.rarity]);
            } else {
                g.setColor(0xFFFFFF);
            }

            // The stat shown is the maximum attack for armor items, the grade for other Item
            // instances, and 0 otherwise; only armor items also get a minimum.
            int statValue = isArmor ? ((ArmorItem) equip).maxAttack() : (isItem ? equip.grade() : 0);
            short minValue = isArmor ? ((ArmorItem) equip).minAttack() : 0;
            FontRenderer.drawText(g, x, y, item.name, 1);
            if (detailed) {
                if (isGear) {
                    rowY += lineHeight;
                    // Rarity label (labels 35..38) is right-aligned at the row's right edge.
                    FontRenderer.drawTextAligned(g, x + 138 + 13, rowY, Resources.labels.get(35 + gear.rarity), 1, 8);
                    // Elements 1 to 5 add a red label from labels 59..63; 0 or any other value
                    // shows none.
                    if (gear.element >= 1 && gear.element <= 5) {
                        g.setColor(0xFF0000);
                        FontRenderer.drawTextAligned(g, startX + 102 + 13, rowY, Resources.labels.get(58 + gear.element), 1, 8);
                    }

                    rowY += lineHeight;
                    g.setColor(0xFFFFFF);
                    FontRenderer.drawText(g, x, rowY, Resources.labels.get(39), 0);
                    FontRenderer.drawText(g, x + 25, rowY, ("" + gear.power).getBytes(), 0);
                    if (isItem) {
                        if (item instanceof Item) {
                            // Rank text is capped at entry 17, so ranks above 17 share the last
                            // text (textFile entry 21).
                            FontRenderer.drawTextAligned(g, startX + 138 + 13, rowY, Resources.textFile.get(4 + (equip.rank > 17 ? 17 : equip.rank)), 1, 8);
                        }

                        rowY += lineHeight;
                        g.setColor(8355711);
                        FontRenderer.drawText(g, x, rowY, Resources.labels.get(isArmor ? 42 : 43), 1);
                        // Armor shows a range such as 5-9; other items show the grade alone,
                        // followed by their kind label.
                        FontRenderer.drawText(g, x + 30, rowY, ("" + (isArmor ? minValue + "-" : "") + statValue).getBytes(), 1);
                        if (!isArmor) {
                            FontRenderer.drawText(g, x + 81, rowY, Resources.labels.get(56 + equip.kind), 1);
                        }

                        rowY += lineHeight;
                        // Durability is on its own row after the stat row.
                        durabilityDrawn |= drawDurability(g, x, rowY, equip);
                    } else if (item instanceof Attributes) {
                        // Non-Item gear with Attributes shows up to two stats per row; the second
                        // moves one 45-pixel column right only if the first was drawn.
                        Attributes attributes = (Attributes) gear;
                        rowY += lineHeight;
                        g.setColor(0xFFFFFF);
                        short statCount = 0;
                        if (attributes.attack > 0) {
                            drawStat(g, "Attack", attributes.attack, x, rowY, false);
                            ++statCount;
                        }

                        if (attributes.defense > 0) {
                            drawStat(g, "Defense", attributes.defense, x + columnWidth * statCount, rowY, false);
                        }

                        rowY += lineHeight;
                        statCount = 0;
                        if (attributes.hp > 0) {
                            g.setColor(0xFF0000);
                            drawStat(g, "HP", attributes.hp, x, rowY, true);
                            ++statCount;
                        }

                        if (attributes.sp > 0) {
                            g.setColor(7258047);
                            drawStat(g, "SP", attributes.sp, x + columnWidth * statCount, rowY, true);
                        }
                    }

                    // Each positive bonus among the five slots is packed left into 45-pixel
                    // columns, so gaps from zero bonuses are closed up.
                    rowY += lineHeight;
                    g.setColor(8701316);
                    short bonusCount = 0;

                    for (byte bonus = 0; bonus < 5; ++bonus) {
                        if (gear.bonuses[bonus] > 0) {
                            FontRenderer.drawText(g, x + bonusCount * columnWidth, rowY, Resources.labels.get(45 + bonus), 1);
                            FontRenderer.drawText(g, x + 18 + bonusCount * columnWidth, rowY, ("+" + gear.bonuses[bonus]).getBytes(), 1);
                            ++bonusCount;
                        }
                    }

                    rowY += lineHeight;
                    if (isArmor) {
                        // Armor items end with the modifier label and, 65 pixels to the right, the
                        // socket label, both red where they apply.
                        drawModifier(g, x, rowY, equip.modifier, true);
                        drawSockets(g, startX + 65, rowY, ((ArmorItem) equip).sockets, true);
                    }
                } else if (item.description != null) {
                    // Items that are not gear show their description wrapped to 140 pixels,
                    // starting two rows below the name.
                    g.setClip(x, y, 150, 117);
                    g.setColor(8355711);
                    FontRenderer.drawGlyphs(g, x, y + 26, 140, 1, item.description, 0, 0, item.description.length);
                }
            } else if (isItem) {
                g.setColor(0xFFFFFF);
                // The short view puts the stat right-aligned at x + 140 on the second row, with an
                // ATK prefix for armor items and DEF for the rest.
                FontRenderer.drawTextAligned(g, startX + 140, rowY + lineHeight, ("" + (isArmor ? "ATK" : "DEF") + statValue).getBytes(), 1, 8);
                rowY += lineHeight;
                byte durabilityColumns = 0;
                g.setColor(8355711);
                if (drawDurability(g, x, rowY, equip)) {
                    ++durabilityColumns;
                }

                if (isArmor) {
                    // When a durability line was drawn, the modifier and socket labels start 190
                    // pixels further right.
                    drawModifier(g, x + 190 * durabilityColumns, rowY, equip.modifier, false);
                    drawSockets(g, startX + 190 * durabilityColumns + 29, rowY, ((ArmorItem) equip).sockets, false);
                }
            }

        }
    }

    /**
     * Items with maxDurability below 1 have no durability line. Returns whether the line was drawn.
     */
    public boolean drawDurability(Graphics g, int x, int y, Item equip) {
        if (equip.maxDurability < 1) {
            return false;
        } else {
            // Value follows 74 pixels to the right as current/maximum, for example 37/50.
            FontRenderer.drawText(g, x, y, Resources.labels.get(44), 1);
            FontRenderer.drawText(g, x + 74, y, ("" + equip.durability + "/" + equip.maxDurability).getBytes(), 1);
            return true;
        }
    }

    public void drawStat(Graphics g, String label, int value, int x, int y, boolean raised) {
        // Raised stats are drawn 2 pixels higher; the value follows 42 pixels right with a plus
        // sign.
        FontRenderer.drawString(g, label, x, y - (raised ? 2 : 0), 4);
        FontRenderer.drawString(g, "+" + value, x + 42, y - (raised ? 2 : 0), 4);
    }

    public void drawModifier(Graphics g, int x, int y, int modifier, boolean highlight) {
        // Negative modifiers draw nothing; modifier m uses label 50 + m, red only when highlighted
        // and m is not 0, else grey.
        if (modifier >= 0) {
            g.setColor(!(highlight && (modifier != 0)) ? 8355711 : 0xFF0000);
            FontRenderer.drawText(g, x, y, Resources.labels.get(50 + modifier), 1);
        }
    }

    public void drawSockets(Graphics g, int x, int y, int sockets, boolean highlight) {
        // Counts below 1 draw nothing. Count n uses text n - 1.
        if (sockets >= 1) {
            // Highlighted socket text is red, otherwise grey.
            g.setColor(!highlight ? 8355711 : 0xFF0000);
            FontRenderer.drawText(g, x, y, Resources.socketLabels.get(sockets - 1), 1);
        }
    }

    public void drawRows(Graphics g, int x, int y, int count, int width) {
        g.setColor(0);

        for (int row = 0; row < count; ++row) {
            // Black bars 14 pixels tall every 19 pixels, leaving 5-pixel gaps between rows.
            g.fillRect(x, y + row * 19, width, 14);
        }

    }

    // draws a centred dialog box and returns its top edge
    public static int drawDialog(Graphics g, int height, int background) {
        int width = 200;
        // Subtraction binds tighter than the shift, so this is half the spare height: a 320-pixel
        // screen and a 100-pixel box give top 110.
        int top = GameCanvas.screenHeight - height >> 1;
        int left = GameCanvas.screenWidth - width >> 1;
        g.setColor(0);
        g.fillRect(left, top, width, height);
        // The colour value 6970180 is the same one drawFrame fills with; it gives a filled body
        // inset 2 pixels from the top, and any other value gives a white outline.
        if (background == 6970180) {
            g.setColor(6970180);
            g.fillRect(left, top + 2, width, height - 3);
        } else {
            g.setColor(0xFFFFFF);
            g.drawRect(left, top, width, height);
        }

        // The light border is drawn last so it covers both kinds of edge.
        g.setColor(borderColors[0]);
        g.drawRect(left, top, width, height);
        return top;
    }

    public void drawSelector(Graphics g, int x, int y, int row, boolean shifted) {
        // A shifted row is looked up 10 higher. Only the first four quickKeys are checked, and if
        // none match nothing is drawn.
        row += shifted ? 10 : 0;

        for (byte index = 0; index < 4; ++index) {
            if (row == Game.quickKeys[index]) {
                // Index 0, 1, 2, 3 maps to drawn numbers 1, 3, 7, 9, because each of the last two
                // indices adds 2 more.
                NumberDraw.drawNumber(g, index * 2 + 1 + (index / 2) * 2, x, y, 4, 0);
                return;
            }
        }

    }

    public void drawCaption(Graphics g, byte[] text, int x, int y, int color) {
        g.setColor(0);
        // Black 46 by 16 box with the text centred on it, 3 pixels from the top.
        g.fillRect(x, y, 46, 16);
        g.setColor(color);
        FontRenderer.drawTextAligned(g, x + 23 + 1, y + 3, text, 1, 1);
    }

    public void drawBackground(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Clears the whole screen to black before any tiles.
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Only screens taller than 200 pixels get the tiled bands, repeated across the width.
        if (GameCanvas.screenHeight > 200) {
            int tileHeight = Resources.tile.getHeight();

            for (int tileX = 0; tileX < GameCanvas.screenWidth; tileX += Resources.tile.getWidth()) {
                // Anchor 20 is TOP|LEFT and 36 is BOTTOM|LEFT, so the tile row sits at the top and
                // bottom edges, with images 3 and 4 just inside them.
                g.drawImage(Resources.tile, tileX, 0, 20);
                g.drawImage(Resources.tile, tileX, GameCanvas.screenHeight, 36);
                g.drawImage(Resources.images[3], tileX, tileHeight, 20);
                g.drawImage(Resources.images[4], tileX, GameCanvas.screenHeight - tileHeight, 36);
            }
        }

    }

    public void drawHeader(Graphics g, int x, int y, boolean arrows) {
        // Anchor 17 is TOP|HCENTER, so x is the horizontal centre of the header image.
        g.drawImage(Resources.images[5], x, y, 17);
        if (arrows) {
            int halfWidth = Resources.images[5].getWidth() >> 1;
            // The pointed frame spans the image width plus 6 pixels each side, 8 pixels below the
            // top.
            drawPointedFrame(g, x - halfWidth - 6 - 1, y + 8, ((halfWidth + 6) << 1), 14467940, false);
        }

    }

    // inventory indices of unequipped items, optionally only those that need repair
    public final byte[] getSelectableIndices(boolean repairableOnly) {
        // Relies on the inventory holding fewer than 128 entries, since indices are kept as bytes.
        Inventory inventory = Game.inventory;
        int found = 0;
        byte[] candidates = new byte[inventory.items.size()];

        byte index;
        for (index = 0; index < inventory.items.size(); ++index) {
            Item2 entry = (Item2) inventory.items.elementAt(index);
            if (entry != null && entry instanceof Item) {
                Item equip = (Item) entry;
                // Only unequipped items (equipped below 0) qualify; with repairableOnly they also
                // need a durability that is tracked and below its maximum.
                if (equip.equipped < 0 && (!repairableOnly || repairableOnly && equip.maxDurability > 0 && equip.durability < equip.maxDurability)) {
                    candidates[found] = index;
                    ++found;
                }
            }
        }

        // Returns null rather than an empty array when nothing qualifies; otherwise a trimmed copy
        // in inventory order.
        if (found == 0) {
            return null;
        } else {
            byte[] result = new byte[found];
            System.arraycopy(candidates, 0, result, 0, found);
            return result;
        }
    }

    public void drawIcons(Graphics g, int x, int y, City city) {
        byte step = 7;
        // The four icons sit at offsets 0, 15, 24 and 39 from x.
        drawIcon(g, city.icons[0], x, y);
        drawIcon(g, city.icons[1], x + step + 8, y);
        drawIcon(g, city.icons[2], x + step * 3 + 3, y);
        drawIcon(g, city.icons[3], x + step * 5 + 4, y);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        // Short black joining lines at y + 3 run from x + 8 to x + 13 and from x + 32 to x + 37,
        // linking the icons in pairs.
        g.drawLine(x + step + 1, y + 3, x + step + 6, y + 3);
        g.drawLine(x + step * 4 + 4, y + 3, x + step * 5 + 2, y + 3);
    }

    public static void drawIcon(Graphics g, byte index, int x, int y) {
        byte size = 7;
        // The sheet is a strip of 7-pixel cells; clipping to one cell and shifting the image left
        // by index times 7 shows only cell index, and the clip is left on that cell.
        g.setClip(x, y, size, size);
        g.drawImage(Resources.iconSheet, x - index * size, y, 20);
    }

    public final void drawArrowButton(Graphics g, int value, int x, int y) {
        NumberDraw.drawNumber(g, value, x + 8, y, 8, 0);
        // Clips to 7 by 7 so only the first cell of arrowImage shows, then restores the
        // full-screen clip.
        g.setClip(x + 10, y, 7, 7);
        g.drawImage(Resources.arrowImage, x + 10, y, 20);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public void drawOptions(Graphics g, int titleId, int firstOptionId, int x, int y, boolean compact) {
        drawFrame(g, x, y, true, false);
        g.setColor(0xFFFFFF);
        FontRenderer.drawTextAligned(g, GameCanvas.centerX, y + (compact ? 1 : 2), MainMenu2.menuText.get(titleId), 0, 1);
        byte rowHeight = 15;
        // Centres the option rows vertically: four items at 15 pixels each start 30 pixels above
        // the screen centre.
        int top = GameCanvas.centerY - (rowHeight * itemCount >> 1);
        g.setColor(0);

        byte row;
        for (row = 0; row < itemCount; ++row) {
            g.fillRect(GameCanvas.centerX - 32, top + rowHeight * row, 64, rowHeight - 1);
        }

        g.setColor(8355711);

        // Unselected options are drawn grey, skipping the selected row, which is then drawn once
        // in white.
        for (row = 0; row < itemCount; ++row) {
            if (row != selected) {
                FontRenderer.drawTextAligned(g, GameCanvas.centerX, top + 2 + rowHeight * row, MainMenu2.menuText.get(firstOptionId + row), 0, 1);
            }
        }

        g.setColor(0xFFFFFF);
        FontRenderer.drawTextAligned(g, GameCanvas.centerX, top + 2 + rowHeight * selected, MainMenu2.menuText.get(firstOptionId + selected), 0, 1);
    }

    public final void drawTab(Graphics g, int x, int y, int value, boolean active) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(x + 9, y, 24, 9);
        // Toggle image 1 marks the active tab and 0 the inactive one.
        g.drawImage(Resources.toggleImages[active ? 1 : 0], x, y, 20);
        NumberDraw.drawNumber(g, value, x + 22, y + 1, 1, 0);
    }

    public static final void drawBox(Graphics g, int x, int y, int width, int height, byte[] text, int padding, int align, int background, int textColor) {
        g.setColor(background);
        g.fillRect(x, y, width, height);
        g.setColor(14467940);
        // The outline is inset by one pixel; a null text draws only the box.
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        if (text == null) {
            return;
        }

        g.setColor(textColor);
        if (align == 1) {
            // Centres the text in the part right of the padding: width 100, padding 10 and text
            // width 30 place it at x + 40.
            FontRenderer.drawText(g, x + padding + (width - padding) / 2 - FontRenderer.measureWidth(text) / 2, y + 3, text, 1);
        } else {
            FontRenderer.drawText(g, x + padding, y + 3, text, 1);
        }

    }

    public final void drawRightBadge(Graphics g, int x, int y, int leftValue, int rightValue) {
        NumberDraw.drawNumber(g, rightValue, x, y, 8, 0);
        int width = digitWidth(rightValue);
        // The arrow sits just left of the right value's digits; drawing the image 14 pixels left
        // of the 7-pixel clip shows its second cell, and the left value goes 2 pixels further
        // left.
        g.setClip(x - width - 7, y, 7, 7);
        g.drawImage(Resources.arrowImage, x - width - 7 - 7, y, 20);
        NumberDraw.drawNumber(g, leftValue, x - width - 9, y, 8, 0);
    }

    public final void drawLeftBadge(Graphics g, int x, int y, int value) {
        int width = digitWidth(value);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Anchor 24 is TOP|RIGHT, so the badge image ends where the digits begin.
        g.drawImage(Resources.badgeImage, x - width, y, 24);
        NumberDraw.drawNumber(g, value, x, y, 8, 0);
    }

    // pixel width of a number drawn with 4-pixel digits
    private int digitWidth(int value) {
        // One pixel plus 4 per decimal digit, counting at least one digit: 0 gives 5 and 123 gives
        // 13.
        int width = 1;

        do {
            value /= 10;
            width += 4;
        } while (value != 0);

        return width;
    }

    public final void drawPointedFrame(Graphics g, int x, int y, int width, int color, boolean large) {
        int size = large ? 5 : 3;
        g.setColor(color);

        for (int step = 0; step < size; ++step) {
            g.drawLine(x + step, y - step, x + step, y + step);
            g.drawLine(x + width - step, y - step, x + width - step, y + step);
        }

    }

    public final void drawChevron(Graphics g, int x, int y) {
        // Rows widen by one pixel each side going down, giving a 5-pixel triangle whose tip is at
        // (x, y).
        for (int step = 0; step < 3; ++step) {
            g.drawLine(x - step, y + step, x + step, y + step);
        }

    }

    public final void drawDoubleChevron(Graphics g, int x, int y, int gap) {
        for (int step = 0; step < 3; ++step) {
            g.drawLine(x - step, y + step, x + step, y + step);
            // The second triangle starts gap pixels lower and narrows going down, so it points the
            // other way.
            g.drawLine(x - 2 + step, y + gap + step, x + 2 - step, y + gap + step);
        }

    }
}
