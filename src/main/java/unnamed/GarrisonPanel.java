/*
 * Shows one city's garrison in a framed panel: a name and rank header, a portrait, a food figure
 * and a progress bar, and a 2×2 grid of unit slots with filled and empty pips. Keys go first to an
 * open child and then to confirm, cancel or grid moves. Confirming a slot opens an option list
 * whose entries depend on tokens and spare capacity. `onCommand` rebuilds the same conditions to
 * map the chosen index back to an action, so `chooseAction` and `onCommand` must change together.
 * `paint` advances a shared scroll counter each frame to slide slot names too wide to fit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GarrisonPanel extends Widget {

    private City city;

    public byte[] rankLabel;

    public byte animFrame;

    public int scroll;

    public GarrisonPanel(final Widget parent, final City city, final boolean animated) {
        super(parent, (byte) 4, (byte) 2, (byte) 2);
        this.city = city;
        this.animated = animated;
        this.animFrame = 0;
        // With no garrison there is no rank label, and update skips drawing it.
        this.rankLabel = (this.city.garrison == 0) ? null : MainMenu2.menuText.get(50 + this.city.cityType());
    }

    /**
     * An open child gets the key first. With an empty garrison, or in a non-animated panel,
     * confirm just closes with code 0, while key code 8 closes with code 1. Key code 53 is the
     * MIDP '5' key and action 8 is Canvas.FIRE.
     */
    public boolean handlePointer(final int action, final int keyCode) {
        if (dispatchPointer(action, keyCode)) {
            return true;
        }
        if (keyCode == 8) {
            this.parent.closeChild(1);
            return true;
        }
        if ((action == 8) || (keyCode == 53)) {
            if (this.city.garrison == 0) {
                this.parent.closeChild(0);
                return true;
            }
            if (this.animated) {
                final byte type = this.city.types[this.selected];
                return chooseAction(type, this.city.counts[this.selected], 
                        this.city.capacityOf(type));
            }
            this.parent.closeChild(0);
            return true;
        }
        if (!handleLeftRightKey(action, keyCode)) {
            return handleGridVerticalKey(action, keyCode);
        }
        return true;
    }

    /**
     * Picks the option list from the same test that `onCommand` uses. With tokens and room below
     * the limit the list starts with entry 32 (add one unit), followed by 33 and then quick-key
     * entries only if the slot already has units. Otherwise an empty slot opens the item view at
     * once, and a filled slot lists 33 to 37.
     */
    public boolean chooseAction(byte type, final byte count, final byte limit) {
        if ((type >= 0) && (count >= 0)) {
            if (MainMenu2.hasTokens && (count < limit)) {
                if (count < 1) {
                    showOptions((byte) 3, MainMenu2.menuText.get(32, 33));
                } else {
                    showOptions((byte) 3, MainMenu2.menuText.get(32, 33, 34, 35, 36, 37));
                }
            } else {
                if (count < 1) {
                    this.child = new ItemIconView(this, this.selected, true);
                    return true;
                }
                showOptions((byte) 3, MainMenu2.menuText.get(33, 34, 35, 36, 37));
            }
        }
        return true;
    }

    /**
     * Indices follow the lists built by `chooseAction`. In the token branch, 0 spends a token to
     * add one unit, 1 opens the item view, and 2 and above assign quick key index-2. In the other
     * branch, 0 opens the view and 1 and above assign quick key index-1.
     */
    public void onCommand(byte action, final byte index) {
        closeChild(index);
        if (MainMenu2.hasTokens && (this.city.counts[this.selected] < this.city.capacityOf(this.city.types[this.selected]))) {
            if (index == 0) {
                // The token count is changed before `updateHasTokens` so that the cached flag
                // reflects the spent token when the next option list is built.
                Game.player.tokens--;
                MainMenu2.instance.updateHasTokens();
                this.city.counts[this.selected]++;
                this.city.updateSlot(this.selected);
                this.city.refreshSlot(this.selected);
            } else {
                if (index == 1) {
                    this.child = new ItemIconView(this, this.selected, true);
                    return;
                }
                if (index > 1) {
                    Game.actionMenu.assignQuickKey(index - 2, this.selected, true);
                }
            }
        } else if (this.city.counts[this.selected] > 0) {
            if (index == 0) {
                this.child = new ItemIconView(this, this.selected, true);
                return;
            }
            if (index > 0) {
                Game.actionMenu.assignQuickKey(index - 1, this.selected, true);
            }
        }
    }

    public void update(final int x, final int y) {
        final Graphics g = GameCanvas.graphics;
        Widget.drawFrame(g, x, y, false, true);
        g.setColor(0x000000);
        
        // fill in
        int top = y + 12;
        g.fillRect(x + 4, top, 112, 16);
        top += 25;
        g.fillRect(x + 4, top, 112, 31);
        
        top += 32;
        for (int row = 0; row < 2; ++row) {
            for (int col = 0; col < 2; ++col) {
                g.fillRect(x - 7 + col * 68, top + row * 19, 14, 14);
                g.fillRect(x + 8 + col * 68, top + row * 19, 50, 14);
            }
        }
        // A non-animated panel moves the food and bar column 18 pixels left.
        final int shift = this.animated ? 0 : -18;
        g.fillRect(x - 35, y + 106, 190, 11);
        final int n = x + 46;
        // draw text
        int textY = y + 15;
        g.setColor(0xFFFFFF);
        FontRenderer.drawText(g, x + 10, textY, this.city.name, (byte)1);
        if (this.rankLabel != null) {
            g.setColor(0xDCC364);
            FontRenderer.drawText(g, x + 88, textY, this.rankLabel, (byte)1);
        }
        textY += 14;
        g.drawImage(Resources.cityIcon, x + 8, textY, 0x14);
        drawIcons(g, x + 66, textY, this.city);
        textY += 9;
        g.drawImage(Resources.goldIcon, n + shift, textY, 0x14);
        NumberDraw.drawNumber(g, this.city.food, n + 30 + shift, textY, (byte)8, (byte)0);
        textY += 10;
        g.drawImage(Resources.barIcon, n + shift, textY, 0x14);
        textY += 8;
        g.setColor(0x391C39);
        g.fillRect(n + shift, textY, 66, 3);
        g.setColor(0xFFFFFF);
        // bar fill, kept inside the track
        int progress = 63 * this.city.progress / this.city.progressMax;
        if (progress < 0) {
            progress = 1;
        } else if (progress > 63) {
            progress = 63;
        }
        g.drawLine(n + 1 + shift, textY + 1, n + 1 + shift + progress, textY + 1);
        textY += 4;
        drawRightBadge(g, x + 110 + shift, textY, this.city.progress, this.city.progressMax);
        final int slotX = x - 6;
        final int slotY = y + 69;
        // Clearing the clip here stops the portrait or header clip from cutting off the slot grid.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 2; ++j) {
                paintSlot(g, slotX + j * 68, slotY + i * 19, i * 2 + j);
            }
        }
        // The token tab is only shown in the interactive panel when the player holds tokens.
        if (this.animated && MainMenu2.instance.getHasTokens()) {
            drawTab(g, x + 82, y + 107, Game.player.tokens, true);
        }
    }

    public void paintOverlay(final int n, final int n2) {
        this.paintPortrait(n, n2);
        if (this.city.garrison == 0) {
            return;
        }
        // The focus box follows the slot grid: two columns 68 pixels apart and rows 19 pixels
        // apart, so index 3 is column 1, row 1.
        drawFocusRect(n + 7 + this.selected % 2 * 68, n2 + 69 + this.selected / 2 * 19, 50, 13);
    }

    /**
     * Clips to the portrait box, draws the current frame, then advances the frame and wraps it at
     * the frame count of sprite 0.
     */
    public void paintPortrait(final int n, final int n2) {
        final Graphics g = GameCanvas.graphics;
        g.setClip(n + 4, n2 + 14 + 23, 42, 30);
        g.setColor(0);
        g.fillRect(n + 4, n2 + 14 + 23, 42, 30);
        GameScreen.drawIcon(this.animFrame, n + 25, n2 + 14 + 73);
        ++this.animFrame;
        if (this.animFrame >= Resources.spriteFrames[0]) {
            this.animFrame = 0;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * A negative type marks an empty slot, which gets a grey placeholder label. Units with no
     * count are drawn grey as well.
     */
    private void paintSlot(final Graphics g, final int x, final int y, final int index) {
        final byte type = this.city.types[index];
        if (type < 0) {
            g.setColor(0x7F7F7F);
            FontRenderer.drawTextAligned(g, x + 39, y + 1, Resources.commonText.get(23), (byte)0, (byte)1);
            return;
        }
        final byte count = this.city.counts[index];
        final byte limit = this.city.capacityOf(type);
        g.setColor((count > 0) ? 0xFFFFFF : 0x7F7F7F);
        final byte[] name = MainMenu2.unitText.get(type * 2);
        final int length = FontRenderer.measureWidth(name);
        if (length <= 50) {
            FontRenderer.drawTextAligned(g, x + 39, y + 2, name, (byte)0, (byte)1);
        } else {
            // long names slide back and forth, pausing at both ends
            final int span = length - 44;
            // One cycle lasts 2*span+80 ticks. For a name 80 pixels wide, span is 36 and the cycle
            // is 152 ticks: 40 ticks still, 36 ticks sliding left, 40 ticks held at 36, and 36
            // ticks sliding back.
            final int step = this.scroll % (span * 2 + 80);
            int offset;
            if (step < 40) {
                offset = 0;
            } else if (step < span + 40) {
                offset = step - 40;
            } else if (step < span + 80) {
                offset = span;
            } else {
                offset = span - (step - (span + 80));
            }
            g.setClip(x + 14, y + 1, 50, 13);
            FontRenderer.drawTextAligned(g, x + 17 - offset, y + 2, name, (byte)0, (byte)4);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        // Pips are drawn right to left from x+55 at 6-pixel steps: filled pips for the current
        // count, then empty pips up to the type's capacity.
        for (int i = 0; i < count; ++i) {
            g.drawImage(Resources.pips[1], x + 55 - 6 * i, y + 14, 20);
        }
        for (int j = count; j < limit; ++j) {
            g.drawImage(Resources.pips[0], x + 55 - 6 * j, y + 14, 20);
        }
        GameScreen.instance.drawUnitIcon(type, x, y + 1);
        drawSelector(g, x + 4, y + 9, index, true);
    }

    /**
     * Marking the panel dirty every frame keeps it repainting so scrolling names keep moving.
     * While a child is open, scrolling stops.
     */
    public void paint(final int x, final int y) {
        // keep long slot names scrolling while no child is open
        if (this.child == null) {
            ++this.scroll;
            this.dirty = true;
        }
        super.paint(x, y);
    }
    
}
