/*
 * Settings screen whose handlePointer changes the static AppHost settings in place and applies
 * each change at once, through SoundPlayer or setTheme. Only keys 52/54 or actions 2/5 change the
 * selected row's setting; every other key goes to handleUpDownKey, and so does the key that made
 * the change. Closing saves the settings and returns control through the parent's closeChild.
 * update draws the labels and current values; a frame is drawn over the game when opened from it,
 * otherwise a full background with a title. paintOverlay points at the selected row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Options menu: volume, music, sound, theme and vibration
public final class OptionsMenu extends Widget {
  /**
   * Chooses between a framed panel drawn over the game and a full background with a title text.
   */
  public boolean fromGame;
  public OptionsMenu(Widget parent, boolean fromGame) {
    super(parent, (byte) 5);
    this.fromGame = fromGame;
    this.animated = true;
  }

  /**
   * With music on, the pending track resumes; otherwise effect 2 is played as a sample of the new
   * level, and nextPlayTime is pushed 3000 ms ahead.
   */
  public void playMusic() {
    if (AppHost.musicOn)
      SoundPlayer.playPending();
    else {
      SoundPlayer.playData((byte[]) SoundPlayer.effectCache[2], false);
      SoundPlayer.nextPlayTime = System.currentTimeMillis() + 3000L;
    }
  }

  public boolean handlePointer(int action, int keyCode) {
    if (this.dispatchPointer(action, keyCode)) return true;

    if (keyCode == 53 || action == 8 || keyCode == 8) { // close
      // When vibration is on, the current state and parameter are copied into the saved ones
      // before the menu closes.
      if (AppHost.vibrate) {
        Game.savedState = Game.currentState;
        Game.savedParam = Game.currentParam;
      }

      // A failure in saveSettings is ignored so the menu still closes.
      try {
        AppHost.instance.saveSettings();
      }
      catch (Exception e) {

      }

      this.parent.selected = this.fromGame ? (byte) 2 : (byte) 2;
      this.parent.closeChild(this.parent.selected);
      return true;
    }

    // Any key outside the two horizontal pairs only moves the selection.
    if (keyCode != 52 && action != 2 && keyCode != 54 && action != 5) {
      return this.handleUpDownKey(action, keyCode);
    }

    switch (selected) {
      case 0:
        if (keyCode == 52 || action == 2) {
          // Adding maxVolume - 1 steps down without going negative: with maxVolume 5, level 0
          // becomes (0 + 4) % 5 = 4, wrapping to the top.
          AppHost.volumeLevel = (byte) ((AppHost.volumeLevel + SoundPlayer.maxVolume - 1) % SoundPlayer.maxVolume);
        }
        else if (keyCode == 54 || action == 5) {
          AppHost.volumeLevel = (byte) ((AppHost.volumeLevel + 1) % SoundPlayer.maxVolume);
        }
        SoundPlayer.setVolume(AppHost.volumeLevel);
        // Level 0 stops the player; any other level replays sound so the new volume is heard.
        if (AppHost.volumeLevel == 0) {
          SoundPlayer.stopPlayer();
         }
        else {
          playMusic();
        }
        break;
      case 1:
        // Music, sound and vibration rows toggle on either horizontal key, regardless of
        // direction.
        AppHost.musicOn = !AppHost.musicOn;
        if (!AppHost.musicOn)
          SoundPlayer.stopPlayer();
        break;
      case 2:
        AppHost.sound = !AppHost.sound;
        if (AppHost.sound) {
          SoundPlayer.playEffect((byte) 2);
        }
        break;
      case 3:
        if (keyCode == 52 || action == 2) {
          // Adding 3 modulo 4 steps back one theme: theme 0 becomes 3.
          AppHost.theme = (byte) ((AppHost.theme + 3) % 4);
        }
        else if (keyCode == 54 || action == 5) {
          AppHost.theme = (byte) ((AppHost.theme + 1) % 4);
        }

        AppHost.instance.setTheme(AppHost.theme);
        break;
      case 4:
        AppHost.vibrate = !AppHost.vibrate;
        break;
    }

    return this.handleUpDownKey(action, keyCode);
  }

  public void update(int layoutX, int layoutY) {
    int startY = GameCanvas.centerY - 36;
    Graphics g = GameCanvas.graphics;

    if (fromGame) {
      drawFrame(g, layoutX, layoutY, false, true);
      g.setColor(0);
      g.fillRect(layoutX - 15, layoutY + 15, 150, 97);
    }
    else {
      drawBackground(g);
      g.setColor(14467940);
      FontRenderer.drawText(g, GameCanvas.centerX - 20, GameCanvas.centerY - 60, Resources.commonText.get(2), 0);
    }

    g.setColor(14134162);
    for (int i = 0; i < 5; i++) {
      FontRenderer.drawText(g, GameCanvas.centerX - 67, startY + i * 18, Resources.commonText.get(26 + i), 0);
    }

    drawVolumeBar(g, GameCanvas.centerX + 30, startY, AppHost.volumeLevel);
    // The selected row is drawn white and the others grey; the volume bar applies the same rule
    // itself.
    g.setColor(this.selected == 1  ? 0xffffff : 8355711);
    drawCheckbox(g, GameCanvas.centerX + 49, startY+ 18, AppHost.musicOn);
    g.setColor(this.selected == 2  ? 0xffffff : 8355711);
    drawCheckbox(g, GameCanvas.centerX + 49, startY + 36, AppHost.sound);

    g.setColor(this.selected == 3  ? 0xffffff : 8355711);
    // Theme names are the four consecutive texts starting at 32, indexed by the theme number.
    FontRenderer.drawTextAligned(g, GameCanvas.centerX + 49, startY - 0 + 54, Resources.commonText.get(32 + AppHost.theme), 0, 1);

    g.setColor(this.selected == 4 ? 0xffffff : 8355711);
    drawCheckbox(g, GameCanvas.centerX + 49, startY + 72, AppHost.vibrate);
  }

  public void drawCheckbox(Graphics g, int x, int y, boolean checked) {
    // Texts 24 and 25 mark on and off; volume 0 reuses text 25.
    FontRenderer.drawTextAligned(g, x, y - 0, Resources.commonText.get(checked ? 24 : 25), 0, 1);
  }

  public void drawVolumeBar(Graphics g, int x, int y, int vol) {
    if (vol == 0) {
      g.setColor(this.selected == 0 ? 0xffffff : 8355711);
      FontRenderer.drawText(g, GameCanvas.centerX + 40, y - 1, Resources.commonText.get(25), 0);
    }
    else {
      g.setColor(0);
      g.fillRect(x + 1, y + 1, 35, 8);

      g.setColor(this.selected == 0 ? 0xffffff : 8355711);
      g.drawRect(x, y, 36, 9);
      // The top level fills the full 33 pixels, while lower levels get 32 * vol / maxVolume, so
      // maxVolume 5 and level 2 give 12 pixels.
      if (vol == SoundPlayer.maxVolume - 1) {
        g.fillRect(x + 2, y + 2, 33, 6);
      }
      else {
        g.fillRect(x + 2, y + 2, 32 * vol / SoundPlayer.maxVolume, 6);
      }
    }
  }

  public void paintOverlay(int layoutX, int layoutY) {
    // Rows are 18 pixels apart, starting at centerY - 36 in update, so for row 2 the pointer is at
    // centerY + 4, 4 pixels below that row's top.
    drawPointedFrame(
            GameCanvas.graphics,
            GameCanvas.centerX + 25,
            GameCanvas.centerY + 4 + 18 * (this.selected - 2),
            46,
            14134162,
            false
            );
  }
}
