/*
 * Drives the game's single canvas. Outside the blinking splash, it sends key events and repaints
 * to the active menu, the world view, the loading step or the ending sequence, based on the shared
 * Game.screen code. In the world (screen 3) it turns keypad and quick-slot input into game actions
 * and draws the 26-pixel HUD panel below the view. Each HUD piece is repainted only when its dirty
 * flag is set, and the flag is cleared afterwards. Loading runs on a thread started by
 * startLoading, and the ending, staff roll and closing title share frame, endPhase, stage and
 * popupTimer as counters.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends GameCanvas implements Runnable, GameListener {
    /**
     * Fill colours for the popup's marker, indexed by the item's colorIndex.
     */
    private static final int[] palette = {0,0x3f7fff,0xff0000,0xff00,0xffffff,0xbfbfbf};
    public static GameScreen instance = null;
    /**
     * Width and height of the area above the HUD panel; resetClip clips to this area, so the
     * 26-pixel panel strip is outside it.
     */
    public static int viewWidth;
    public static int panelY;
    /**
     * Left edge of a 16-pixel-wide box centred on the view, e.g. (240-16)>>1 = 112.
     */
    public static int centerX2;

    public static int halfPanelY;
    /**
     * Forces drawHud to repaint the whole panel and every part of it; drawHud clears it at the end
     * of each call.
     */
    public static boolean dirty;
    public static boolean dirtyBar;
    public static boolean dirtyItem;
    public boolean dirtyHealth;
    public boolean dirtyMana;
    /**
     * Makes the next paint of a menu screen refresh the HUD and invalidate the widget, or reload
     * MainMenu on screen 2, exactly once.
     */
    private boolean initPending;
    private byte blinkTick;
    /**
     * Frames left for the item popup; the ending sequence reuses it as its sprite animation
     * counter.
     */
    public int popupTimer;
    private ItemSlot currentItem;
    private Image popupImage;
    private Image toastImage;
    private int toastTimer;
    /**
     * Set when a new toast replaces one still showing, so drawHud skips drawing for one frame.
     */
    private boolean toastSkip;
    public ResourceFile stage;
    /**
     * Per-screen frame counter for the intro, the ending's closing curtain and each staff-roll
     * page.
     */
    public int frame;
    private SpriteSheet endSprites;
    private int endPhase;
    private int endStep;
    private boolean skipRequested;
    public static boolean showSplash;
    public static int splashTick;

    /**
     * Creates the shared canvas on first use; the constructor also sets the static layout fields
     * read by the other screens.
     */
    public static GameScreen getInstance() {
        if(instance == null)
            instance = new GameScreen();
        return instance;
    }

    /**
     * Derives the layout from the canvas size; for 240x320 this gives panelY 294, centerX2 112 and
     * halfPanelY 147.
     */
    public GameScreen() {
        viewWidth = screenWidth;
        panelY = screenHeight - 26;
        centerX2 = viewWidth - 16 >> 1;
        halfPanelY = panelY >> 1;
        popupTimer = 0;
    }

    /**
     * Thread body started by startLoading; it does the work only while the loading screen (1) is
     * active.
     */
    public void run() {
        if(Game.screen==1)
            advanceState(super.loadMode);
    }

    /**
     * Shows the blinking splash until the next key press, and marks everything dirty so the
     * resumed screen redraws in full.
     */
    public void pauseGame() {
        if(Game.screen==2)
            SoundPlayer.playPending();
        showSplash = true;
        dirty = true;
        initPending = true;
        loadStep = 3;
    }

    /**
     * Maps key code -7 to 8, the value of '\b', so on screen 3 it reaches the '\b' case of
     * handleKey.
     */
    public void keyPressed(int n) {
        if(n==-7)
            n = 8;
        handlePress(n);
    }

    /**
     * On the world screen, a release while a key is marked held records that key in heldKey.
     * Otherwise it calls Game.advance, but only when the player state is 2.
     */
    public void keyReleased(int n) {
        if(Game.screen!=3) return;
        if(super.keyHeld) {
            super.heldKey = n;
        } else if(Game.player.state==2) {
            Game.advance();
        }
    }

    /**
     * Keypad digits mirror the game actions: 2, 4, 6 and 8 are directions and 5 is fire. 1, 3, 7
     * and 9 trigger the four quick slots, in that order. ga is 0 when getGameAction rejected the
     * code, so such keys always reach the key-code switch.
     */
    private void handleKey(int ga, int kc) {
        switch (ga) {
            case UP: Game.runAction((byte)1); return;
            case RIGHT: Game.runAction((byte)4); return;
            case DOWN: Game.runAction((byte)2); return;
            case LEFT: Game.runAction((byte)3); return;
            case FIRE: fireAction(); return;
            default:
                switch(kc) {
                    case '1': useSlot(0); break;
                    case '2': Game.runAction((byte)1); break;
                    case '3': useSlot(1); break;
                    case '4': Game.runAction((byte)3); break;
                    case '5': fireAction(); break;
                    case '6': Game.runAction((byte)4); break;
                    case '7': useSlot(2); break;
                    case '8': Game.runAction((byte)2); break;
                    case '9': useSlot(3); break;
                    case '0':
                        if(Game.player.state != 7 && Game.player.state != 6) {
                            Game.player.collect();
                            dirty = true;
                        }
                        break;
                    case '*':
                        if(Game.player.state == 1 && Game.hud.nearMonsterLevel < 7)
                            Game.openScreen((byte)3,(byte)11,(byte)3);
                        break;
                    case '#':
                        if(Game.player.state != 7 && Game.player.state != 6) {
                            Game.inventory.selectNextPotion();
                            dirtyItem = true;
                        }
                        break;
                    case '\b': if(Game.player.state == 1) Game.changeScreen((byte)6); break;
                }
        }
    }

    /**
     * Attacks with code 0, but not in player states 6 or 7, not while Game.isStepping is true, and
     * not while the menu reports busy.
     */
    private void fireAction() {
        if(Game.player.state == 7 || Game.player.state == 6) return;
        if(Game.isStepping()) return;
        if(MenuScreen.instance.isBusy()) return;
        Game.attack((byte)0);
    }

    /**
     * A negative code is an empty slot, and a positive cooldown blocks use. Code 13 calls
     * useUnit(3); code 2 goes straight to attack(2).
     */
    private void useSlot(int idx) {
        byte slot = Game.quickKeys[idx];
        if(slot < 0) return;
        if(Game.cooldowns[idx] > 0) return;
        boolean isUnit = slot / 10 > 0;
        if(isUnit) {
            Game.player.useUnit((byte)(slot % 10));
        } else {
            Game.attack(slot);
        }
    }

    
    /**
     * While the splash is on, it only blinks the text: it is shown for ticks 0 to 399, hidden for
     * 400 to 799, and so on. Every other path stores g in the shared graphics field, so the static
     * draw helpers can use it.
     */
    public void paint(Graphics g) {
        if(showSplash) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            splashTick++;
            if(splashTick / 400 % 2 == 0) {
                g.setColor(0xffffff);
                FontRenderer.drawTextAligned(g, centerX, centerY, Resources.commonText.get(39), 0, 1);
            }
        } else {
            graphics = g;
            Game.display.flush();
            switch(Game.screen) {
                case 8: finishTransition(StartupScreen.getInstance());StartupScreen.getInstance().redraw();break;
                case 5: finishTransition(MainMenu2.getInstance());MainMenu2.getInstance().show();break;
                case 6: finishTransition(UpgradeScreen2.getInstance());UpgradeScreen2.getInstance().repaintPanel();break;
                case 7: finishTransition(ShopMenu.getInstance());ShopMenu.getInstance().startLoad();break;
                case 9: finishTransition(TeamMenu.getInstance());TeamMenu.getInstance().show();break;
                case 2:
                    if(initPending) {
                        MainMenu.instance.reload();
                        initPending = false;
                    }
                    MainMenu.instance.update();
                    break;
                case 1: drawLoading(graphics,centerY,true);break;
                case 3:
                    // The order of world update and world draw depends on AppHost.loaded; when
                    // loaded is set, Game.setup also runs each frame.
                    if(AppHost.loaded) {
                        Game.updateWorld();
                        Game.drawWorld();
                    } else {
                        Game.drawWorld();
                        Game.updateWorld();
                    }
                    if(AppHost.loaded)
                        Game.setup(true,true);
                    Game.hud.refresh();
                    drawHud();
                    break;
                case 4:
                    MenuScreen.instance.prepare();
                    MenuScreen.instance.tick();
                    MenuScreen.instance.draw(graphics);
                    break;
                case 12: drawEnding();break;
                case 13: drawCredits();break;
                case 14: drawTitleText();break;
                case 10: drawIntro();break;
                case 11: finishTransition(null);Game.hud.drawOverlay();break;
            }
            AppHost.instance.afterPaint();
        }
    }

    /**
     * Draws part of a frame from the shared frame tables. Each frameSet gives the table offset,
     * and images are looked up per set.
     */
    public static void drawSprite(byte frameSet,byte frameNo,byte part,int dx,int dy) {
        drawImages(Resources.frameData, Resources.frameSets[frameSet], (byte)8, (byte)0, Resources.frameImages, true, frameNo,part,dx,dy);
    }

    public static void drawSpriteSheet(byte sheet,byte anim,byte frameNo,byte part,int dx,int dy) {
        drawImages(Resources.spriteData[sheet][anim],0,(byte)6, sheet,Resources.spriteImages,true,frameNo,part,dx,dy);
    }
    public static byte drawSpriteIndexed(byte sheet,byte anim,byte frameNo,byte rev,int dx,int dy) {
        return drawImages(Resources.spriteIndex[sheet][anim],0,(byte)4, sheet,Resources.spriteIndexImages,true,frameNo,rev,dx,dy);
    }

    /**
     * Returns true for a negative index without drawing anything. With flag false, it skips the
     * first layout table (a frame count, then four length-prefixed parts per frame) and reads the
     * second one. It returns false when index is not below that table's frame count.
     */
    public static boolean drawIfValid(boolean flag,byte index,int dx,int dy) {
        if(index<0) return true;
        byte[] d = Resources.layoutData;
        int pos = 0;
        if(!flag) {
            // skip the first layout table
            byte total = d[pos++];
            for(int i=0;i<total;i++) {
                for(int j=0;j<4;j++) {
                    int len = 4 * d[pos++];
                    pos += len;
                }
            }
        }
        if(index<d[pos]) {
            drawImages(Resources.layoutData, pos, (byte)33, (byte)0, Resources.layoutImages, false, index,(byte)1,dx,dy);
            return true;
        }
        return false;
    }

    public static void drawIcon(byte idx,int dx,int dy) {
        drawImages(Resources.iconData, 0, (byte)4, (byte)0, Resources.iconImages, false, idx,(byte)1,dx,dy);
    }

    /**
     * Skips group entries to reach the requested group. Each group is a count byte followed by
     * entries, and each entry is a length byte, length*4 bytes and 3 more bytes. The table from
     * that point is then drawn as a frame table, and its frame count is returned, or 0 for a
     * negative set.
     */
    public static byte drawAnimation(int set,byte group,int frameNo,int dx,int dy) {
        if(set<0) return 0;
        byte[] dat = Resources.itemSprites[set];
        int pos = 0;
        for(int i=0;i<group;i++) {
            byte cnt = dat[pos++];
            for(int j=0;j<cnt;j++) {
                int len = dat[pos++] * 4;
                pos += len;
                pos += 3;
            }
        }
        return drawImages(dat, pos, (byte)33, (byte)0, Resources.layoutImages, false, (byte)frameNo,(byte)1,dx,dy);
    }

    /**
     * Table layout at off: a frame-count byte, then for each frame four parts, each a count byte
     * followed by 4-byte entries (set, image, x offset, y offset). part is 1-based. The frame
     * count is returned in all cases, and nothing is drawn when frameNo is not below it.
     */
    public static byte drawImages(byte[] arr, int off, byte setSize, byte setBase, Object[] imgs, boolean nested, byte frameNo, byte part, int dx, int dy) {
        if(arr==null) return 0;
        int pos = off;
        if(frameNo>=arr[pos]) return arr[pos];
        pos++;
        // each frame holds four parts of 4-byte entries
        for(int i=0;i<frameNo;i++) {
            for(int j=0;j<4;j++) {
                int len = arr[pos++] * 4;
                pos += len;
            }
        }
        for(int k=0;k<part-1;k++) {
            int len = arr[pos++] * 4;
            pos += len;
        }
        byte count = arr[pos++];
        Image[] em;
        int imgIdx;
        for(int i=0;i<count;i++) {
            // The low 7 bits select the set, a set high bit adds setSize, and setBase skips
            // 2*setSize sets. For example, setSize 6, setBase 2 and byte 0x83 give 3+6+24 = 33.
            int setIdx = (arr[pos]&0x7f) + (arr[pos] >> 7 == 0 ? (byte)0 : setSize) + setBase*setSize*2;
            // Nested arrays hold one Image[] per set, indexed by the second byte. Flat arrays add
            // the second byte to the set index instead.
            if(nested) { em = (Image[])imgs[setIdx]; imgIdx = arr[pos+1]; }
            else { em = (Image[])imgs; imgIdx = setIdx + arr[pos+1]; }
            if(imgIdx!=-1 && em!=null && em[imgIdx]!=null) {
                // Anchor 20 is TOP|LEFT, so entry offsets place the image's top-left corner.
                graphics.drawImage(em[imgIdx],dx+arr[pos+2],dy+arr[pos+3],20);
            }
            pos+=4;
        }
        return arr[off];
    }
    public final void startLoading(byte mode,boolean flag) {
        super.setLoading(flag);
        super.loadMode = mode;
        // loadMode must hold the mode before screen becomes 1 and the thread starts, because run
        // only reads it while screen is 1.
        Game.screen = 1;
        // The thread runs the static instance, whose run calls advanceState; advanceState sets
        // loadMode back to -1 when it finishes.
        new Thread(instance).start();
        AppHost.instance.beginLoading();
    }

    public final void requestRedraw() {
        dirty = true;
        initPending = true;
    }

    /**
     * Called from paint for menu screens. While initPending is set, it redraws the HUD under the
     * menu, invalidates the widget's children, then clears the flag.
     */
    private void finishTransition(Widget g) {
        if(initPending) {
            Game.hud.refresh();
            drawHud();
            if(g != null)
                g.invalidateChildren();
            initPending = false;
        }
    }

    public final void drawSkillIcon(byte skill, int dx, int dy) {
        // Shifts the strip left by skill cells so only the 12x12 cell for skill falls inside the
        // clip.
        graphics.setClip(dx,dy,12,12);
        graphics.drawImage(Resources.sprites.lifeStrip, dx-12*skill, dy, 20);
        resetClip();
    }

    /**
     * Draws one 12x12 unit image clipped to its cell. resetClip then drops the clip back to the
     * view area, which leaves out the panel strip.
     */
    public final void drawUnitIcon(byte type, int dx, int dy) {
        graphics.setClip(dx,dy,12,12);
        graphics.drawImage(Resources.sprites.unitIcons[type], dx, dy, 20);
        resetClip();
    }

    public final void resetClip() {
        graphics.setClip(0,0,viewWidth,panelY);
    }

    /**
     * Unlike resetClip, this restores a full-screen clip. For example, kind 9 uses row 8 and
     * shifts the strip up 96 pixels.
     */
    public static final void drawKindIcon(int dx, int dy, byte kind) {
        graphics.setClip(dx,dy,12,12);
        // The strip holds 12-pixel rows. From 8 upward the row is one less than the kind.
        int row = kind < 8 ? kind : kind-1;
        graphics.drawImage(Resources.iconStrip, dx, dy-row*12, 20);
        graphics.setClip(0,0,screenWidth,screenHeight);
    }

    public void drawHud() {
        // Centres the 120-pixel-wide panel horizontally; dy is the panel top, equal to panelY.
        int dx = (screenWidth-120)>>1;
        int dy = screenHeight - 26;
        Player2 p = Game.player;
        if(p.poisonTurns > 0 || p.burnTurns > 0) {
            // blinkTick runs 1 to 8 and is then reset. Icons are drawn on ticks 1 to 4, so they
            // blink at half duty.
            blinkTick++;
            if(blinkTick < 5) {
                graphics.setClip(0,0,screenWidth,screenHeight);
                int c = 0;
                if(p.poisonTurns>0) {
                    // Anchor 36 is BOTTOM|LEFT, so the icons sit just above the panel. The burn
                    // icon moves 12 pixels right when the poison icon is also shown.
                    graphics.drawImage(Resources.statusIcons[0], dx+2, dy-2, 36);
                    c++;
                }
                if(p.burnTurns > 0) graphics.drawImage(Resources.statusIcons[1], dx+2+12*c, dy-2, 36);
            }
            if(blinkTick>=8) blinkTick=0;
        }
        // The popup stays while its timer runs and the item's state is not 7. Otherwise clearPopup
        // drops it, so the next showItemPopup builds a new image.
        if(popupTimer>0 && currentItem!=null && currentItem.state != 7) {
            int w = screenWidth - popupImage.getWidth();
            graphics.drawImage(popupImage, w, 0, 20);
            graphics.setColor(0xff3f2f);
            // Example: life 5 of 8 gives 28*4/8-1 = 13 pixels.
            graphics.fillRect(w+27+2, 18+2, (28*(currentItem.life-1)/currentItem.maxLife)-1, 2);
            popupTimer--;
        } else clearPopup();
        // When a new toast has just replaced an old one, nothing is drawn this frame. The image is
        // released once the timer reaches zero.
        if(toastSkip) toastSkip = false;
        else if(toastTimer>0){
            graphics.setClip(0,0,screenWidth,screenHeight);
            graphics.drawImage(toastImage, centerX, dy-16, 17);
            toastTimer--;
        } else {
            toastImage = null;
        }
        if(dirty) drawPanel(dx,dy);
        if(dirty || dirtyHealth) {
            // Fill width out of 41 pixels; hp 30 of 60 gives 20. The clip limits the bar graphic
            // to the filled part, and drawBar blacks out the rest.
            int col = p.hp*41/p.maxHp;
            graphics.setClip(dx+17,dy+2,col,3);
            graphics.drawImage(Resources.sprites.hudParts[0], dx, dy, 20);
            drawBar(col, dx+17,dy+2);
            dirtyHealth = false;
        }
        if(dirty || dirtyMana) {
            int col = p.mp*41/p.maxMp;
            graphics.setClip(dx+62,dy+2,col,3);
            graphics.drawImage(Resources.sprites.hudParts[4], dx+60, dy, 20);
            drawBar(col, dx+62,dy+2);
            dirtyMana = false;
        }
        if(dirty || dirtyItem) {
            // With nothing selected, it first tries to select a potion. If none is found, the item
            // cell is blacked out instead.
            if(Game.inventory.selected<0) {
                Game.inventory.selectNextPotion();
            }
            if(Game.inventory.selected>-1) {
                Item2 sel = Game.inventory.getCurrent();
                if(sel!=null){
                    drawKindIcon(dx+96, dy+9, sel.kind);
                    if(sel.count>1) NumberDraw.drawNumber(graphics, sel.count,dx+108, dy+14, 8, 0);
                }
            } else {
                    graphics.setClip(dx+97,dy+9,12,12);
                    graphics.setColor(0);
                    graphics.fillRect(dx+97,dy+9,12,12);
            }
            dirtyItem = false;
        }
        if(dirty || dirtyBar) {
            // Fill width out of 116 pixels, kept at least 1. For example, exp 50 of 200 gives 29.
            int col = p.exp*116/p.expMax;
            col = col<1?1:col;
            graphics.setClip(dx+1,dy+26-2,120,2);
            graphics.setColor(0);
            graphics.fillRect(dx+1,dy+26-2,118,2);
            graphics.setColor(0x6ebfbf);
            graphics.fillRect(dx+2,dy+26-1,col,1);
            dirtyBar = false;
        }
        // Four quick-slot cells, 22 pixels apart, starting 8 pixels into the panel.
        for(byte i = 0; i<4; i++) {
            drawSlot(i,dx+8+22*i,dy+9);
        }
        resetClip();
        dirty = false;
    }

    /**
     * Every call restarts the 24-frame timer, even the early returns. When flag is set and an item
     * is already shown, that item stays. The image is rebuilt only when the slot changes.
     */
    public final void showItemPopup(ItemSlot slot, boolean flag) {
        popupTimer = 24;
        if(flag && currentItem!=null) return;
        if(currentItem == slot) return;
        currentItem = slot;
        // Text width plus 16, kept between 66 and screenWidth-20 pixels.
        int w = Math.min(Math.max(textWidth(currentItem.info.name)+16,66),screenWidth-20);
        popupImage = Image.createImage(w,28);
        Graphics gc = popupImage.getGraphics();
        w = popupImage.getWidth();
        int h = popupImage.getHeight();
        gc.setColor(0);
        gc.fillRect(0,0,w,h);
        gc.setColor(0xffffff);
        byte[] txt = currentItem.info.name;
        FontRenderer.drawTextAligned(gc,(w-textWidth(txt))/2+1,5,txt,0,4);
        gc.setColor(palette[currentItem.info.colorIndex]);
        gc.fillRect(59,19,3,4);
        gc.setColor(0xdcc364);
        gc.drawRect(1,1,w-3,h-3);
        gc.drawRect(27,18,29,5);
        gc.drawImage(Resources.barImage,4,17,20);
        NumberDraw.drawNumber(gc,currentItem.level,25,17,8,0);
    }

    /**
     * texty first sets how many HUD frames the toast stays. It is then reused as the x offset that
     * centres the text in the box: for text 60 pixels wide the box is 76 and the offset is 9.
     */
    public final void showToast(byte[] txt, int texty, int mw) {
        if(toastTimer>0) {
            toastSkip = true;
        }
        toastTimer = texty;
        int w1 = textWidth(txt);
        int w = Math.min(w1+16,screenWidth-20);
        texty = (w-w1)/2+1;
        toastImage = Image.createImage(w,16);
        Widget.drawBox(toastImage.getGraphics(), 0,mw,w,16,txt,texty,0,0,0xffffff);
    }

    public void clearPopup() {
        currentItem = null;
        popupImage = null;
    }


    /**
     * Negative cooldowns are drawn only during a full repaint. A positive cooldown covers the icon
     * with the fill image to a height of 12*cnt/max, e.g. 5 of 10 gives 6 pixels.
     */
    private void drawSlot(byte idx, int dx, int dy) {
        byte slot = Game.quickKeys[idx];
        if(slot<0) return;
        boolean isUnit = slot/10>0;
        int num = 1;
        // Codes of 10 and above are units, with the unit slot in the ones digit. Lower codes
        // are skills, numbered from 1.
        byte icon = isUnit ? (byte)(slot % 10) : (byte)(slot - num);
        int cnt = Game.cooldowns[idx];
        if(cnt<0 && !dirty) return;
        short max = 0;
        if(isUnit) {
            drawUnitIcon(Game.player.unitSlots.images[icon], dx, dy);
            max = Game.player.unitSlots.maxCooldowns[icon];
        } else {
            drawSkillIcon(icon, dx, dy);
            max = Game.player.cooldownOf(icon);
        }
        if(cnt>0) {
            graphics.setClip(dx-5,dy+2,5,7);
            graphics.setColor(0);
            graphics.fillRect(dx-5,dy+2,5,7);
            graphics.setClip(dx,dy,12,12*cnt/max);
            graphics.drawImage(Resources.fillImage, dx, dy, 20);
        } else {
            // Shows the slot's key digit: idx 0, 1, 2 and 3 give 1, 3, 7 and 9, matching
            // handleKey.
            num = 1 + (idx>>1)*2 + idx*2;
            NumberDraw.drawNumber(graphics,num,dx-5,dy+2,4,0);
        }
        resetClip();
    }

    /**
     * Blacks out the unfilled 41-width pixels after the fill; a full bar needs nothing.
     */
    private void drawBar(int width, int dx, int dy) {
        if(width>=41) return;
        int mx = dx+width;
        width = 41-width;
        if(width>41) width = 41;
        graphics.setClip(mx,dy,width, 3);
        graphics.setColor(0);
        graphics.fillRect(mx,dy,width,3);
        resetClip();
    }

    /**
     * Clears the whole 26-pixel strip, then lays out the bar frames, slot frames and item frame.
     * On screens wider than 120 it also draws the side image twice: right-anchored at the panel's
     * left edge and left-anchored at its right edge.
     */
    private void drawPanel(int dx, int dy) {
        Image[] n = Resources.sprites.hudParts;
        graphics.setClip(0,0,screenWidth,screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0,dy,screenWidth,26);
        graphics.drawImage(n[0], dx, dy, 20);
        graphics.drawImage(n[4], dx+60, dy, 20);
        graphics.drawImage(n[1], dx, dy+7, 20);
        graphics.drawImage(n[1],dx+119,dy+7,20);
        for(int i=0;i<4;i++) graphics.drawImage(n[2],dx+1+22*i,dy+7,20);
        graphics.drawImage(n[3],dx+89,dy+7,20);
        if(screenWidth>120) {
            graphics.drawImage(Resources.panelImage,dx,dy, 24);
            graphics.drawImage(Resources.panelImage,dx+120,dy, 20);
        }
    }

    /**
     * Mode 1 loads the shared sprites and title sound and opens the title menu. Mode 2 drops the
     * menus and loads player and HUD sprites plus the saved map state. Mode 3 loads world sprites
     * and moves on to screen 2.
     */
    private void advanceState(byte a){
        switch (a) {
            case 3: {
                Resources.sprites.loadWorldSprites();
                Game.display.setup(Game.playerX,Game.playerY,Game.playerFacing);
                Game.hud.clear();
                Game.changeScreen((byte)2);
                break;
            }
            case 2: {
                MainMenu.release();
                Resources.sprites.unloadMenus();
                SoundPlayer.unloadSound((byte)1);
                Resources.sprites.loadPlayerSprites();
                Resources.sprites.loadHudSprites();
                Game.loadState(Game.mapIndex,Game.playerX,Game.playerY,Game.playerFacing);
                break;
            }
            case 1: {
                Resources.sprites.loadSprites();
                SoundPlayer.stopIfPlaying();
                SoundPlayer.loadSound((byte)1);
                SoundPlayer.primarySound = (byte[])SoundPlayer.soundCache[1];
                SoundPlayer.playPending();
                Game.display.openTitleMenu();
                break;
            }
        }
        // Reset for every mode, including unknown ones, so a later run does not repeat it.
        super.loadMode = -1;
    }

    /**
     * Frames 0 to 4 close five bands from the top of each fifth of the screen: at height 320 the
     * bands are 64 apart and grow 12 pixels per frame. Frames 5 to 42 show a text with a darker
     * copy one pixel down-right, passing a count that grows by two each frame. Frame 43 starts
     * loading mode 1.
     */
    private void drawIntro() {
        graphics.setClip(0,0,screenWidth,screenHeight);
        graphics.setColor(0);
        if(frame<5){
            int x = 5;
            int n = screenHeight/x;
            x = n/x;
            for(int i=0;i<5;i++) {
                graphics.fillRect(0,n*i,screenWidth,x*frame);
            }
        } else if(frame<43) {
            graphics.fillRect(0,0,screenWidth,screenHeight);
            byte[] txt = Resources.commonText.get(37);
            int m = FontRenderer.measureWidth(txt);
            graphics.setColor(0x5f3f3f);
            FontRenderer.drawGlyphs(graphics,centerX-m/2+1,centerY-20+1,200,1,txt,0,0,(frame-5)*2);
            graphics.setColor(0xff3f3f);
            FontRenderer.drawGlyphs(graphics,centerX-m/2,centerY-20,200,1,txt,0,0,(frame-5)*2);
            Game.player.drawLabel(centerX,centerY+20);
        } else {
            Resources.sprites.releaseTitle();
            Resources.sprites.releaseIntro();

            SoundPlayer.unloadSound((byte)16);
            GameScreen.instance.startLoading((byte)1,false);
        }
        frame++;
    }

    /**
     * popupTimer cycles 11 down to -96: sprite frame 1 for 12 frames, then frame 0 for 96. On
     * screens taller than 270 the sprite moves 29 pixels lower.
     */
    private void drawEnding(){
        graphics.setColor(0);
        graphics.fillRect(0,0,screenWidth,screenHeight);
        endSprites.draw(graphics,(byte)(popupTimer<0?0:1),(byte)1,centerX,27+(screenHeight>270?29:0));
        if(popupTimer > -96)
            popupTimer--;
        else popupTimer = 11;
        // endPhase starts at -1, so the first phase begins as soon as MenuScreen reports finished.
        // After that, a phase advances only on a key press, and only before closing starts.
        if((endStep != 100 && skipRequested) || endPhase == -1){
            skipRequested = false;
            if(MenuScreen.isFinished())
                endPhase++;
        }
        // When the phases reach the text's size, closing starts: endStep 100 marks it and frame
        // restarts at -6.
        if(endPhase>=stage.size() && endStep != 100){
            frame = -6;
            endStep = 100;
        }
        int k = 0;
        // The first byte of the current script line picks the scene argument: 39 gives -2, 124
        // gives 1, and any other byte 0.
        switch (MenuScreen.line[0]){
            case 39:
                k = -2;
                break;
            case 124:
                k = 1;
                break;
        }
        MenuScreen.drawScene(graphics,(byte)k);
        if(endStep==100){
            // Each frame covers 6+frame tenths of the screen from both the top and the bottom,
            // which is nothing at -6 and most of the screen at 0. The staff roll starts in the
            // same call that frame reaches 1.
            if(frame<1){
                int x = screenHeight/10;
                graphics.setColor(0);
                for(int i=0;i<(7 + frame);i++){
                    graphics.fillRect(0,0,screenWidth,x*i);
                    graphics.fillRect(0,screenHeight - (x*i),screenWidth,x*i);
                }
                frame++;
            }
            if(frame>0){
                stage = null;
                Resources.stageRef = null;
                startStaffRoll();
                Game.openScreen((byte)3,(byte)13,(byte)1);
            }

        }
    }

    /**
     * Sets up the state drawEnding reads; it has to run before screen 12 is painted.
     */
    public final void initEnding() {
        popupTimer = 11;
        frame = 0;
        endPhase = -1;
        endStep = -1;
        stage = new ResourceFile("/t/ed");
        endSprites = new SpriteSheet("/img/endspr","/img/end");
    }

    /**
     * Eight pages of ten lines, each shown for 21 frames. The grey fades in as 50, 100, 150, stays
     * white for frames 3 to 14, fades out as 255, 205, 155, and is black from frame 18. Null lines
     * are skipped.
     */
    private void drawCredits(){
        graphics.setColor(0);
        graphics.fillRect(0,0,screenWidth,screenHeight);
        if(endPhase>=8) {
            finishEnding();
            return;
        }
        int idx = endPhase * 10;
        if(frame<3){
            graphics.setColor(50+50*frame,50+50*frame,50+50*frame);
        } else if(frame<15){
            graphics.setColor(0xffffff);
        } else if(frame<18){
            graphics.setColor(255-50*(frame-15),255-50*(frame-15),255-50*(frame-15));
        } else graphics.setColor(0);
        int y = centerY - 60;
        for(int i=0;i<10;i++){
            byte[] line = stage.get(idx+i);
            if(line!=null){
                FontRenderer.drawTextAligned(graphics,centerX,y+(13*i),line,0,1);
            }
        }
        if(frame<20) frame++;
        else if(endPhase<8){
            endPhase++;
            frame = 0;
        }
    }

    /**
     * Replaces the ending text with the staff-roll text, starting at page 0.
     */
    private void startStaffRoll(){
        stage = new ResourceFile("/t/stf");
        frame = 0;
        endPhase = 0;
    }

    /**
     * Drops the ending's resources and script state, then opens the closing title screen (14).
     */
    private void finishEnding(){
        endSprites = null;
        stage = null;
        MenuScreen.script = null;
        MenuScreen.line = null;
        SoundPlayer.reset();
        SoundPlayer.unloadSound((byte)17);
        Game.openScreen((byte)3,(byte)14,(byte)1);
    }

    /**
     * Picks text 57 when Game.clearCount is above zero, otherwise 56.
     */
    private void drawTitleText(){
        graphics.setColor(0);
        graphics.fillRect(0,0,screenWidth,screenHeight);
        graphics.setColor(0xffffff);
        FontRenderer.drawTextAligned(graphics,centerX,centerY-20,Resources.commonText.get(Game.clearCount > 0 ? 57 : 56),0,1);
        FontRenderer.drawTextAligned(graphics,centerX,centerY+10,Resources.commonText.get(41),0,1);
    }

    /**
     * The first key only dismisses the splash. Keys are ignored while the host is missing or
     * paused. A code that getGameAction rejects leaves ga at 0.
     */
    private void handlePress(int code) {
        if(showSplash) {
            showSplash = false;
            return;
        }
        if(AppHost.instance==null || AppHost.paused) return;
        super.keyHeld = true;
        int ga = 0;
        try {
            ga = getGameAction(code);
        } catch (IllegalArgumentException e) { }
        switch (Game.screen) {
            case 14:
                // On the closing title, fire or '5' opens screen 9.
                if(ga== FIRE || code=='5')
                    Game.openScreen((byte)9,(byte)2);
                break;
            case 8: StartupScreen.getInstance().handlePointer(ga,code);break;
            case 5: MainMenu2.getInstance().handlePointer(ga,code);break;
            case 6: UpgradeScreen2.getInstance().handlePointer(ga,code);break;
            case 7: ShopMenu.getInstance().handlePointer(ga,code);break;
            case 2: MainMenu.instance.handlePointer(ga,code);break;
            case 9: TeamMenu.getInstance().handlePointer(ga,code);
            case 4: MenuScreen.handleKey(ga,code);break;
            case 3: handleKey(ga,code);break;
            case 12: skipRequested = true;break;
            case 11: Game.openScreen((byte)3,(byte)3,(byte)1);
            dirty = true;break;
        }
    }

    /**
     * Sums glyph widths: a byte with the high bit set counts 9 pixels and also consumes the next
     * byte. Other bytes take their width from charWidths, indexed from the space character, or 6
     * when out of range.
     */
    public static int textWidth(byte[] txt) {
        int w = 0, c;
        for(int i=0;i<txt.length;i++) {
            // a set high bit marks a two-byte wide glyph
            if((txt[i]&0x80)!=0) {w+=9;i++;}
            else {
                c = txt[i] - 32;
                if(c>=0 && c<FontRenderer.charWidths.length)
                    w+=FontRenderer.charWidths[c]&0xff;
                else w+=6;
            }
        }
        return w;
    }
}
