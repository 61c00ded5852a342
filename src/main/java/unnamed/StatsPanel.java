/*
 * Character sheet for the player, showing a title line, rank, experience, HP and MP bars, attack
 * and defense, gold, loyalty and five attribute badges. While the player has unspent points,
 * confirm spends one on the focused badge. `handlePointer`, `performAction` and `paintOverlay`
 * share a selection index laid out as three columns and two rows. When no points remain, the panel
 * becomes read-only and passes movement keys back unconsumed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StatsPanel extends Widget {

    public Player2 player;

    private byte[] nameBytes;

    private byte[] valueBytes;

    private byte[] bonusBytes;

    public boolean active;

    public StatsPanel(final Widget parent) {
        super(parent, (byte) 5, (byte) 2, (byte) 3);
        this.player = Game.player;
        this.player.recalculate();
        this.nameBytes = Resources.textFile.get(0);
        // Levels 14 and above all use the text at index 28; lower levels use level+4.
        byte level = Game.player.level;
        if (level >= 14) {
            level = 24;
        }
        this.bonusBytes = Resources.textFile.get(level + 4);
        this.valueBytes = Resources.textFile.get(Game.difficulty + 1);
        if (this.player.points > 0) {
            this.active = true;
        }
        this.animated = true;
    }

    public boolean handlePointer(final int action, final int keyCode) {
        if (dispatchPointer(action, keyCode)) {
            return true;
        }
        if (keyCode == 8) {
            this.parent.selected = 0;
            this.parent.closeChild(0);
            return true;
        }
        if ((action == 8) || (keyCode == 53)) {
            if (this.active) {
                return performAction();
            }
            this.parent.selected = 0;
            this.parent.closeChild(0);
            return true;
        }
        // A read-only panel returns false for navigation keys so the parent can handle them.
        if (!this.active) {
            return false;
        }
        if (!handleLeftRightKey(action, keyCode)) {
            return handleGridVerticalKey(action, keyCode);
        }
        return true;
    }

    /**
     * The point is taken first and returned in the default case. Selections 0 to 4 map to
     * strength, agility, wisdom, vitality and luck, matching the badge grid read row by row.
     */
    private boolean performAction() {
        if (!this.active) {
            return false;
        }
        --this.player.points;
        if (this.player.points < 1) {
            this.active = false;
        }
        switch (this.selected) {
            case 0: {
                ++this.player.strength;
                break;
            }
            case 1: {
                ++this.player.agility;
                break;
            }
            case 2: {
                ++this.player.wisdom;
                break;
            }
            case 3: {
                ++this.player.vitality;
                break;
            }
            case 4: {
                ++this.player.luck;
                break;
            }
            default: {
                ++this.player.points;
                return false;
            }
        }
        this.player.recalculate();
        return true;
    }

    public void update(final int n, final int n2) {
        final Graphics g = GameCanvas.graphics;
        Widget.drawFrame(g, n, n2, false, true);
        g.setColor(0x000000);
        final int titleY = n2 + 14;
        // 绘制背景
        g.fillRect(n - 35 + 4, titleY, 182, 16);
        g.fillRect(n - 35 + 4, n2 + 43, 182, 48);
        g.setColor(0xFFFFFF);
        final int n3 = 6;
        // Centres the three title pieces and their two 6-pixel gaps around the panel's middle.
        final int x = (n - 35 + 95) - (FontRenderer.measureWidth(this.nameBytes) 
                + FontRenderer.measureWidth(this.bonusBytes) 
                + FontRenderer.measureWidth(this.valueBytes) + 2 * n3) / 2;
        FontRenderer.drawText(g, x, titleY + 3, this.nameBytes, (byte)1);
        FontRenderer.drawTextAligned(g, x + FontRenderer.measureWidth(this.nameBytes) + n3, titleY + 3, this.bonusBytes, (byte)1, (byte)4);
        g.setColor(0xDCC364);
        FontRenderer.drawTextAligned(g, x + FontRenderer.measureWidth(this.nameBytes) + n3 + FontRenderer.measureWidth(this.bonusBytes) + n3, titleY + 3, this.valueBytes, (byte)1, (byte)4);
        final int n4 = n + 10;
        final int rankY = n2 + 33;
        g.drawImage(Resources.goldIcon, n4, rankY, 0x14);
        NumberDraw.drawNumber(g, this.player.rank, n4 + 28, rankY, (byte)8, (byte)0);
        final int n5 = n + 44;
        int y = n2 + 31;
        g.setColor(0x391C39);
        g.fillRect(n5, y, 66, 3);
        g.setColor(0xFFFFFF);
        // bar fill, kept inside the track
        int b = 64 * this.player.exp / this.player.expMax;
        if (b < 0) {
            b = 1;
        } else if (b > 64) {
            b = 64;
        }
        g.drawLine(n5 + 1, y + 1, n5 + 1 + b, y + 1);
        y += 4;
        // 经验值
        drawRightBadge(g, n + 110, y, this.player.exp, this.player.expMax);
        final int ATTR_ROW_APART = 11;
        y += ATTR_ROW_APART;
        g.drawImage(Resources.staminaIcon, n5, y, 0x14);
        drawRightBadge(g, n + 110, y, this.player.hp, this.player.maxHp);
        y += 8;
        g.drawImage(Resources.armorIcon, n5, y, 0x14);
        drawRightBadge(g, n + 110, y, this.player.mp, this.player.maxMp);
        y += ATTR_ROW_APART;
        g.drawImage(Resources.attackIcon, n5, y, 0x14);
        NumberDraw.drawNumber(g, this.player.attack, n + 76, y, (byte)8, (byte)0);
        g.drawImage(Resources.defenseIcon, n + 81, y, 0x14);
        NumberDraw.drawNumber(g, this.player.defense, n + 113, y, (byte)8, (byte)0);
        y += 8;
        g.drawImage(Resources.coinIcon, n5, y, 0x14);
        drawArrowButton(g, Game.gold, n + 94, y);
        y += 8;
        // Subtracts rank and a tenth of rank, then clamps to 8..90; for example, 100 with rank 20
        // gives 78.
        int loyalty = this.player.loyalty - this.player.rank - this.player.rank / 10;
        if (loyalty > 90) {
            loyalty = 90;
        } else if (loyalty < 8) {
            loyalty = 8;
        }
        g.drawImage(Resources.loyaltyIcon, n5, y, 0x14);
        drawArrowButton(g, loyalty, n + 94, y);
        // 绘制属性
        int n6 = n + 6;
        y += ATTR_ROW_APART;
        // Each attribute is shown as its base value plus the bonus at that attribute's index. The
        // bonus order (strength, wisdom, agility, vitality, luck) differs from the grid order.
        drawBadge(g, n6, y, 4, this.player.strength + this.player.bonuses[0]);
        drawBadge(g, n6, y + 12, 2, this.player.vitality + this.player.bonuses[3]);
        n6 += 37;
        drawBadge(g, n6, y, 0, this.player.agility + this.player.bonuses[2]);
        drawBadge(g, n6, y + 12, 3, this.player.luck + this.player.bonuses[4]);
        n6 += 37;
        drawBadge(g, n6, y, 1, this.player.wisdom + this.player.bonuses[1]);
        if (this.active) {
            drawTab(g, n6, y + 13, this.player.points, false);
        }
    }

    /**
     * The 18×12 clip shows one cell of a horizontal icon strip, with the strip shifted left by 18
     * pixels per badge index.
     */
    private void drawBadge(final Graphics g, final int x, final int y, final int badge, final int value) {
        g.setClip(x, y, 18, 12);
        g.drawImage(Resources.slotIcon, x - badge * 18, y, 0x14);
        NumberDraw.drawNumber(g, value, x + 32, y + 3, (byte)8, (byte)0);
    }

    public void paintOverlay(final int n, final int n2) {
        if (this.active) {
            // Index divided by 3 gives the row and index mod 3 gives the column, 37 pixels apart,
            // the same layout as the badges in `update`.
            final int n3 = this.selected / 3;
            drawFocusRect(n + 5 + this.selected % 3 * 37, n2 + 91 + n3 * 12, 34, 13);
        }
        final Graphics g = GameCanvas.graphics;
        g.setColor(0);
        g.fillRect(n + 4, n2 + 50, 40, 30);
        // The portrait x offset starts at 23 and moves right by 10 on difficulty 0 or by 3
        // otherwise, but only while `Limits.enabled` is set.
        int n4 = 23;
        if (Limits.enabled) {
            if (Game.difficulty == 0) {
                n4 += 10;
            } else {
                n4 += 3;
            }
        }
        Game.player.drawPortrait(n + n4, n2 + 64 + 14, this.blinkFrame);
    }

}
