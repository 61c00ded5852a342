package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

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
        Game.worldY = (byte) x;
        Game.worldZ = (byte) y;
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
        for (int x = 0; x < GameCanvas.screenWidth; x++) if (pixel(x, 20) == 0xff3f2f) n++;
        return n;
    }

    /** FIRE on the faced monster until it dies; the number of strikes. */
    private static int fightToDeath() {
        int hits = 0;
        while (Game.hud.mode > 0 && hits < 40) {
            Emu.key(Emu.FIRE);
            hits++;
        }
        return hits;
    }

    @Test
    public void a_moveStopsAtWallsAndTheViewFollows() {
        world();
        int cx = GameScreen.screenWidth2 / 2, cy = GameScreen.panelY / 2;
        stepFrom(1, 1, Emu.UP);
        Emu.key(Emu.LEFT);
        assertEquals(1, Game.worldY);
        assertEquals(1, Game.worldZ);
        assertEquals(3, Game.worldW);
        int wall = pixel(cx - 16, cy);
        Emu.keys(Emu.RIGHT, '6', '8', '2', '4');
        assertEquals(2, Game.worldY);
        assertEquals(1, Game.worldZ);
        assertEquals(0xffffff, pixel(cx, cy));
        assertNotEquals(wall, pixel(cx - 16, cy));
    }

    @Test
    public void b_quickKeysUseSkillsAndUnitsThenCoolDown() {
        world();
        Emu.keys(Emu.BACK, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.RIGHT, Emu.FIRE, Emu.FIRE, Emu.DOWN);
        if (MainMenu2.saveExists) Emu.key(Emu.DOWN);
        Emu.keys(Emu.FIRE, Emu.BACK, Emu.BACK, Emu.BACK, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.FIRE,
                Emu.DOWN, Emu.DOWN);
        if (MainMenu2.saveExists) Emu.key(Emu.DOWN);
        Emu.keys(Emu.FIRE, Emu.BACK, Emu.BACK);
        assertEquals(3, Game.screen);
        assertArrayEquals(new byte[] {1, 10, -1, -1}, Game.slotItems);
        stepFrom(15, 2, Emu.RIGHT);
        int mp = Game.player.mp;
        Emu.key('1');
        assertEquals(mp - 2, Game.player.mp);
        assertTrue(Game.counts[0] > 0);
        Emu.key('1');
        assertEquals(mp - 2, Game.player.mp);
        Emu.await("the cooldown", new Emu.Cond() { public boolean ok() { return Game.counts[0] == 0; } });
        Emu.key('1');
        assertEquals(mp - 4, Game.player.mp);
        Emu.key('3');
        assertEquals(Game.player.itemDisplay.maxCounts[0], Game.counts[1], 1);
    }

    @Test
    public void c_fightUntilTheMonsterDiesGivesExpGoldAndALevel() {
        world();
        Player2 p = Game.player;
        int exp = p.exp, max = p.expMax, gold = Game.gold, level = p.level, points = p.points;
        stepFrom(21, 7, Emu.RIGHT);
        assertEquals(3, Game.hud.mode);
        final int hp = p.hp;
        Emu.await("a strike back", new Emu.Cond() { public boolean ok() { return Game.player.hp < hp; } });
        Emu.key(Emu.FIRE);
        assertTrue(GameScreen.instance.popupTimer > 0);
        int bar = lifeBar();
        Emu.key(Emu.FIRE);
        assertTrue(lifeBar() < bar);
        fightToDeath();
        assertTrue(Game.gold >= gold + 30);
        assertEquals(level + 1, p.level);
        assertEquals(exp + 100 - max, p.exp);
        assertEquals(points + 3, p.points);
        p.poisonTurns = 2;
        Emu.await("a poison tick", new Emu.Cond() { public boolean ok() { return Game.player.poisonTurns < 2; } });
        Emu.frames(1);
        assertTrue(p.hp < p.maxHp);
    }

    @Test
    public void d_zeroPicksUpHashCyclesStarShowsTheMap() {
        world();
        int gold = Game.gold;
        stepFrom(15, 4, Emu.LEFT);
        assertEquals(15, Game.worldY);
        Emu.key('0');
        assertTrue(Game.gold >= gold + 50);
        Emu.key(Emu.LEFT);
        assertEquals(14, Game.worldY);
        Game.inventory.add(Item2.create((byte) 22, (byte) 3, true, false), (byte) 1);
        int first = Game.inventory.selected;
        Emu.key('#');
        assertNotEquals(first, Game.inventory.selected);
        Emu.key('#');
        assertEquals(first, Game.inventory.selected);
        Emu.key('*');
        assertEquals(11, Game.screen);
        Emu.key(Emu.UP);
        assertEquals(3, Game.screen);
        assertEquals(14, Game.worldY);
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
        int[][] places = {{2, 2, 7}, {5, 2, 6}, {2, 6, 8}, {5, 6, 9}};
        for (int i = 0; i < places.length; i++) {
            stepFrom(places[i][0], places[i][1] - 1, Emu.DOWN);
            assertEquals(places[i][2], Game.screen);
            for (int k = 0; k < 3 && Game.screen != 3; k++) Emu.key(Emu.BACK);
            assertEquals(3, Game.screen);
            assertEquals(places[i][0], Game.worldY);
            assertEquals(places[i][1], Game.worldZ);
        }
    }

    @Test
    public void g_aPersonsScenePlaysItsLinesInOrderThenTheWorld() {
        world();
        stepFrom(2, 3, Emu.DOWN);
        assertEquals(4, Game.screen);
        List<byte[]> seen = new ArrayList<byte[]>();
        while (Game.screen == 4 && seen.size() < 20) {
            if (seen.isEmpty() || seen.get(seen.size() - 1) != MenuScreen.keys) seen.add(MenuScreen.keys);
            Emu.key(Emu.FIRE);
        }
        ResourceFile script = new ResourceFile("/scn/0/0");
        assertEquals(script.size(), seen.size());
        for (int i = 0; i < seen.size(); i++) assertArrayEquals(script.get(i), seen.get(i));
        assertEquals(3, Game.screen);
        Emu.key(Emu.UP);
        assertEquals(3, Game.worldZ);
    }

    @Test
    public void r1_wallsMonstersAndMapEdgesStopAStep() {
        world();
        stepFrom(29, 9, Emu.RIGHT);
        stepFrom(0, 0, Emu.UP);
        Emu.key(Emu.LEFT);
        assertEquals(0, Game.worldY);
        assertEquals(0, Game.worldZ);
        stepFrom(9, 2, Emu.RIGHT);
        assertEquals(9, Game.worldY);
        assertEquals(3, Game.screen);
    }

    @Test
    public void r2_levelsRiseOnlyWhenExpReachesItsMaximum() {
        world();
        Player2 p = Game.player;
        int level = p.level;
        p.exp = p.expMax - 21;
        stepFrom(9, 2, Emu.RIGHT);
        fightToDeath();
        assertEquals(level, p.level);
        assertEquals(p.expMax - 1, p.exp);
        stepFrom(9, 5, Emu.RIGHT);
        fightToDeath();
        assertEquals(level + 1, p.level);
        assertEquals(19, p.exp);
        assertEquals(50 * (level + 1) * (level + 1) + 50, p.expMax);
    }

    @Test
    public void r3_aStrikeDoesAtLeastOneDamageAndADeadMonsterNoMore() {
        world();
        int exp = Game.player.exp;
        Game.player.attack = 0;
        try {
            stepFrom(22, 3, Emu.RIGHT);
            assertEquals(10 + 12, fightToDeath());
        } finally {
            Game.player.recalculate();
        }
        exp = Game.player.exp;
        int gold = Game.gold;
        Emu.key(Emu.FIRE);
        assertEquals(exp, Game.player.exp);
        assertEquals(gold, Game.gold);
        Emu.key(Emu.RIGHT);
        assertEquals(23, Game.worldY);
    }

    @Test
    public void z1_theEndingPlaysToTheTitle() {
        world();
        int clears = Game.clearCount;
        stepFrom(27, 20, Emu.RIGHT);
        assertEquals(12, Game.screen);
        while (Game.screen == 12) Emu.key(Emu.FIRE);
        assertEquals(13, Game.screen);
        Emu.awaitScreen(14);
        Emu.key(Emu.FIRE);
        Emu.awaitScreen(2);
        assertEquals(clears + 1, Game.clearCount);
    }

    @Test
    public void z2_atZeroLifeTheGameGoesBackToTheTitle() {
        world();
        stepFrom(24, 20, Emu.RIGHT);
        Emu.await("the fall", new Emu.Cond() { public boolean ok() { return Game.player.state == 7; } });
        assertEquals(0, Game.player.hp);
        Emu.awaitScreen(2);
    }
}
