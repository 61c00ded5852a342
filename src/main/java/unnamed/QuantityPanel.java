/*
 * Number picker dialog whose selection starts at 1. Up and down change it by 10 and left and right
 * by 1, and confirm sends the number to the parent through `onCommand` with sender 50. When a unit
 * cost is set, the total cost is shown as a badge.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class QuantityPanel extends Widget {
    
    public int unitCost;
    
    public byte maxCount;
    
    public QuantityPanel(final Widget parent, final int unitCost, final int maxCount) {
        super(parent, (byte) 1);
        this.selected = 1;
        this.unitCost = unitCost;
        // The cast keeps only the low 8 bits, so a limit above 127 becomes negative; 200 becomes
        // -56.
        this.maxCount = (byte)maxCount;
    }
    
    public boolean handlePointer(final int action, final int keyCode) {
        if (dispatchPointer(action, keyCode)) {
            return true;
        }
        if (keyCode == 8) {
            this.parent.closeChild(0);
            return true;
        }
        if ((action == 8) || (keyCode == 53)) {
            this.parent.onCommand((byte) 50, this.selected);
            return true;
        }
        // Adds 10 and then clamps to the limit; with a limit of 25, selection 20 goes to 25.
        if ((action == 1) || (keyCode == 50)) {
            if (this.selected < this.maxCount) {
                this.selected += 10;
            }
            if (this.selected > this.maxCount) {
                this.selected = this.maxCount;
            }
            return true;
        }
        if ((action == 6) || (keyCode == 56)) {
            // Only subtracts when the result stays at 1 or above, so from 7 the value stays at 7
            // and the left key has to reach 1.
            if (this.selected > 10) {
                this.selected -= 10;
            }
            return true;
        }
        if ((action == 2) || (keyCode == 52)) {
            if (this.selected > 1) {
                --this.selected;
            }
            return true;
        }
        if ((action == 5) || (keyCode == 54)) {
            if (this.selected < this.maxCount) {
                ++this.selected;
            }
            return true;
        }
        return true;
    }
    
    public void update(final int n, final int n2) {
        final Graphics g = GameCanvas.graphics;
        final int top = drawDialog(g, 56, 6970180);
        g.setColor(0xFFFFFF);
        FontRenderer.drawTextAligned(g, GameCanvas.centerX, top + 11, Resources.commonText.get(51), (byte)1, (byte)1);
        final int n3 = GameCanvas.centerX - 21;
        final int n4 = top + 31;
        g.setColor(0);
        g.fillRect(n3, n4, 42, 15);
        drawPointedFrame(g, n3 - 5, n4 + 7, 51, 15128512, false);
        drawDoubleChevron(g, GameCanvas.centerX, n4 - 5, 21);
        g.drawRect(n3, n4, 41, 14);
        FontRenderer.drawTextAligned(g, GameCanvas.centerX + 1, n4 + 1, new StringBuffer().append("").append(this.selected).toString().getBytes(), (byte)0, (byte)1);
        // The badge shows the running total, such as 3 units at 40 each showing 120.
        if (this.unitCost > 0) {
            drawLeftBadge(g, GameCanvas.centerX + 55, n4 + 16, this.unitCost * this.selected);
        }
    }
    
}
