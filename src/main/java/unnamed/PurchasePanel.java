/*
 * Two-choice dialog priced at 10000 gold. The left choice buys when the player has enough gold and
 * opens a message child when not; the right choice or key code 8 just closes. A successful
 * purchase is latched so later keys do nothing before the parent closes it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Confirm dialog that trades 10000 gold for a new City added to Game.cities.
 */
public final class PurchasePanel extends Widget {

    public int height;

    public int top;

    public boolean bought;

    public PurchasePanel(final Widget parent) {
        super(parent, (byte) 2);
        this.height = 85;
        this.bought = false;
        // Puts the button row 22 pixels above the bottom of the centred dialog; on a 320-pixel
        // screen that is (320-85)/2 + 63 = 180.
        this.top = (GameCanvas.screenHeight - this.height >> 1) + this.height - 22;
        this.animated = true;
    }

    public boolean handlePointer(final int action, final int keyCode) {
        if (dispatchPointer(action, keyCode)) {
            return true;
        }
        // Once bought, keys are taken without acting, so a repeated confirm cannot buy twice.
        if (this.bought) {
            return true;
        }
        if ((action == 8) || (keyCode == 53)) {
            if (this.selected == 0) {
                // A failed check leaves gold and cities unchanged and shows the message as a
                // child, which gets the next keys.
                if (Game.gold < 10000) {
                    this.child = new MessageScreen(this, TeamMenu.menuText.get(15));
                    return true;
                }
                this.bought = true;
                Game.gold -= 10000;
                Game.cities.addElement(new City(false));
                this.parent.closeChild(0);
                return true;
            } else {
                this.parent.closeChild(0);
                return true;
            }
        } else {
            if (keyCode == 8) {
                this.parent.closeChild(0);
                return true;
            }
            if (handleLeftRightKey(action, keyCode)) {
                this.dirty = true;
            }
            return true;
        }
    }


    public void update(final int n, final int n2) {
        final Graphics g = GameCanvas.graphics;
        drawDialog(g, this.height, 0);
        g.setColor(0xFFFFFF);
        FontRenderer.drawTextAligned(g, GameCanvas.centerX, this.top - 20, TeamMenu.menuText.get(8), (byte)1, (byte)1);
        final int n3 = GameCanvas.centerX - 33;
        final int n4 = this.top - 53;
        GameScreen.drawKindIcon(n3, n4, (byte) 23);
        FontRenderer.drawText(g, n3 + 20, n4, TeamMenu.menuText.get(13), (byte)1);
        g.drawImage(Resources.goldIcon, n3 + 44, n4 + 2, 20);
        NumberDraw.drawNumber(g, 1, n3 + 64, n4 + 2, (byte)8, (byte)0);
        FontRenderer.drawText(g, n3 + 4, n4 + 18, TeamMenu.menuText.get(14), (byte)1);
        drawLeftBadge(g, n3 + 62, n4 + 20, 10000);
        // The highlighted caption is white and the other grey, matching `selected` 0 for the left
        // button and 1 for the right one.
        drawCaption(g, Resources.commonText.get(14), GameCanvas.centerX - 48, this.top, (this.selected == 0) ? 0xFFFFFF : 8355711);
        drawCaption(g, Resources.commonText.get(15), GameCanvas.centerX + 2, this.top, (this.selected == 1) ? 0xFFFFFF : 8355711);
    }

    public void paintOverlay(final int n, final int n2) {
        // The focus box moves 50 pixels per choice, matching the two caption positions.
        drawFocusRect(GameCanvas.centerX - 48 + 50 * this.selected, this.top, 46, 16);
    }

}
