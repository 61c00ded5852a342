/*
 * Builds a one-entry info panel from either a garrison slot of the player's capital or a row of
 * the skill menu, chosen by the garrison flag. It keeps only what it draws: icon, name,
 * description, and the count and limit for the row of marks. Painting then works purely from these
 * fields, and any closing key hands control back to the parent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Info view of one skill (SkillMenu) or one unit slot of the capital's garrison (GarrisonPanel),
 * in InfoPanel's layout: icon, name and level pips above the description. Names sit at the even
 * entries of the skill or unit text and descriptions at the odd ones after them. Back or confirm
 * closes with closeChild, so the parent spends nothing.
 */
public final class ItemIconView extends Widget {

    public boolean garrison;

    /**
     * The icon cell: a unit type, or a skill's label number (-1 for the level rows of the left
     * column, which have no label of their own).
     */
    public byte icon;

    public byte number;

    public byte[] name;

    public byte[] text;

    public byte count;

    public byte limit;

    public ItemIconView(Widget parent, byte index, boolean garrison) {
        super(parent, (byte) 0);
        this.garrison = garrison;
        if (garrison) {
            City city = Game.player.capital;
            this.icon = city.types[index];
            this.count = city.counts[index];
            // limit is the capital's capacity for that unit type, and it sets how many marks are
            // drawn.
            this.limit = city.capacityOf(this.icon);
            this.name = MainMenu2.unitText.get(this.icon * 2);
            this.text = MainMenu2.unitText.get(this.icon * 2 + 1);
            return;
        }
        this.count = Game.player.getCount(index);
        // limit comes from getCost for the skill and sets the number of marks; count sets how many
        // of them are filled.
        this.limit = Game.player.getCost(index);
        // The label numbers follow SkillMenu's rows: the right layout counts from skillSplit, the
        // left layout's second column from 10 or 11 at label 7 (6 for class 2), and the left
        // column shows "level n" rows (texts gm 26, 27) instead of a label.
        int first = Game.difficulty == 1 ? 10 : 11;
        // The parent is cast to SkillMenu, so a skill view must be opened from one. With
        // difficulty 1, first is 10, and left-side index 12 gives label 12 - 10 + 7 = 9. With
        // difficulty 2, first is 11, and index 12 gives 12 - 11 + 6 = 7. Index 3, below first,
        // gives no label and number 4.
        if (!((SkillMenu) parent).leftSide) {
            this.icon = (byte) (index - Player2.skillSplit[Game.difficulty]);
        } else if (index >= first) {
            this.icon = (byte) (index - first + (Game.difficulty == 2 ? 6 : 7));
        } else {
            this.icon = -1;
            this.number = (byte) (index + 1);
        }
        if (this.icon >= 0) {
            this.name = MainMenu2.instance.skillText.get(this.icon * 2);
            this.text = MainMenu2.instance.skillText.get(this.icon * 2 + 1);
        } else {
            this.name = MainMenu2.menuText.get(26);
            // An empty description, so the text box draws nothing for a level row.
            this.text = new byte[0];
        }
    }

    public boolean handlePointer(int action, int keyCode) {
        if (dispatchPointer(action, keyCode)) {
            return true;
        }
        // Every key is reported handled, so none reaches the parent while the view is open.
        if (keyCode == 8 || action == 8 || keyCode == 53) {
            this.parent.closeChild(0);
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
        FontRenderer.drawText(g, x - 12, y + 17, this.name, 1);
        if (this.icon < 0) {
            // As SkillMenu draws a level row: label, number, second label.
            FontRenderer.drawText(g, x + 22, y + 17, ("" + this.number).getBytes(), 1);
            FontRenderer.drawText(g, x + 34, y + 17, MainMenu2.menuText.get(27), 1);
        }
        // Filled marks up to the count, hollow ones up to the maximum, right to left.
        for (int i = 0; i < this.limit; ++i) {
            // i counts from the right edge: with limit 3 and count 1, the mark at x+140 is filled
            // and those at x+134 and x+128 are hollow. A limit of 0 draws none.
            if (this.garrison) {
                g.drawImage(Resources.pips[i < this.count ? 1 : 0], x + 140 - 6 * i, y + 20, 20);
            } else {
                g.drawImage(Resources.starImages[i < this.count ? 1 : 0], x + 140 - 6 * i, y + 20, 20);
            }
        }
        FontRenderer.drawTextBox(g, x - 22, y + 41, 164, 1, this.text);
        if (this.garrison) {
            // The icon is drawn last so it sits over the black name box; a level row has no icon.
            GameScreen.instance.drawUnitIcon(this.icon, x - 27, y + 16);
        } else if (this.icon >= 0) {
            GameScreen.instance.drawSkillIcon(this.icon, x - 27, y + 16);
        }
    }
}
