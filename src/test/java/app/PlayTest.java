/*
 * Plays stage 1-1 on normal through the emulator, one fresh game per test: @Before goes back to
 * the main list if a test left the game running, sets normal difficulty and starts stage index 0.
 * walk calls Player.update directly, so only the player moves while the monsters stay put, and
 * cutBox builds on it to cut off a fixed box. The tests check a cut's area, score and progress,
 * the trail's rules, hits and lives, item pickup, pause and resume, game over with its high-score
 * entry, clearing a stage and the digit key sequence.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Animation;
import unnamed.AnimationSet;
import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.Player;
import unnamed.Polygon;
import unnamed.Sprite;
import unnamed.SpriteManager;

/** Playing a stage: the cut, hits, items, pause, game over, clearing and the next stage. */
public class PlayTest {
    /**
     * Taken once after start; every new game reuses the same GameScreen and Player.
     */
    static GameScreen game;
    static Player player;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
        game = App.gameScreen;
        player = game.player;
    }

    @Before
    public void newGameOnNormal() {
        if (GameCanvas.instance.currentScene != App.menuScreen) {
            game.resuming = false;
            GameCanvas.instance.setScene(App.menuScreen);
        }
        // Forcing state 2 and running a tick lets Emulator.newGame start from the main list
        // whatever state the last test left the menu in.
        App.menuScreen.state = 2;
        Emulator.tick(1);
        // Normal difficulty moves the player two pixels a tick both on the border and while
        // cutting, which every distance below assumes.
        App.difficulty = 1;
        App.finalScore = 0;
        Emulator.newGame(0);
    }

    /** Holds a direction for n ticks of the player alone: the monsters stay where they are. */
    static void walk(int keyCode, int n) {
        // The key is held through the canvas so that player.update sees it in the key state it
        // reads.
        GameCanvas.instance.keyPressed(keyCode);
        while (n-- > 0) {
            player.update();
        }
        GameCanvas.instance.keyReleased(keyCode);
    }

    /** Cuts off the 30 x 40 box right of the player's start at the bottom edge. */
    static void cutBox() {
        // At two pixels a tick: 20 ticks up is 40 pixels, 15 right is 30 and 20 down is 40, back
        // to the bottom border, which closes the cut.
        walk(Emulator.UP, 20);
        walk(Emulator.RIGHT, 15);
        walk(Emulator.DOWN, 20);
    }

    @Test
    public void newGameStartsOnStage1_1WithLabelAndGoal() {
        assertSame(game, GameCanvas.instance.currentScene);
        // Stage 1-1 opens in phase 3 with a goal of 70 percent and the player on the bottom
        // border, whose y is 299.
        assertEquals(3, game.phase);
        assertEquals(1, game.level);
        assertEquals(1, game.subLevel);
        assertEquals(70, game.progressGoal);
        assertEquals(3, player.lives);
        assertEquals(1, game.monsters.stage);
        assertTrue(player.onBorder);
        assertEquals(299, player.getY());
    }

    @Test
    public void cutKeepsTheBossSideAndClaimsTheOther() {
        int before = game.path.area();
        walk(Emulator.UP, 20);
        assertFalse(player.onBorder);
        // Two points: where the border was left and the current end, which moves in place while
        // the direction stays the same.
        assertEquals(2, player.trail.pointCount);
        walk(Emulator.RIGHT, 15);
        walk(Emulator.DOWN, 20);
        assertTrue(player.onBorder);
        assertEquals(0, player.trail.pointCount);
        // Claiming the 30 × 40 box: the area drops by 1200, progress is 1200 × 100 / before in
        // integer division, and the score rises by 1200 / 10 = 120.
        assertEquals(before - 30 * 40, game.path.area());
        assertEquals(game.path.area(), game.pathArea);
        assertEquals(1200 * 100 / before, game.progress);
        assertEquals(game.progress + "%", game.progressText);
        assertEquals(120, game.score);
        Sprite boss = GameScreen.unitGroups[3].sprites[game.monsters.bodyIndex];
        // The boss lies inside the kept path, while (100, 280), inside the box, lies outside it.
        assertTrue(game.path.containsPoint(boss.x >> 8, boss.y >> 8));
        assertFalse(game.path.containsPoint(100, 280));
        assertCornersAlternate(game.path);
    }

    @Test
    public void cutOnTheOtherSideOfTheBossClaimsTheBigPart() {
        Sprite boss = GameScreen.unitGroups[3].sprites[game.monsters.bodyIndex];
        // Putting the boss inside the box makes the cut keep the box, so the path shrinks to 1200
        // and the rest counts as claimed.
        boss.x = 100 << 8;
        boss.y = 280 << 8;
        int before = game.path.area();
        cutBox();
        assertEquals(30 * 40, game.path.area());
        assertEquals((before - 1200) * 100 / before, game.progress);
        assertCornersAlternate(game.path);
    }

    /**
     * Requires a closed outline, its last point equal to its first, whose segments turn between
     * horizontal and vertical at every corner; the modulo by n - 1 pairs the last segment with the
     * first.
     */
    static void assertCornersAlternate(Polygon path) {
        short[] p = path.points;
        int n = path.pointCount;
        assertEquals(p[0], p[(n - 1) * 2]);
        assertEquals(p[1], p[(n - 1) * 2 + 1]);
        for (int k = 0; k < n - 1; k++) {
            boolean vertical = p[k * 2] == p[k * 2 + 2];
            boolean nextVertical = p[(k + 1) % (n - 1) * 2] == p[((k + 1) % (n - 1) + 1) * 2];
            assertNotEquals("segment " + k, vertical, nextVertical);
        }
    }

    @Test
    public void aBoardOutlineOfFewerThanThreePointsFillsNothing() {
        Polygon outline = new Polygon();
        // Filling with no points and then with two points must return without throwing; the test
        // has no other check.
        outline.fill(Image.createImage(10, 10).getGraphics(), 0, 0, null, 0, 0);
        outline.addPoint(0, 0);
        outline.addPoint(0, 5);
        outline.fill(Image.createImage(10, 10).getGraphics(), 0, 0, null, 0, 0);
    }

    @Test
    public void aSlotFreedByAnAnimationTakesAStillFrameWithoutItsOffsets() {
        Animation moved = new Animation();
        moved.id = 1;
        moved.loopStart = -1;
        // One frame in data: index 0, offsets 7 and 5, and anchor 0 with duration 1 in the last
        // short; loopStart -1 ends the animation after that frame.
        moved.data = new short[] { 0, 7, 5, 1 };
        AnimationSet set = new AnimationSet();
        set.spriteSet = GameScreen.spriteBank;
        set.animations = new Animation[] { moved };
        SpriteManager group = new SpriteManager(1);
        group.acquireAnimated(set, -1, 1, 10, 10, 0, 22, 1);
        assertEquals(7, group.sprites[0].offsetX);
        // One update runs out the single frame and frees the slot; acquire must then hand back
        // slot 0 with both offsets cleared.
        group.update();
        assertEquals(0, group.sprites[0].state);
        assertEquals(0, group.acquire(GameScreen.spriteBank, -1, 115, 50, 60, 0, 40));
        assertEquals(0, group.sprites[0].offsetX);
        assertEquals(0, group.sprites[0].offsetY);
    }

    @Test
    public void trailMayNotCrossItself() {
        walk(Emulator.UP, 20);
        // The first step down would land on the trail's own segment at y 260, so step refuses and
        // the player stays at 259.
        walk(Emulator.DOWN, 5);
        assertEquals(259, player.getY());
        assertFalse(player.moving);
    }

    @Test
    public void touchOnTheTrailCostsALifeUnlessShielded() {
        walk(Emulator.UP, 20);
        Sprite boss = GameScreen.unitGroups[3].sprites[game.monsters.bodyIndex];
        // The boss is set five pixels right of the player at y 280, beside the trail, so that its
        // box meets the trail.
        boss.x = (player.getX() + 5) << 8;
        boss.y = 280 << 8;
        // With the shield the touch costs nothing and the trail stays.
        player.setMode((byte) 2, 100);
        player.update();
        assertEquals(3, player.lives);
        assertFalse(player.onBorder);

        player.mode = 0;
        // Without the shield the life goes, the player returns to the trail's start at y 299 and
        // loseLife sets mode 2 again.
        player.update();
        assertEquals(2, player.lives);
        assertEquals("x2", game.livesText);
        assertTrue(player.onBorder);
        assertEquals(0, player.trail.pointCount);
        assertEquals(299, player.getY());
        assertEquals(2, player.mode);
    }

    @Test
    public void timeRunningOutCostsALifeAndTheLastOneEndsTheGame() {
        // With one second and one tick left, the next tick runs the time out: a life is lost and
        // the clock restarts at 60.
        game.timeLeft = 1;
        game.tickTimer = 1;
        Emulator.tick(1);
        assertEquals(2, player.lives);
        assertEquals(60, game.timeLeft);

        player.lives = 1;
        game.score = 6000;
        // Losing the last life brings game over, phase 5, on the next tick.
        player.loseLife();
        Emulator.tick(1);
        assertEquals(5, game.phase);
        Emulator.press(Emulator.SELECT);
        Emulator.tick(3);
        assertSame(App.menuScreen, GameCanvas.instance.currentScene);
        // the high-score entry: three letters, then the table
        assertEquals(7, App.menuScreen.state);
        // 6000 takes index 2 of the high-score table; RIGHT changes the letter and three SELECTs
        // confirm the three letters of BBB.
        assertEquals(2, App.newScoreRank);
        Emulator.press(Emulator.RIGHT);
        Emulator.tick(5);
        Emulator.press(Emulator.SELECT);
        Emulator.press(Emulator.SELECT);
        Emulator.press(Emulator.SELECT);
        assertEquals(3, App.menuScreen.state);
        assertEquals("BBB", App.highScoreNames[2]);
        assertEquals(6000, App.highScores[2]);
        Emulator.press(Emulator.SELECT);
    }

    @Test
    public void itemAndBonusMarkInTheClaimedPartAreCollected() {
        // The item, kind '2', and a bonus marker, kind 40, are placed inside the box that cutBox
        // claims.
        game.itemIndex = GameScreen.unitGroups[0].acquire(GameScreen.spriteBank, -1, 150, 100, 280, 0, '2');
        game.pendingItem = '2';
        game.itemTimer = 300;
        int marker = GameScreen.unitGroups[0].acquire(GameScreen.spriteBank, -1, 115, 110, 270, 0, 40);
        cutBox();
        // Collecting item '2' applies mode 1 and clears itemIndex; the marker's kind is cleared
        // and it adds 500 to the cut's 120.
        assertEquals(1, player.mode);
        assertEquals(-1, game.itemIndex);
        assertEquals(0, GameScreen.unitGroups[0].sprites[marker].kind);
        assertEquals(120 + 500, game.score);
    }

    @Test
    public void pauseGoesToTheMenuAndContinueResumesTheSameStage() {
        cutBox();
        int progress = game.progress;
        // SOFT_RIGHT pauses into the menu with item 1 selected; SELECT returns to the game still
        // paused, and one more SELECT resumes play on the same stage and progress.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.tick(3);
        assertSame(App.menuScreen, GameCanvas.instance.currentScene);
        assertEquals(1, App.menuScreen.selectedItem);
        Emulator.press(Emulator.SELECT);
        Emulator.tick(3);
        assertSame(game, GameCanvas.instance.currentScene);
        assertTrue(GameCanvas.instance.paused);
        Emulator.press(Emulator.SELECT);
        assertEquals(3, game.phase);
        assertEquals(progress, game.progress);
        assertEquals(1, game.subLevel);
    }

    @Test
    public void reachingTheGoalPaysTheTimeBonusAndAKeyGoesOnToTheNextStage() {
        // Progress at the goal of 70 ends the stage on the next tick. The wait lets the bonus
        // count start, then SELECT finishes it: 188 is four times the 47 seconds that were left.
        game.progress = 70;
        game.timeLeft = 47;
        Emulator.tick(1);
        assertEquals(4, game.phase);
        for (int i = 0; i < 200 && game.timeLeft == 47; i++) {
            Emulator.tick(1);
        }
        Emulator.press(Emulator.SELECT);
        assertEquals(0, game.timeLeft);
        assertEquals(188, game.bonusTotal);
        // A further SELECT moves on to stage 1-2, in phase 2, and unlocks stage index 1.
        Emulator.press(Emulator.SELECT);
        Emulator.tick(3);
        assertEquals(2, game.phase);
        assertEquals(1, game.level);
        assertEquals(2, game.subLevel);
        assertEquals(1, App.stagesUnlocked);
    }

    @Test
    public void keySequenceClearsTheStageAndLeadsToTheNextLevelsBoss() {
        // The digit sequence sets progress to 100, which ends the stage; skipping the bonus leads
        // to stage 2-1 with level 2's boss and a timeMax of 270.
        int[] keys = { '1', '3', '5', '7', '9', '2', '4', '6', '8' };
        // 2, 4 and 8 also walk the player off the bottom border and back, closing a small cut
        for (int i = 0; i < keys.length; i++) {
            Emulator.press(keys[i]);
        }
        assertEquals(4, game.phase);
        for (int i = 0; i < 300 && game.timeLeft != 0; i++) {
            Emulator.press(Emulator.SELECT);
        }
        Emulator.press(Emulator.SELECT);
        Emulator.tick(5);
        assertEquals(2, game.phase);
        assertEquals(2, game.level);
        assertEquals(1, game.subLevel);
        assertEquals(2, game.monsters.stage);
        assertEquals(270, game.timeMax);
    }
}
