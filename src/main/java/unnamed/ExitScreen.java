/*
 * Runs the in-game system menu's three rows through Widget's selection and child handling. Saving
 * writes the current slot and reports it in a message. Returning to the title goes through a
 * yes/no question whose answer comes back to onCommand. Options opens as a child that returns
 * here.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The in-game system menu: 0 saves the game, 1 returns to the title after a yes/no question and
 * 2 opens the options (OptionsMenu returns here with selected 2). Back closes it.
 */
public final class ExitScreen extends Widget {

    public ExitScreen(Widget parent) {
        super(parent, (byte) 3);
    }

    public boolean handlePointer(int action, int keyCode) {
        if (dispatchPointer(action, keyCode)) {
            return true;
        }
        if (keyCode == 8) {
            this.parent.closeChild(0);
            return true;
        }
        if (action == 8 || keyCode == 53) {
            switch (this.selected) {
            case 0:
                // The save is written before the message appears, so the message follows a
                // finished write.
                Game.session.commit();
                this.child = new MessageScreen(this, MainMenu2.menuText.get(70));
                break;
            case 1:
                // The question uses command 2, so a yes comes back to onCommand as (2, 0).
                showOptions((byte) 2, 2, new byte[][]{MainMenu2.menuText.get(67)});
                break;
            default:
                this.child = new OptionsMenu(this, true);
                break;
            }
            return true;
        }
        handleUpDownKey(action, keyCode);
        return true;
    }

    /**
     * A yes closes the in-game menu as leaving it does, then asks for the title (transition 9).
     */
    public void onCommand(byte command, byte result) {
        closeChild(result);
        if (command == 2 && result == 0) {
            // The menu's resources are released just as request 7 releases them when the menu
            // closes. Transition 9 then reloads the title.
            MainMenu2.instance.unload(false);
            Game.openScreen((byte) 9, (byte) 2);
        }
    }

    public void update(int x, int y) {
        Graphics g = GameCanvas.graphics;
        // Title gm 12 (this row's label in MainMenu2), rows gm 64..66.
        drawOptions(g, 12, 64, x, y, false);
    }
}
