/*
 * Drives the world screen by keys and by setting the player's cell directly, then checks
 * positions, stats, screen numbers and pixels read from the emulator's display image. The tests
 * run in name order on one game: world starts a new game only when none is running, and restarts
 * play from the title after a death or the ending, which is why the z tests come last. The
 * assertions depend on fixed map cells, e.g. a monster right of (9, 2) and another right of (9,
 * 5).
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;

/** The world (screen 3): moving, fighting, quick keys, finds, the places, scenes, the ending and death. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

    /** In the world: a new game after the boot, or from the title after an ending or a death. */
    private static void world() {
        // From screen 2 it waits a few frames, then FIRE, FIRE, and UP, FIRE when save slot 0
        // holds data, then FIRE lead into play; any other screen is only waited on, so each test
        // must leave the world or the title.
        if (AppHost.instance == null) {
            Emu.newGame(0);
        } else if (Game.screen == 2) {
            Emu.frames(5);
            Emu.keys(Emu.FIRE, Emu.FIRE);
            if (Game.saveSlots[0] != null) Emu.keys(Emu.UP, Emu.FIRE);
            Emu.key(Emu.FIRE);
        }
        Emu.awaitScreen(3);
    }

    /** Stands on cell (x, y), then faces or steps in direction key. */
    private static void stepFrom(int x, int y, int key) {
        // The cell is set with no move, so nothing triggers on arrival; the key then acts from
        // there, turning against a wall or monster, or stepping into a free or special cell.
        Game.playerX = (byte) x;
        Game.playerY = (byte) y;
        Emu.key(key);
    }

    private static int pixel(int x, int y) {
        int[] d = new int[1];
        ((Image) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getRGB(d, 0, 1, x, y, 1, 1);
        return d[0] & 0xffffff;
    }

    /** Width of the life bar in the monster popup (top right). */
    private static int lifeBar() {
        int n = 0;
        // Only the count of that color on row 20 is compared, so the bar's position does not
        // matter.
        for (int x = 0; x < GameCanvas.screenWidth; x++) if (pixel(x, 20) == 0xff3f2f) n++;
        return n;
    }

    /** Waits until the HUD's exp bar is exp * 116 / expMax pixels wide (at least 1). */
    private static void awaitExpBar() {
        // The 120-pixel bar is centred and sits on the last row, with 116 pixels inside from dx +
        // 2; at exp 40 of an expMax of, say, 100 that is 4640 / 100 = 46 pixels, and max keeps an
        // empty bar at 1.
        final int dx = (GameCanvas.screenWidth - 120) >> 1, y = GameCanvas.screenHeight - 1;
        Emu.await("the exp bar", new Emu.Cond() {
            public boolean ok() {
                int n = 0;
                for (int x = dx + 2; x < dx + 118; x++) if (pixel(x, y) == 0x6ebfbf) n++;
                return n == Math.max(1, Game.player.exp * 116 / Game.player.expMax);
            }
        });
    }

    private static int[] toast() throws Exception {
        // Copies the private toastImage's pixels so two drawings of it can be compared element by
        // element.
        Field f = GameScreen.class.getDeclaredField("toastImage");
        f.setAccessible(true);
        Image img = (Image) f.get(GameScreen.instance);
        int[] d = new int[img.getWidth() * img.getHeight()];
        img.getRGB(d, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return d;
    }

    /** FIRE on the faced monster until it dies; the number of strikes. */
    private static int fightToDeath() {
        int hits = 0;
        // Stops once nearMonsterLevel is no longer above 0, or after 40 strikes so a monster that
        // cannot die fails a later assertion instead of hanging.
        while (Game.hud.nearMonsterLevel > 0 && hits < 40) {
            Emu.key(Emu.FIRE);
            hits++;
        }
        return hits;
    }

    @Test
    public void a_moveStopsAtWallsAndTheViewFollows() {
        world();
        final int cx = GameScreen.viewWidth / 2, cy = GameScreen.panelY / 2;
        // UP, then LEFT against the wall of (0, 1), change only the facing: the player stays at
        // (1, 1) facing 3.
        stepFrom(1, 1, Emu.UP);
        Emu.key(Emu.LEFT);
        assertEquals(1, Game.playerX);
        assertEquals(1, Game.playerY);
        assertEquals(3, Game.playerFacing);
        // The digit keys move too: '6' and '4' cancel, as do '8' and '2', leaving only RIGHT's
        // step to (2, 1).
        Emu.keys(Emu.RIGHT, '6', '8', '2', '4');
        assertEquals(2, Game.playerX);
        assertEquals(1, Game.playerY);
        // The player in the middle, the floor of (1, 1) beside him and the wall of (0, 1) past it.
        Emu.await("the view at (2, 1)", new Emu.Cond() {
            public boolean ok() {
                return pixel(cx, cy) == 0xffffff && pixel(cx - 16, cy) == 0x283020 && pixel(cx - 32, cy) == 0x505050;
            }
        });
    }

    @Test
    public void b_quickKeysUseSkillsAndUnitsThenCoolDown() {
        world();
        // As the skill and garrison panels do: combat skill 1 on key 1, the capital's first unit on key 3.
        Game.actionMenu.assignQuickKey(0, 1, false);
        Game.actionMenu.assignQuickKey(1, 0, true);
        stepFrom(15, 2, Emu.RIGHT);
        int mp = Game.player.mp;
        // Each use of skill 1 costs 2 mp and starts cooldowns[0]; while that is above 0 the key
        // does nothing, and once it is 0 the next use costs 2 more.
        Emu.key('1');
        assertEquals(mp - 2, Game.player.mp);
        assertTrue(Game.cooldowns[0] > 0);
        Emu.key('1');
        assertEquals("a cooling key does nothing", mp - 2, Game.player.mp);
        Emu.await("the cooldown", new Emu.Cond() { public boolean ok() { return Game.cooldowns[0] == 0; } });
        Emu.key('1');
        assertEquals(mp - 4, Game.player.mp);
        Emu.key('3');
        // The unit on key 3 uses cooldowns[1], which must be within 1 of that unit's maximum when
        // read.
        assertEquals(Game.player.unitSlots.maxCooldowns[0], Game.cooldowns[1], 1);
    }

    @Test
    public void c_fightShowsThePopupExpGoldALevelUpAndPoisonAndBurnHurt() throws Exception {
        world();
        final Player2 p = Game.player;
        int gold = Game.gold, level = p.level;
        // exp 40 is set and its bar awaited first, so the bar awaited after the kill is the new
        // level's.
        p.exp = 40;
        awaitExpBar();
        // The monster right of (21, 7) is level 3 and strikes on its own, which the test waits for
        // before attacking.
        stepFrom(21, 7, Emu.RIGHT);
        assertEquals(3, Game.hud.nearMonsterLevel);
        final int hp = p.hp;
        Emu.await("a strike back", new Emu.Cond() { public boolean ok() { return p.hp < hp; } });
        Emu.key(Emu.FIRE);
        // The first strike opens the popup; the second must shorten its life bar.
        assertTrue(GameScreen.instance.popupTimer > 0);
        Emu.await("the life bar", new Emu.Cond() { public boolean ok() { return lifeBar() > 0; } });
        final int bar = lifeBar();
        Emu.key(Emu.FIRE);
        Emu.await("a shorter life bar", new Emu.Cond() { public boolean ok() { return lifeBar() < bar; } });
        fightToDeath();
        // The kill gives at least 30 gold and, from 40 exp, exactly one level.
        assertTrue(Game.gold >= gold + 30);
        assertEquals(level + 1, p.level);
        // The level-up toast, as the program draws that text, and the exp bar of the next level.
        int[] shown = toast();
        // Draws the expected toast with showToast onto the same image, so the pixels are compared
        // against the game's own text drawing.
        GameScreen.instance.showToast(NumberDraw.concat(new ResourceFile("/map/t").get(9), ("" + (level + 1)).getBytes()), 100, 0);
        assertArrayEquals(toast(), shown);
        awaitExpBar();
        // Poison takes 1 and burn 2 a second, with no recovery while they last.
        p.hp = p.maxHp;
        p.poisonTurns = 1;
        p.burnTurns = 1;
        Emu.await("a poison and burn tick", new Emu.Cond() { public boolean ok() { return p.poisonTurns + p.burnTurns == 0; } });
        // One turn of each takes 1 + 2 = 3 from full hp.
        assertEquals(p.maxHp - 3, p.hp);
    }

    @Test
    public void d_zeroPicksUpHashCyclesStarShowsTheMap() {
        world();
        int gold = Game.gold;
        // LEFT from (15, 4) leaves x at 15; '0' then takes at least 50 gold from the left, after
        // which LEFT can step to 14.
        stepFrom(15, 4, Emu.LEFT);
        assertEquals(15, Game.playerX);
        Emu.key('0');
        assertTrue(Game.gold >= gold + 50);
        Emu.key(Emu.LEFT);
        assertEquals(14, Game.playerX);
        // A second item gives '#' another entry; the test expects two presses to come back to the
        // first.
        Game.inventory.add(Item2.create((byte) 22, (byte) 3, true, false), (byte) 1);
        int first = Game.inventory.selected;
        Emu.key('#');
        assertNotEquals(first, Game.inventory.selected);
        Emu.key('#');
        assertEquals(first, Game.inventory.selected);
        // '*' opens screen 11, and UP closes it without moving the player.
        Emu.key('*');
        assertEquals(11, Game.screen);
        Emu.key(Emu.UP);
        assertEquals(3, Game.screen);
        assertEquals(14, Game.playerX);
    }

    @Test
    public void e_backOpensTheMenuAndBackCloses() {
        world();
        Emu.key(Emu.BACK);
        assertEquals(5, Game.screen);
        Emu.key(Emu.BACK);
        assertEquals(3, Game.screen);
    }

    @Test
    public void f_placesOpenTheirScreensAndReturnWhereTheyWere() {
        world();
        // Each row is a place's x, y and screen; the player stands one cell above and steps DOWN,
        // and after up to three BACKs must be on the place's own cell.
        int[][] places = {{2, 2, 7}, {5, 2, 6}, {2, 6, 8}, {5, 6, 9}};
        for (int i = 0; i < places.length; i++) {
            stepFrom(places[i][0], places[i][1] - 1, Emu.DOWN);
            assertEquals(places[i][2], Game.screen);
            for (int k = 0; k < 3 && Game.screen != 3; k++) Emu.key(Emu.BACK);
            assertEquals(3, Game.screen);
            assertEquals(places[i][0], Game.playerX);
            assertEquals(places[i][1], Game.playerY);
        }
    }

    @Test
    public void g_aPersonsScenePlaysItsLinesInOrderThenTheWorld() {
        world();
        stepFrom(2, 3, Emu.DOWN);
        assertEquals(4, Game.screen);
        List<byte[]> seen = new ArrayList<byte[]>();
        while (Game.screen == 4 && seen.size() < 20) {
            // A line is recorded only when the reference changes, so a FIRE that does not advance
            // adds nothing; the list must equal /scn/0/0 line by line.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != MenuScreen.line) seen.add(MenuScreen.line);
            Emu.key(Emu.FIRE);
        }
        ResourceFile script = new ResourceFile("/scn/0/0");
        assertEquals(script.size(), seen.size());
        for (int i = 0; i < seen.size(); i++) assertArrayEquals(script.get(i), seen.get(i));
        assertEquals(3, Game.screen);
        Emu.key(Emu.UP);
        assertEquals(3, Game.playerY);
    }

    @Test
    public void r1_wallsMonstersAndMapEdgesStopAStep() {
        world();
        // None of the four steps moves the player; the last, into the monster right of (9, 2),
        // also leaves the screen at 3.
        stepFrom(29, 9, Emu.RIGHT);
        assertEquals(29, Game.playerX);
        stepFrom(28, 21, Emu.DOWN);
        assertEquals(21, Game.playerY);
        stepFrom(0, 0, Emu.UP);
        Emu.key(Emu.LEFT);
        assertEquals(0, Game.playerX);
        assertEquals(0, Game.playerY);
        stepFrom(9, 2, Emu.RIGHT);
        assertEquals(9, Game.playerX);
        assertEquals(3, Game.screen);
    }

    @Test
    public void r2_levelsRiseOnlyWhenExpReachesItsMaximum() {
        world();
        Player2 p = Game.player;
        int level = p.level;
        // Starting 21 below expMax, the first kill leaves expMax - 1, so it gave 20 and the level
        // holds; the second reaches expMax + 19, rises one level and keeps the 19.
        p.exp = p.expMax - 21;
        stepFrom(9, 2, Emu.RIGHT);
        fightToDeath();
        assertEquals(level, p.level);
        assertEquals(p.expMax - 1, p.exp);
        stepFrom(9, 5, Emu.RIGHT);
        fightToDeath();
        assertEquals(level + 1, p.level);
        assertEquals(19, p.exp);
        // The new maximum is 50 * L * L + 50 for the new level L, e.g. 250 at level 2.
        assertEquals(50 * (level + 1) * (level + 1) + 50, p.expMax);
    }

    @Test
    public void r3_aStrikeDoesAtLeastOneDamageAndADeadMonsterNoMore() {
        world();
        int exp = Game.player.exp;
        // With attack 0 each strike still does at least 1, and the monster right of (22, 3) must
        // take 22 strikes; the finally recalculates the stats even when that assertion fails, so
        // attack 0 does not reach later tests.
        Game.player.attack = 0;
        try {
            stepFrom(22, 3, Emu.RIGHT);
            assertEquals(10 + 12, fightToDeath());
        } finally {
            Game.player.recalculate();
        }
        exp = Game.player.exp;
        int gold = Game.gold;
        // FIRE at the dead monster's cell gives no exp or gold, and RIGHT can then step onto it.
        Emu.key(Emu.FIRE);
        assertEquals(exp, Game.player.exp);
        assertEquals(gold, Game.gold);
        Emu.key(Emu.RIGHT);
        assertEquals(23, Game.playerX);
    }

    @Test
    public void z1_theEndingPlaysToTheTitle() {
        world();
        int clears = Game.clearCount;
        // The cell right of (27, 20) starts screen 12; up to 20 FIREs move on to 13, screen 14
        // follows without a key, and FIRE from there leads to the title with one more clear
        // counted.
        stepFrom(27, 20, Emu.RIGHT);
        assertEquals(12, Game.screen);
        for (int i = 0; i < 20 && Game.screen == 12; i++) Emu.key(Emu.FIRE);
        assertEquals(13, Game.screen);
        Emu.awaitScreen(14);
        Emu.key(Emu.FIRE);
        Emu.awaitScreen(2);
        assertEquals(clears + 1, Game.clearCount);
    }

    @Test
    public void z2_atZeroLifeTheGameGoesBackToTheTitle() {
        world();
        // Left of (25, 20) the player loses hp with no key pressed until state 7 at 0 hp, and the
        // title follows on its own.
        stepFrom(24, 20, Emu.RIGHT);
        Emu.await("the fall", new Emu.Cond() { public boolean ok() { return Game.player.state == 7; } });
        assertEquals(0, Game.player.hp);
        Emu.awaitScreen(2);
    }
}
