/*
 * Widget that shows one garrison slot per page and draws it in update. A negative slot type takes
 * the empty-slot branch and ends there. Otherwise it draws the name, the capacity pips, the
 * description and the icon. Keys are offered to the child widgets first, then tested for closing,
 * then used for paging.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One city's four garrison slots, a page each: the unit's icon, name, units against capacity and
 * description (odd entries of /t/bsk), or the empty-slot text. Left/right and up/down turn the
 * pages; back or confirm closes with closeChild, so TeamMenu runs none of its commands.
 */
public final class UnitInfoScreen extends Widget {

    public City city;

    public UnitInfoScreen(Widget parent, City city) {
        super(parent, (byte) 4);
        this.city = city;
    }

    public boolean handlePointer(int action, int keyCode) {
        if (dispatchPointer(action, keyCode)) {
            return true;
        }
        // Any of these codes closes the view through the parent and consumes the key.
        if (keyCode == 8 || action == 8 || keyCode == 53) {
            this.parent.closeChild(0);
            return true;
        }
        // Up/down is tried only when left/right did not take the key. The method always returns
        // true, so no key reaches the parent.
        if (!handleLeftRightKey(action, keyCode)) {
            handleUpDownKey(action, keyCode);
        }
        return true;
    }

    public void update(int x, int y) {
        Graphics g = GameCanvas.graphics;
        drawFrame(g, x, y, false, true);
        g.setColor(0);
        g.fillRect(x - 30, y + 14, 180, 16);
        g.fillRect(x - 30, y + 33, 180, 80);
        g.setColor(0xFFFFFF);
        FontRenderer.drawText(g, x - 24, y + 17, this.city.name, 1);
        // Shows the page 1-based: selected 0 reads as 1 of 4.
        drawRightBadge(g, x + 144, y + 19, this.selected + 1, 4);
        // Widens the clip to the whole screen before the slot contents are drawn.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        byte type = this.city.types[this.selected];
        // A negative type marks an empty slot, which gets only the grey text.
        if (type < 0) {
            g.setColor(0x7F7F7F);
            FontRenderer.drawText(g, x - 22, y + 41, Resources.commonText.get(23), 1);
            return;
        }
        byte count = this.city.counts[this.selected];
        byte limit = this.city.capacityOf(type);
        g.setColor(count > 0 ? 0xFFFFFF : 0x7F7F7F);
        // unitText holds pairs, with the name at 2*type and the description at 2*type+1; type 3
        // uses entries 6 and 7.
        FontRenderer.drawText(g, x - 8, y + 38, MainMenu2.unitText.get(type * 2), 1);
        // Filled pips for units present, then hollow ones up to the capacity, right to left.
        for (int i = 0; i < limit; ++i) {
            // Example: limit 3, count 1 draws a filled pip at x+140, then hollow ones at x+134 and
            // x+128.
            g.drawImage(Resources.pips[i < count ? 1 : 0], x + 140 - 6 * i, y + 41, 20);
        }
        g.setColor(8355711);
        FontRenderer.drawTextBox(g, x - 22, y + 55, 164, 1, MainMenu2.unitText.get(type * 2 + 1));
        GameScreen.instance.drawUnitIcon(type, x - 26, y + 37);
    }
}
