/*
 * Keeps the whole game in static fields shared by the screens, the menus and AppHost's frame loop.
 * Only the HUD's last-shown values and nearMonsterLevel live on the single instance. A new or
 * loaded game fills these fields. Load mode 2 then reads the map and queues mode 3, which places
 * the player. After that, each world frame calls updateWorld and drawWorld, while runAction,
 * attack and takeFind carry out the player's moves on the same map and monster list. Stepping onto
 * a special cell hands over to another screen through setScreen. A save is a five-byte summary
 * followed by the game state; commit writes it, and load and readSlots read it back in that order.
 */
package unnamed;

import com.braberex.io.XFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game: its state, the screen flow, the world of screen 3 and the save slots. The objects
 * display (camera and title set-up), hud (HUD state and map overview), session (the save slot)
 * and actionMenu (the quick keys) are the one Game instance, each named for the role its callers
 * use it in.
 * <p>
 * The world is a map resource /map/n, one row a line: '#' wall, '.' floor, 'S' shop, 'B' smithy,
 * 'F' forge, 'T' cities, 'N' a person (scene /scn/n/k for the k-th person of map n), 'E' the
 * ending, '1'..'9' a monster of that level, '$' a find. mapIndex is the map, playerX the column,
 * playerY the row and playerFacing the facing (1 up, 2 down, 3 left, 4 right).
 */
public final class Game {

    /** World frames per turn (cooldowns fall) and per second (status, regeneration, strikes). */
    private static final int TURN = 25;
    private static final int SECOND = 50;
    /**
     * Slot n is stored in the file SAVE + n, from /sav0 to /sav2.
     */
    private static final String SAVE = "/sav";
    /**
     * Each save file starts with a summary of this many bytes. The title menu reads only these
     * bytes.
     */
    private static final int SUMMARY = 5;
    private static final int START_GOLD = 300;
    // Lines of the world texts /map/t: monster names at 0..8, then the messages.
    private static final int TEXT_LEVEL = 9;
    private static final int TEXT_FOUND = 10;
    private static final int TEXT_GOLD = 11;
    private static final int TEXT_FALLEN = 12;
    private static final int TEXT_GOT = 13;

    /**
     * All four role names point at this one object, so the HUD fields are shared whichever name a
     * caller uses.
     */
    private static final Game game = new Game();
    public static final Game display = game;
    public static final Game hud = game;
    public static final Game session = game;
    public static final Game actionMenu = game;

    /** Current GameScreen mode (1 loading ... 14 end text). */
    public static byte screen;
    /** A load mode that the frame loop starts once the running load has ended (0 = none). */
    public static volatile byte nextLoad;

    public static Player2 player;
    public static Inventory inventory = new Inventory();
    public static Inventory itemCatalog = new Inventory();
    /** The player's cities (City), at most 4. */
    public static Vector cities = new Vector();
    public static int gold;
    /** The chosen class, 0..2. */
    public static byte difficulty;
    public static byte slotIndex;
    /**
     * These are bytes, so a map can have at most 127 columns and 127 rows.
     */
    public static byte mapIndex, playerX, playerY, playerFacing;
    /** Quick keys 1, 3, 7, 9: -1 empty, 1..9 a skill code, 10+ a garrison unit (10 + slot). */
    public static byte[] quickKeys = {-1, -1, -1, -1};
    /** Cooldown turns left per quick key. */
    public static int[] cooldowns = new int[4];
    /**
     * Per slot: [0] class, [1] the level as its title (textFile entry [1]+1, the title the stats
     * panel shows), [2] gold in hundreds, [3] clears, [4] tier (level / 10); null = empty.
     */
    public static byte[][] saveSlots = new byte[3][];
    /** Number of saves present. */
    public static int saveCount;
    /** Times the game was cleared in this slot. */
    public static int clearCount;
    public static byte[] deviceId = new byte[0];
    public static String buildId = "";
    public static int sessionCount;
    /** A (state, param) pair the options panel copies when it closes with vibrate on. */
    public static byte savedState, currentState;
    public static int savedParam, currentParam;
    /** Record book: the bonus of an entry is scaled by multipliers[multiplierIndex]. */
    public static int[] multipliers = {1, 2, 3};
    public static int multiplierIndex;
    /** Record book levels: byte[] {id, level}. */
    public static Vector levelList = new Vector();

    /** hud: level of the strongest monster next to the player (0 = none). */
    public int nearMonsterLevel;
    /**
     * These are the values last marked for drawing. refresh compares against them, so only the
     * parts that changed are redrawn.
     */
    private int shownHp, shownMaxHp, shownMp, shownMaxMp, shownExp, shownExpMax;

    /** Keepsakes held, by record-book id. */
    private static byte[] owned = new byte[52];
    private static int kills;
    /**
     * Rows keep their own lengths. cell() checks each row's length, so ragged maps read as walls
     * past a row's end.
     */
    private static byte[][] map;
    private static final Vector monsters = new Vector();
    /**
     * There is one cached entry per monster level from 1 to 9.
     */
    private static final ItemSlot.Info[] monsterKinds = new ItemSlot.Info[10];
    private static ResourceFile texts;
    private static int frame;
    /**
     * These are the frames left after a fall before the game returns to the title.
     */
    private static int deathTimer;

    // ---------------------------------------------------------------- screen flow

    /** Goes to screen s now. */
    public static void setScreen(int s) {
        screen = (byte) s;
        GameScreen.instance.requestRedraw();
    }

    public static void restoreScreen(int s) {
        setScreen(s);
    }

    public static void changeScreen(byte request) {
        transition(request, (byte) 0);
    }

    public static void openScreen(byte request, byte target, byte b) {
        transition(request, target);
    }

    public static void openScreen(byte request, byte target) {
        transition(request, target);
    }

    public static void setScreen(byte request, byte target) {
        transition(request, target);
    }

    /**
     * A transition request: 2 the world has loaded (screen 3), 3 show screen target, 6 open the
     * in-game menu, 7 close it, 9 back to the title (after the end text, a clear is counted).
     */
    private static void transition(byte request, byte target) {
        // Request values that are not listed here do nothing.
        switch (request) {
            case 2:
                // loaded stays true until setup runs on the first world frame.
                AppHost.loaded = true;
                setScreen(3);
                break;
            case 3:
                setScreen(target);
                break;
            case 6:
                MainMenu2.getInstance().loadResources();
                setScreen(5);
                break;
            case 7:
                MainMenu2.instance.unload(false);
                setScreen(3);
                break;
            case 9:
                // A clear counts, and is saved at once, only when the title is reached from the
                // end text. Returning after a fall or from the menu leaves clearCount alone.
                if (screen == 14) {
                    clearCount++;
                    session.commit();
                }
                // Load mode 1 ends in openTitleMenu.
                GameScreen.instance.startLoading((byte) 1, false);
                break;
        }
    }

    /**
     * First world frame after a load: redraw the HUD panel, start the world's clock and bring the
     * record book up to date.
     */
    public static void setup(boolean redraw, boolean restartClock) {
        if (redraw) {
            GameScreen.dirty = true;
        }
        if (restartClock) {
            // Resetting the frame counter means the first cooldown tick comes a full TURN frames
            // after the world starts, and the first damage and regeneration a full SECOND.
            frame = 0;
        }
        refreshRecordBook();
        AppHost.loaded = false;
    }

    // ---------------------------------------------------------------- display

    /** Start of every paint: the whole screen may be drawn. */
    public void flush() {
        GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /** Load mode 3: the player stands at cell (x, y) facing f, ready to act. */
    public void setup(int x, int y, int f) {
        playerX = (byte) x;
        playerY = (byte) y;
        playerFacing = (byte) f;
        player.state = 1;
        // The countdown of an earlier fall is cleared, so it cannot end the new visit.
        deathTimer = 0;
    }

    /** End of load mode 1: the title menu with the save slots read. */
    public void openTitleMenu() {
        // The slots are read before the menu is built, so it shows the current saves.
        readSlots();
        MainMenu.instance = new MainMenu();
        setScreen(2);
    }

    // ---------------------------------------------------------------- hud

    /** Marks the HUD parts whose values changed since they were last drawn. */
    public void refresh() {
        Player2 p = player;
        GameScreen s = GameScreen.instance;
        // A part is marked only when either its value or its maximum differs from what was last
        // drawn.
        if (p.hp != shownHp || p.maxHp != shownMaxHp) {
            s.dirtyHealth = true;
            shownHp = p.hp;
            shownMaxHp = p.maxHp;
        }
        if (p.mp != shownMp || p.maxMp != shownMaxMp) {
            s.dirtyMana = true;
            shownMp = p.mp;
            shownMaxMp = p.maxMp;
        }
        if (p.exp != shownExp || p.expMax != shownExpMax) {
            GameScreen.dirtyBar = true;
            shownExp = p.exp;
            shownExpMax = p.expMax;
        }
        // The value is recomputed on every call from the monsters on the four side cells. Diagonal
        // monsters do not count.
        nearMonsterLevel = 0;
        for (int i = 0; i < monsters.size(); i++) {
            ItemSlot m = (ItemSlot) monsters.elementAt(i);
            if (isNext(m) && m.level > nearMonsterLevel) {
                nearMonsterLevel = m.level;
            }
        }
    }

    /** Load mode 3: no cooldowns, no popup, the whole panel to draw. */
    public void clear() {
        for (int i = 0; i < 4; i++) {
            cooldowns[i] = 0;
        }
        nearMonsterLevel = 0;
        GameScreen.instance.clearPopup();
        GameScreen.dirty = true;
    }

    /** Screen 11: the whole map above the HUD, one small square a cell. */
    public void drawOverlay() {
        Graphics g = GameCanvas.graphics;
        int w = GameScreen.viewWidth;
        int h = GameScreen.panelY;
        int cols = map[0].length;
        // The cell size fits the map with a 4 px margin each side and is capped at 6 px. A 176 by
        // 160 view with a 20 by 15 map gives min(8, 10, 6) = 6, and ox = (176 - 120) / 2 = 28.
        int size = Math.min(Math.min((w - 8) / cols, (h - 8) / map.length), 6);
        int ox = (w - size * cols) / 2;
        int oy = (h - size * map.length) / 2;
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        for (int y = 0; y < map.length; y++) {
            for (int x = 0; x < map[y].length; x++) {
                g.setColor(cellColor(map[y][x]));
                g.fillRect(ox + x * size, oy + y * size, size, size);
            }
        }
        g.setColor(0xc02020);
        for (int i = 0; i < monsters.size(); i++) {
            ItemSlot m = (ItemSlot) monsters.elementAt(i);
            g.fillRect(ox + m.x * size, oy + m.y * size, size, size);
        }
        // The player's square alternates between white and grey every 300 ms.
        g.setColor(System.currentTimeMillis() / 300 % 2 == 0 ? 0xffffff : 0x808080);
        g.fillRect(ox + playerX * size, oy + playerY * size, size, size);
    }

    // ---------------------------------------------------------------- quick keys

    /** Puts skill code (or garrison unit code, when garrison) on quick key 0..3. */
    public void assignQuickKey(int key, int code, boolean garrison) {
        // Garrison codes are offset by 10 so they never clash with skill codes 1 to 9. Slot 2
        // becomes code 12.
        byte c = (byte) (garrison ? 10 + code : code);
        // A code sits on one key only. Putting skill 3 on key 2 empties key 0 if key 0 held it,
        // and resets that key's cooldown.
        for (int i = 0; i < 4; i++) {
            if (quickKeys[i] == c) {
                quickKeys[i] = -1;
                cooldowns[i] = 0;
            }
        }
        quickKeys[key] = c;
        cooldowns[key] = 0;
        GameScreen.dirty = true;
    }

    /** Starts the cooldown (in turns) of every quick key that holds code. */
    public static void setCooldown(int code, int turns) {
        for (int i = 0; i < 4; i++) {
            if (quickKeys[i] == code) {
                // Each matching key's cooldown is set to the number of turns, and updateWorld
                // lowers it by one every TURN frames.
                cooldowns[i] = turns;
            }
        }
    }

    // ---------------------------------------------------------------- session and saving

    /** Starts a game in slot slotIndex: 0 a new one of class difficulty, 1 the saved one. */
    public void begin(int kind) {
        if (kind == 0) {
            newGame();
        } else if (!load(slotIndex)) {
            // Nothing starts when the slot cannot be read.
            return;
        }
        // Load mode 2 reads the map and then queues mode 3 through nextLoad.
        GameScreen.instance.startLoading((byte) 2, false);
    }

    /** Loads slot slotIndex (for the online menu); enter goes on into the world. */
    public void loadSlot(boolean enter) {
        if (load(slotIndex) && enter) {
            GameScreen.instance.startLoading((byte) 2, false);
        }
    }

    /** Writes the game to slot slotIndex. */
    public void commit() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int level = player.level;
            // Levels 14 and up show the stats panel's last title (textFile entry 28).
            byte[] summary = {difficulty, (byte) ((level >= 14 ? 24 : level) + 3),
                    (byte) Math.min(gold / 100, 127), (byte) Math.min(clearCount, 127),
                    (byte) (level / 10)};
            // The order of these fields is the file format, and load reads them back in exactly
            // this order.
            out.write(summary);
            out.writeInt(gold);
            out.writeByte(mapIndex);
            out.writeByte(playerX);
            out.writeByte(playerY);
            out.writeByte(playerFacing);
            out.write(quickKeys);
            out.writeInt(clearCount);
            out.writeInt(sessionCount);
            out.writeInt(kills);
            out.write(owned);
            player.save(out);
            byte[] b = bytes.toByteArray();
            XFile file = new XFile(SAVE + slotIndex, 2);
            file.write(b, 0, b.length);
            file.close();
            // The new summary replaces the cached one, so the title menu shows it without reading
            // the file again.
            saveSlots[slotIndex] = summary;
            countSlots();
        } catch (IOException e) {
            // The record store refused the write; this run still reads the new copy (XFile).
        }
    }

    /** Saves the game after a change made online; build is the client's build tag. */
    public static void refresh(String build) {
        session.commit();
    }

    public static void adjustGold(int amount) {
        gold += amount;
    }

    public static boolean isSlotAvailable(int slot) {
        return saveSlots[slot] != null;
    }

    private static void newGame() {
        // Every part of the earlier game is replaced, so nothing carries over from it.
        inventory = new Inventory();
        itemCatalog = new Inventory();
        cities = new Vector();
        player = new Player2(difficulty);
        player.startKit();
        gold = START_GOLD;
        clearCount = 0;
        sessionCount = 0;
        kills = 0;
        owned = new byte[52];
        quickKeys = new byte[] {-1, -1, -1, -1};
        mapIndex = 0;
        // The first map is loaded here only to find the start cell. Load mode 2 loads it again.
        loadMap(0);
        // The game starts on the first floor cell of the map, facing down.
        for (int y = 0; y < map.length; y++) {
            for (int x = 0; x < map[y].length; x++) {
                if (map[y][x] == '.') {
                    playerX = (byte) x;
                    playerY = (byte) y;
                    playerFacing = 2;
                    // The new game is written to the slot as soon as the start cell is found. A
                    // map with no floor cell leaves the position unchanged and writes nothing.
                    session.commit();
                    return;
                }
            }
        }
    }

    private static boolean load(int slot) {
        try {
            XFile file = new XFile(SAVE + slot, 1);
            // The whole file is read into memory, using available() as its length.
            byte[] b = new byte[file.available()];
            file.read(b, 0, b.length);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
            // The summary is skipped, except for the class, which is read from its first byte.
            in.skipBytes(SUMMARY);
            difficulty = b[0];
            gold = in.readInt();
            mapIndex = in.readByte();
            playerX = in.readByte();
            playerY = in.readByte();
            playerFacing = in.readByte();
            quickKeys = new byte[4];
            in.readFully(quickKeys);
            clearCount = in.readInt();
            sessionCount = in.readInt();
            kills = in.readInt();
            owned = new byte[52];
            in.readFully(owned);
            // The inventories and cities are emptied before player.load reads the rest of the
            // stream.
            inventory = new Inventory();
            itemCatalog = new Inventory();
            cities = new Vector();
            player = new Player2(difficulty);
            player.load(in);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void readSlots() {
        for (int i = 0; i < 3; i++) {
            try {
                XFile file = new XFile(SAVE + i, 1);
                byte[] summary = new byte[SUMMARY];
                file.read(summary, 0, SUMMARY);
                saveSlots[i] = summary;
            } catch (IOException e) {
                // An unreadable slot counts as empty.
                saveSlots[i] = null;
            }
        }
        countSlots();
    }

    private static void countSlots() {
        saveCount = 0;
        for (int i = 0; i < 3; i++) {
            if (saveSlots[i] != null) {
                saveCount++;
            }
        }
    }

    // ---------------------------------------------------------------- record book

    public static int ownedCount(int id) {
        return owned[id];
    }

    /** Brings the record book's levels up to date: the logs count the monsters slain. */
    public static void refreshRecordBook() {
        levelList.removeAllElements();
        // Kills are capped at 127 to fit the byte of a record entry.
        byte slain = (byte) Math.min(kills, 127);
        levelList.addElement(new byte[] {5, slain});
        levelList.addElement(new byte[] {48, slain});
        // No clears gives x1, one gives x2, and two or more give x3.
        multiplierIndex = Math.min(clearCount, multipliers.length - 1);
    }

    // ---------------------------------------------------------------- world

    /**
     * Load mode 2: the map mapIndex with its monsters. The world itself (load mode 3) is started
     * by the frame loop once this load has ended.
     */
    public static void loadState(byte x, byte y, byte z, byte w) {
        // Only the first argument is used, as the map index.
        loadMap(x);
        GameCanvas.loadProgress = 100;
        // The frame loop starts mode 3 only once GameScreen's loadMode is back to -1.
        nextLoad = 3;
    }

    private static void loadMap(int index) {
        if (texts == null) {
            // The world texts are read once and kept for every later map.
            texts = new ResourceFile("/map/t");
        }
        ResourceFile file = new ResourceFile("/map/" + index);
        map = new byte[file.size()][];
        // The monster list is rebuilt from the map's digits. Each digit cell becomes floor under
        // its monster.
        monsters.removeAllElements();
        for (int y = 0; y < map.length; y++) {
            byte[] row = file.get(y);
            map[y] = new byte[row.length];
            for (int x = 0; x < row.length; x++) {
                byte c = row[x];
                if (c >= '1' && c <= '9') {
                    int level = c - '0';
                    // Life is 10 + 12 * level * level. Level 1 gets 22, level 5 gets 310 and level
                    // 9 gets 982.
                    monsters.addElement(new ItemSlot(monsterKind(level), level, 10 + 12 * level * level, x, y));
                    c = '.';
                }
                map[y][x] = c;
            }
        }
    }

    private static ItemSlot.Info monsterKind(int level) {
        if (monsterKinds[level] == null) {
            // Weak monsters are marked green, middling ones blue, strong ones red.
            int color = level <= 3 ? 3 : level <= 6 ? 1 : 2;
            monsterKinds[level] = new ItemSlot.Info(texts.get(level - 1), color);
        }
        return monsterKinds[level];
    }

    private static byte cell(int x, int y) {
        if (y < 0 || y >= map.length || x < 0 || x >= map[y].length) {
            // Any cell off the map reads as a wall, so no step or draw ever leaves the map.
            return '#';
        }
        return map[y][x];
    }

    private static int dx(int facing) {
        // Left is 3 and right is 4. Every other facing gives no horizontal move, as dy does for up
        // (1) and down (2).
        return facing == 3 ? -1 : facing == 4 ? 1 : 0;
    }

    private static int dy(int facing) {
        return facing == 1 ? -1 : facing == 2 ? 1 : 0;
    }

    private static ItemSlot monsterAt(int x, int y) {
        for (int i = 0; i < monsters.size(); i++) {
            ItemSlot m = (ItemSlot) monsters.elementAt(i);
            // Monsters in state 7 are skipped, so a fallen monster never blocks a step or takes a
            // strike.
            if (m.x == x && m.y == y && m.state != 7) {
                return m;
            }
        }
        return null;
    }

    private static ItemSlot facedMonster() {
        return monsterAt(playerX + dx(playerFacing), playerY + dy(playerFacing));
    }

    private static boolean isNext(ItemSlot m) {
        // Only the four side neighbours are next to the player, at a distance of exactly 1.
        return Math.abs(m.x - playerX) + Math.abs(m.y - playerY) == 1;
    }

    /** True while an action runs (a step whose key is still held): no attack then. */
    public static boolean isStepping() {
        return player.state == 2;
    }

    /** The key of a step was released: the player is free again. */
    public static void advance() {
        player.state = 1;
    }

    /**
     * Faces direction dir (1 up, 2 down, 3 left, 4 right) and steps there unless a wall, a
     * monster or a find is in the way. Stepping onto a shop, smithy, forge, cities, person or
     * the ending opens its screen.
     */
    public static void runAction(byte dir) {
        Player2 p = player;
        // A player in state 6 or 7 does not move or turn.
        if (p.state == 6 || p.state == 7) {
            return;
        }
        playerFacing = dir;
        // The facing changes, and the player is in state 2, even when the step is then blocked.
        // Attacks wait until advance runs.
        p.state = 2;
        int x = playerX + dx(dir);
        int y = playerY + dy(dir);
        byte c = cell(x, y);
        // Finds block the way like walls until takeFind clears them.
        if (c == '#' || c == '$' || monsterAt(x, y) != null) {
            return;
        }
        playerX = (byte) x;
        playerY = (byte) y;
        switch (c) {
            case 'S':
                // Each special cell puts the player back in state 1 before its screen opens.
                p.state = 1;
                ShopMenu.getInstance().loadShop();
                setScreen(7);
                break;
            case 'B':
                p.state = 1;
                UpgradeScreen2.getInstance().loadScreen();
                setScreen(6);
                break;
            case 'F':
                p.state = 1;
                StartupScreen.getInstance().load();
                setScreen(8);
                break;
            case 'T':
                p.state = 1;
                TeamMenu.getInstance().loadResources();
                setScreen(9);
                break;
            case 'N':
                p.state = 1;
                // On map 2, the third person in reading order opens the scene /scn/2/2.
                MenuScreen.instance.start("/scn/" + mapIndex + "/" + personIndex(x, y));
                setScreen(4);
                break;
            case 'E':
                p.state = 1;
                GameScreen s = GameScreen.instance;
                s.initEnding();
                Resources.stageRef = s.stage;
                MenuScreen.startEnding(s.stage);
                SoundPlayer.playCached((byte) 17, true);
                setScreen(12);
                break;
        }
    }

    /** The number of persons before cell (x, y) in reading order. */
    private static int personIndex(int x, int y) {
        int k = 0;
        // This counts the 'N' cells in earlier rows, and those left of x in row y. With persons at
        // (4,0) and (1,2), the one at (1,2) gets index 1.
        for (int r = 0; r <= y; r++) {
            for (int c = 0; c < map[r].length && (r < y || c < x); c++) {
                if (map[r][c] == 'N') {
                    k++;
                }
            }
        }
        return k;
    }

    /**
     * 0 strikes the faced monster; 1..9 is the combat skill with that code (skill
     * skillSplit + code - 1): it costs code+1 mana, strikes harder with the skill's level and
     * then waits cooldownOf turns.
     */
    public static void attack(byte code) {
        Player2 p = player;
        if (code == 0) {
            // A plain strike uses the player's attack plus a random 0 to 2, and costs nothing.
            strike(p.attack + NumberDraw.randomBetween(0, 2));
            return;
        }
        // The skill level is looked up from the class's first skill. With a first skill of 10 and
        // code 3, skill 12 is used.
        int level = p.getCount(Player2.skillSplit[difficulty] + code - 1);
        // Without the skill, enough mana or a faced monster, nothing is spent and no cooldown
        // starts.
        if (level < 1 || p.mp < code + 1 || facedMonster() == null) {
            return;
        }
        p.mp -= code + 1;
        // With 20 attack and skill level 2, the power is 20 * 4 / 2 = 40.
        strike(p.attack * (2 + level) / 2);
        setCooldown(code, p.cooldownOf((byte) (code - 1)));
    }

    /**
     * Hits the faced monster with power, less its level (at least 1), and shows it in the
     * popup. A kill gives exp, gold and sometimes an item. False when no monster is faced.
     */
    public static boolean strike(int power) {
        ItemSlot m = facedMonster();
        if (m == null) {
            return false;
        }
        // The monster's level is taken off the power, but a hit always does at least 1. Power 5
        // against level 8 still does 1.
        int damage = Math.max(1, power - m.level);
        m.life -= damage;
        if (m.life <= 0) {
            m.life = 0;
            m.state = 7;
            // The killed monster leaves the list, so it disappears from the map, the overview and
            // the HUD.
            monsters.removeElement(m);
            reward(m.level);
        }
        // The popup is shown after a kill too, with the monster at 0 life.
        GameScreen.instance.showItemPopup(m, false);
        return true;
    }

    private static void reward(int level) {
        Player2 p = player;
        kills++;
        refreshRecordBook();
        // A level 4 monster gives between 40 and 60 gold.
        int amount = 10 * level + NumberDraw.randomBetween(0, 5 * level);
        gold += amount;
        toast(NumberDraw.concat(texts.get(TEXT_GOLD), String.valueOf(amount).getBytes()));
        // There is a one in four chance of a kind 20 item.
        if (NumberDraw.randomBetween(0, 3) == 0) {
            give(Item2.create((byte) 20, (byte) 0, true, false));
        }
        // A kill gives 10 * level * level + 10 exp, so level 3 gives 100.
        p.exp += 10 * level * level + 10;
        // The loop allows several level-ups from one kill. Each one keeps the leftover exp and
        // fully restores life and mana.
        while (p.exp >= p.expMax) {
            p.exp -= p.expMax;
            p.level++;
            p.points += 3;
            p.tokens += 1;
            p.recalculate();
            p.hp = p.maxHp;
            p.mp = p.maxMp;
            toast(NumberDraw.concat(texts.get(TEXT_LEVEL), String.valueOf(p.level).getBytes()));
        }
    }

    private static void give(Item2 item) {
        // Card kinds go to inventory and the rest to itemCatalog. When the table has no room, the
        // item is dropped without a message.
        Inventory table = Inventory.isCardId(item.kind) ? inventory : itemCatalog;
        if (table.canAdd(item.kind, item.level, 1)) {
            table.add(item, (byte) 1);
            GameScreen.dirtyItem = true;
            toast(NumberDraw.concat(texts.get(TEXT_GOT), item.name));
        }
    }

    /**
     * Picks up the faced find: gold, and a keepsake of the record book not yet held. False
     * when no find is faced.
     */
    public static boolean takeFind() {
        int x = playerX + dx(playerFacing);
        int y = playerY + dy(playerFacing);
        if (cell(x, y) != '$') {
            return false;
        }
        map[y][x] = '.';
        int amount = 50 + NumberDraw.randomBetween(0, 50);
        gold += amount;
        // The search starts at a random id and wraps through 1 to 51. A start of 50 tries 50, 51,
        // 1, 2 and so on, so the first keepsake not yet held is taken.
        int start = NumberDraw.randomBetween(1, 51);
        for (int i = 0; i < 51; i++) {
            int id = 1 + (start - 1 + i) % 51;
            if (owned[id] == 0) {
                owned[id] = 1;
                // A new keepsake replaces the gold message. The gold is still added.
                toast(NumberDraw.concat(texts.get(TEXT_FOUND), Resources.file.get((id - 1) * 5 + 1)));
                return true;
            }
        }
        // When every keepsake is held, only the gold is reported.
        toast(NumberDraw.concat(texts.get(TEXT_GOLD), String.valueOf(amount).getBytes()));
        return true;
    }

    /**
     * One world frame. Every turn the cooldowns fall; every second poison (1) and burn (2)
     * hurt, the player recovers 1 life and mana when neither hurts and no monster is next to
     * him, and each monster next to him strikes (and may poison or burn). At 0 life the player
     * falls (state 7) and the game goes back to the title.
     */
    public static void updateWorld() {
        Player2 p = player;
        frame++;
        // After a fall only the countdown runs, for 2 * SECOND frames, and then the game returns
        // to the title.
        if (p.state == 7) {
            if (--deathTimer == 0) {
                openScreen((byte) 9, (byte) 2);
            }
            return;
        }
        // Cooldowns fall every 25 frames. Everything below runs only every 50 frames.
        if (frame % TURN == 0) {
            for (int i = 0; i < 4; i++) {
                if (cooldowns[i] > 0) {
                    cooldowns[i]--;
                }
            }
        }
        if (frame % SECOND != 0) {
            return;
        }
        // hurt is taken before the ticks, so the last second of poison or burn still blocks
        // regeneration.
        boolean hurt = p.poisonTurns > 0 || p.burnTurns > 0;
        if (p.poisonTurns > 0) {
            p.hp -= 1;
            p.poisonTurns--;
        }
        if (p.burnTurns > 0) {
            p.hp -= 2;
            p.burnTurns--;
        }
        boolean fighting = false;
        for (int i = 0; i < monsters.size(); i++) {
            ItemSlot m = (ItemSlot) monsters.elementAt(i);
            if (!isNext(m)) {
                continue;
            }
            fighting = true;
            int level = m.level;
            // A monster hits for 3 * level less a quarter of defense, and at least 1. Level 4
            // against defense 20 does 12 - 5 = 7.
            p.hp -= Math.max(1, 3 * level - p.defense / 4);
            // Monsters of level 3 to 5 may poison, and those of level 6 and up may burn. Each has
            // a one in four chance, and a new effect resets its count to 5 rather than adding to
            // it.
            if (level >= 3 && NumberDraw.randomBetween(0, 3) == 0) {
                if (level >= 6) {
                    p.burnTurns = 5;
                } else {
                    p.poisonTurns = 5;
                }
            }
        }
        if (!fighting && !hurt) {
            // Life is not regenerated at 0, so a second with no damage cannot revive a fallen
            // player.
            if (p.hp > 0 && p.hp < p.maxHp) {
                p.hp++;
            }
            if (p.mp < p.maxMp) {
                p.mp++;
            }
        }
        // The fall is checked after all damage, so poison, burn and monsters in the same second
        // all count.
        if (p.hp <= 0) {
            p.hp = 0;
            p.state = 7;
            deathTimer = 2 * SECOND;
            toast(texts.get(TEXT_FALLEN));
        }
    }

    /** The cells around the player as filled squares, above the HUD; the player in the middle. */
    public static void drawWorld() {
        Graphics g = GameCanvas.graphics;
        int w = GameScreen.viewWidth;
        int h = GameScreen.panelY;
        int size = 16;
        // The offsets put the player's cell in the middle of the view. In a 176 px wide view, ox =
        // 80 - playerX * 16.
        int ox = (w - size) / 2 - playerX * size;
        int oy = (h - size) / 2 - playerY * size;
        GameScreen.instance.resetClip();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        // The loop covers one extra cell on each side so that partly visible cells are drawn.
        // Cells off the map come back as walls.
        int firstX = -ox / size - 1;
        int firstY = -oy / size - 1;
        for (int y = firstY; y <= firstY + h / size + 2; y++) {
            for (int x = firstX; x <= firstX + w / size + 2; x++) {
                byte c = cell(x, y);
                int px = ox + x * size;
                int py = oy + y * size;
                // A find is drawn as floor with a small gold square on top.
                g.setColor(c == '$' ? cellColor((byte) '.') : cellColor(c));
                g.fillRect(px, py, size, size);
                if (c == '$') {
                    g.setColor(cellColor(c));
                    g.fillRect(px + 5, py + 5, 6, 6);
                }
            }
        }
        for (int i = 0; i < monsters.size(); i++) {
            ItemSlot m = (ItemSlot) monsters.elementAt(i);
            // Stronger monsters are drawn larger.
            int inset = 6 - m.level / 2;
            g.setColor(0xc02020);
            g.fillRect(ox + m.x * size + inset, oy + m.y * size + inset, size - 2 * inset,
                    size - 2 * inset);
        }
        int px = ox + playerX * size;
        int py = oy + playerY * size;
        g.setColor(player.state == 7 ? 0x606060 : 0xffffff);
        g.fillRect(px + 3, py + 3, size - 6, size - 6);
        g.setColor(0x2060ff);
        // The blue dot moves 5 px toward the facing. Facing right puts it at px + 11.
        g.fillRect(px + 6 + 5 * dx(playerFacing), py + 6 + 5 * dy(playerFacing), 4, 4);
    }

    private static int cellColor(byte c) {
        switch (c) {
            case '#': return 0x505050;
            case 'S': return 0xc0a020;
            case 'B': return 0x8090a0;
            case 'F': return 0xd06020;
            case 'T': return 0x3070c0;
            case 'N': return 0x40a040;
            case 'E': return 0xa040c0;
            case '$': return 0xffd700;
            default: return 0x283020;
        }
    }

    private static void toast(byte[] text) {
        GameScreen.instance.showToast(text, 100, 0);
    }
}
