/*
 * A singleton menu listing up to four cities in 17-pixel rows; any row without a city opens a
 * PurchasePanel. Fire on a city shows a command-3 dialog with two choices for the current city and
 * four for the others. onCommand maps the reply to a garrison view, a unit screen, or a second
 * dialog under command 2 (make the city current) or command 10 (remove it). loadResources must run
 * before drawing, and unload clears the texts and restores screen 3.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TeamMenu extends Widget {
    public final byte menuId = 19;
    public final int barWidth = 72;
    public final int rowSpacing = 17;
    public static ResourceFile menuText;
    public static TeamMenu instance;
    public static int originX;
    public static int originY;

    public static final TeamMenu getInstance() {
        if (TeamMenu.instance == null) {
            TeamMenu.instance = new TeamMenu();
            TeamMenu.originX = (GameCanvas.screenWidth - 120 >> 1);
            TeamMenu.originY = (GameCanvas.screenHeight - 117 >> 1);
        }

        return TeamMenu.instance;
    }

    public void loadResources() {
        // Also reloads MainMenu2's shared text files and records option 4, the GarrisonPanel row
        // in MainMenu2.openSubScreen, as its last option.
        TeamMenu.menuText = new ResourceFile("/t/bm");
        MainMenu2.menuText = new ResourceFile("/t/gm");
        MainMenu2.unitText = new ResourceFile("/t/bsk");
        MainMenu2.lastOption = 4;
        GameScreen.instance.requestRedraw();
    }

    public void unload() {
        TeamMenu.instance = null;
        TeamMenu.menuText = null;
        MainMenu2.menuText = null;
        MainMenu2.unitText = null;
        Game.restoreScreen(3);
        AppHost.instance.onMenuClosed();
        GameScreen.dirty = true;
    }

    public TeamMenu() {
        super(null, (byte) 4);
        this.animated = true;
    }

    public boolean handlePointer(final int action, final int keyCode) {
        if (this.dispatchPointer(action, keyCode)) {
            return true;
        }
        if (keyCode == 8) {
            this.unload();
            return true;
        }
        if (action == 8 || keyCode == 53) {
            // The current city is offered only the first two choices, so it cannot be made current
            // again or removed.
            if (this.selected < Game.cities.size()) {
                if (this.selected == Game.player.currentCityIndex) {
                    this.showOptions((byte) 3, 2, TeamMenu.menuText.get(1, 2));
                } else {
                    this.showOptions((byte) 3, 4, TeamMenu.menuText.get(1, 2, 3, 4));
                }
            } else {
                this.child = new PurchasePanel(this);
            }
            return true;
        }
        if (this.handleUpDownKey(action, keyCode)) {
            GameScreen.instance.requestRedraw();
        }
        return true;
    }

    public void onCommand(final byte commandId, final byte choice) {
        // The inherited handling runs before the command-specific steps.
        super.onCommand(commandId, choice);
        if (commandId == 3) {
            switch (choice) {
            case 0:
                this.child = new GarrisonPanel(this, (City) Game.cities.elementAt(this.selected), false);
                break;
            case 1:
                // Unit info opens only while the city has fewer than 2 members; otherwise message
                // 9 is shown.
                if (((City) Game.cities.elementAt(this.selected)).getMemberCount() < 2) {
                    this.child = new UnitInfoScreen(this, (City) Game.cities.elementAt(this.selected));
                } else {
                    this.child = new MessageScreen(this, TeamMenu.menuText.get(9));
                }
                break;
            case 2:
                this.showOptions((byte) 2, 2, new byte[][]{TeamMenu.menuText.get(6)});
                break;
            case 3:
                this.showOptions((byte) 10, 2, new byte[][]{MainMenu2.menuText.get(47)});
                break;
            default:
                return;
            }
        } else if (commandId == 10) {
            if (choice == 0) {
                // Removing an element shifts later cities up one index in the Vector, and
                // Game.player.onCitiesChanged is called afterwards.
                Game.cities.removeElementAt(this.selected);
                Game.player.onCitiesChanged();
            }
        } else if (commandId == 2 && choice == 0) {
            // Selecting the city, recalculating the player and committing the session happen in
            // that order, before the confirmation message.
            Game.player.selectCity(this.selected);
            Game.player.recalculate();
            Game.session.commit();
            this.child = new MessageScreen(this, TeamMenu.menuText.get(10));
        }

    }

    public void show() {
        this.paint(TeamMenu.originX, TeamMenu.originY);
    }

    public void update(int x, int y) {
        Graphics g = GameCanvas.graphics;
        Widget.drawFrame(g, x, y, true, false);
        // Offsets 19 and 29 place the first row inside the frame. Each row has a 14x14 icon box
        // and a 72-pixel bar, with rows 17 pixels apart.
        x += 19;
        y += 29;
        g.setColor(0);

        int row;
        for (row = 0; row < 4; ++row) {
            g.fillRect(x, y + row * rowSpacing, 14, 14);
            g.fillRect(x + 17, y + row * rowSpacing, barWidth, 14);
        }

        g.setColor(8355711);
        // The title sits 2 pixels below the frame origin (y - 27 after the +29 shift). Text rows
        // then move down 2 pixels and centre on textX, the middle of the 72-pixel bar.
        FontRenderer.drawTextAligned(g, GameCanvas.centerX, y - 27, TeamMenu.menuText.get(0), 1, 1);
        y += 2;
        int textX = x + 17 + 36;

        for (row = 0; row < Game.cities.size(); ++row) {
            GameScreen.drawKindIcon(x + 1, y + row * rowSpacing - 1, (byte) 23);
            FontRenderer.drawTextAligned(g, textX, y + row * rowSpacing, ((City) Game.cities.elementAt(row)).name, 1, 1);
        }

        // Rows without a city show placeholder text 12.
        for (row = Game.cities.size(); row < 4; ++row) {
            FontRenderer.drawTextAligned(g, textX, y + row * rowSpacing, TeamMenu.menuText.get(12), 1, 1);
        }

        g.setColor(16777215);
        // Marker text 11 goes on the current city's row, at 11 pixels left of the frame origin.
        FontRenderer.drawText(g, x - 19 - 11, y + Game.player.currentCityIndex * rowSpacing, TeamMenu.menuText.get(11), 1);
    }

    /**
     * The focus boxes use the same 19 and 29 offsets as update; selected 3 places them 29 + 51 =
     * 80 pixels below the origin.
     */
    public void paintOverlay(final int x, final int y) {
        this.drawFocusRect(x + 19, y + 29 + this.selected * rowSpacing, 13, 13);
        this.drawFocusRect(x + 19 + 17, y + 29 + this.selected * rowSpacing, 71, 13);
    }
}
