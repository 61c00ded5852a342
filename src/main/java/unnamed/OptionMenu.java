/*
 * The constructor decides the layout once from count and the entry array: how many rows are
 * prompts, whether the choices are captions, and the dialog's height and top. Key handling only
 * reports back to the parent through onCommand and leaves closing to it. update paints the rows
 * through drawTextList and, in the caption form, the two captions, while paintOverlay places the
 * focus box on the same grid.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shared option list in a centred dialog. The last count entries are the choices and any entries
 * before them are prompt lines. With fewer entries than count, all entries are prompt lines and
 * the choices are the common Yes/No captions side by side. Confirm reports
 * parent.onCommand(menuId, choice) and back reports -1; the parent closes the menu.
 */
public final class OptionMenu extends Widget {

    public byte menuId;

    public byte[][] entries;

    public int promptRows;

    public boolean yesNo;

    public int height;

    public int top;

    public OptionMenu(Widget parent, byte menuId, byte count, byte[][] entries) {
        super(parent, count);
        this.menuId = menuId;
        this.animated = true;
        this.entries = entries;
        // count 2 with one entry gives one prompt row with the captions below it, and height 6 +
        // 16 + 22 = 44.
        this.yesNo = entries.length < count;
        if (this.yesNo) {
            this.promptRows = entries.length;
            // Prompt rows, then one row of 16 px captions with a 6 px margin below.
            this.height = 6 + 16 * entries.length + 22;
        } else {
            // count 3 with five entries gives two prompt rows and height 6 + 80 = 86; on a 320 px
            // screen, top is then 117.
            this.promptRows = entries.length - count;
            // The same layout as ShopMenu's list: 16 px per row plus 6 of padding.
            this.height = 6 + 16 * entries.length;
        }
        this.top = GameCanvas.screenHeight - this.height >> 1;
    }

    public boolean handlePointer(int action, int keyCode) {
        if (dispatchPointer(action, keyCode)) {
            return true;
        }
        if (keyCode == 8) {
            // Back always reports -1 and confirm the selected index, so parents tell them apart by
            // the result.
            this.parent.onCommand(this.menuId, (byte) -1);
            return true;
        }
        if (action == 8 || keyCode == 53) {
            this.parent.onCommand(this.menuId, this.selected);
            return true;
        }
        // The captions sit side by side, so left/right moves them too; every move wraps.
        if (!(this.yesNo && handleLeftRightKey(action, keyCode))) {
            handleUpDownKey(action, keyCode);
        }
        return true;
    }

    public void update(int x, int y) {
        Graphics g = GameCanvas.graphics;
        drawTextList(g, this.entries, this.height);
        if (this.yesNo) {
            int captionY = captionTop();
            drawCaption(g, Resources.commonText.get(14), GameCanvas.centerX - 48, captionY, this.selected == 0 ? 0xFFFFFF : 8355711);
            drawCaption(g, Resources.commonText.get(15), GameCanvas.centerX + 2, captionY, this.selected == 1 ? 0xFFFFFF : 8355711);
        }
    }

    public void paintOverlay(int x, int y) {
        if (this.yesNo) {
            // The 50 px step matches the caption positions, as in PurchasePanel.
            drawFocusRect(GameCanvas.centerX - 48 + 50 * this.selected, captionTop(), 46, 16);
        } else {
            // The box sits on the choice's row after the prompts: two prompt rows with selection 1
            // put it at top + 7 + 45.
            drawFocusRect(GameCanvas.centerX - 85, this.top + 7 + 15 * (this.promptRows + this.selected), 169, 13);
        }
    }

    private int captionTop() {
        // The captions sit 2 px below the row after the prompts, so with one prompt this is top +
        // 24.
        return this.top + 7 + 15 * this.promptRows + 2;
    }

    /**
     * Draws a centred dialog of the given height with one centred row per entry, 15 px apart from
     * 7 px below the top. It marks no selection; callers draw their focus box at top + 7 + 15 *
     * row.
     */
    public static void drawTextList(Graphics g, byte[][] rows, int height) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Rows are placed from the top that drawDialog returns, starting 9 px down and 15 px
        // apart.
        int top = drawDialog(g, height, 0);
        g.setColor(0xFFFFFF);
        for (int row = 0; row < rows.length; ++row) {
            FontRenderer.drawTextAligned(g, GameCanvas.centerX, top + 9 + 15 * row, rows[row], 0, 1);
        }
    }
}
