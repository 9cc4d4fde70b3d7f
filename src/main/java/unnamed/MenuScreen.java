/*
 * Runs the game's front end as one state machine: a splash with two bouncing figures, a title with
 * a dropping logo, a wrapping scrolling menu with a flock of flying birds, option toggles, help
 * and about scrollers, a high-score table, initials entry and a stage preview/selector. Each
 * update() first runs handleInput(), which reads GameCanvas.instance.keyState and may change
 * state, and then animates whatever state results. draw() paints by the same state byte.
 * activate() loads the sprites, menu text and name characters; isReady() resets per-visit counters
 * and checks App.finalScore for a new record; deactivate() drops them again. Starting or resuming
 * a game passes through STATE_LOADING, so a loading frame is drawn before the scene switches to
 * App.gameScreen.
 */
package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Scene {

    /**
     * Values held in state. After STATE_INIT, update() moves to the splash, then to the title and
     * then to the scrolling menu.
     */
    private static final byte STATE_INIT = 0, STATE_TITLE = 1, STATE_SCROLLING = 2,
            STATE_SCORES = 3, STATE_HELP = 4, STATE_ABOUT = 5,
            STATE_SPLASH = 6, STATE_HIGHSCORE = 7;

    /**
     * The preview state only browses stages; the selection state can start the chosen stage.
     * START_GAME_STATE switches scenes in the next handleInput() pass.
     */
    private static final byte LEVEL_PREVIEW_STATE = 8, LEVEL_SELECTION_STATE = 9, START_GAME_STATE = 10;
    /**
     * A pass-through state that lasts one update: it sets App.loading and then moves to
     * returnState.
     */
    private static final byte STATE_LOADING = 100;

    /**
     * Indexes into menuItems of the suffixes appended to option rows. TEXT_EASY + App.difficulty
     * (0..2) picks one of three labels, so menuItems must reach at least index 19.
     */
    private static final byte TEXT_ON = 15, TEXT_OFF = 16, TEXT_EASY = 17;

    /**
     * The state entered once STATE_LOADING has run.
     */
    public byte returnState;
    public byte state;
    private byte logoFrame;
    public SpriteSet menuSprite;
    public String[] menuItems;
    /**
     * Absolute index into menuItems. It is kept inside [firstItem, firstItem + visibleItems) by
     * the wrap in update().
     */
    public byte selectedItem;
    /**
     * Pixel offset of the list. The selected row's centre sits at scrollPos, and scrollPos eases
     * toward scrollTarget 3 pixels per update. Menu keys are only acted on while the two are
     * equal.
     */
    public int scrollPos;
    /**
     * Moves one lineHeight per up or down step and is never brought back into range. draw() wraps
     * the rows modulo visibleItems, so scrolling looks continuous.
     */
    public int scrollTarget;
    /**
     * The active block of menu rows: 0..7 for the main menu and 9..13 for options (set by
     * setMenuRange).
     */
    public byte firstItem;
    public byte visibleItems;

    /**
     * Bytes of /chname, each one selectable character. nameBuffer holds three indexes into it.
     */
    public byte[] nameChars;
    /**
     * Index into nameChars shown in the slot being edited.
     */
    public int currentChar;
    public byte[] nameBuffer;
    /**
     * The initials slot being edited, 0..2.
     */
    public byte nameIndex;
    /**
     * Updates left before held left/right keys cycle the character again. It is set to 5 after
     * each step and zeroed by onKeyPressed, so a fresh press acts at once.
     */
    public byte cooldown;

    /**
     * Stage tiles for an unlocked stage's level. previewImage is used instead for the first locked
     * stage.
     */
    public SpriteSet previewSprite;
    public Image previewImage;
    /**
     * Zero-based stage index: level = index / 6 + 1 and stage = index % 6 + 1, so 13 is level 3,
     * stage 2.
     */
    public byte previewIndex;
    /**
     * Vertical offset of the 300-pixel-tall preview. It is negative or zero on shorter screens.
     */
    public short previewY;
    /**
     * Forces draw() to clear the whole screen, redraw the logo and snap the cursors. It is cleared
     * at the end of every draw().
     */
    public boolean needsRedraw;

    /**
     * Incremented at the end of every update() and used for blink timing.
     */
    public int frameCounter;
    /**
     * Number of birds currently in the flock, 0..4.
     */
    public int flyerCount;

    public SpriteSet flyerSprite;
    public AnimationSet flyerAnim;
    public SpriteManager flock;

    public int borderFrame;
    public int cursorFrame;
    /**
     * Current x positions of the two cursor halves. They ease toward targetLeft and targetRight,
     * which draw() derives from the selected row.
     */
    public int cursorLeft;
    public int cursorRight;
    public int targetLeft;
    public int targetRight;

    /**
     * Title logo position and speed. The logo starts at -100, above the screen, and bounces to
     * rest at 2.
     */
    public byte logoY;
    public byte logoVelocity;
    public byte titleFrame;
    /**
     * Vertical offset for the help and about text. scrollSpeed is the help text's velocity, kept
     * within -5..5.
     */
    public int textScroll;
    public int scrollSpeed;

    public Image splashImage;
    /**
     * Updates left after both figures come to rest before the splash ends.
     */
    public int splashTimer;
    public Image splashFigure;
    /**
     * Drop offsets of the two copies of splashFigure, relative to the splash image, with their
     * fall speeds.
     */
    public int figureLeftY;
    public int figureLeftVelocity;
    public int figureRightY;
    public int figureRightVelocity;

    /**
     * Only creates empty containers; sprites and text load in activate(). flock has room for four
     * sprites, one per bird.
     */
    public MenuScreen() {
        state = STATE_INIT;
        menuSprite = new SpriteSet();
        selectedItem = 0;
        flyerSprite = new SpriteSet();
        flyerAnim = new AnimationSet();
        flock = new SpriteManager(4);
        logoY = -100;
        logoVelocity = 0;
    }

    /**
     * Loads the splash art, places both figures above their rest line at different heights so they
     * land at different times, and arms the timer. A failed load is swallowed and leaves the
     * images null.
     */
    private void loadSplash() {
        try {
            splashImage = Image.createImage("/m.png");
            splashFigure = Image.createImage("/p.png");
        } catch (Exception exception) {
        }
        figureLeftY = -100;
        figureLeftVelocity = 0;
        figureRightY = -150;
        figureRightVelocity = 0;
        // Two seconds in frames: with a frameDelay of 50, 1000 / 50 = 20 frames per second, giving
        // 40.
        splashTimer = (int) (2L * (1000L / GameCanvas.instance.frameDelay));
    }

    private void releaseSplash() {
        splashFigure = null;
        splashImage = null;
    }

    /**
     * Gravity adds 1 to each figure's speed per update, capped at 9. Passing y 13 clamps it there
     * and reverses the speed at three quarters: 9 becomes -27 / 4 = -6 by integer division. Once
     * at rest, speed 1 bounces to -3 / 4 = 0, so a resting figure reads y 13 and speed 0 after
     * every update. Returns true when the timer hits zero or any key is held.
     */
    private boolean updateSplash() {
        if (++figureLeftVelocity > 9) {
            figureLeftVelocity = 9;
        }
        if ((figureLeftY += figureLeftVelocity) > 13) {
            figureLeftY = 13;
            figureLeftVelocity = -figureLeftVelocity * 3 / 4;
        }
        if (++figureRightVelocity > 9) {
            figureRightVelocity = 9;
        }
        if ((figureRightY += figureRightVelocity) > 13) {
            figureRightY = 13;
            figureRightVelocity = -figureRightVelocity * 3 / 4;
        }
        if (figureLeftY == 13 && figureLeftVelocity == 0 && figureRightY == 13 && figureRightVelocity == 0) {
            splashTimer--;
        }
        // Any held key ends the splash early, even while the figures are still falling.
        if (splashTimer != 0 && GameCanvas.instance.keyState == 0) {
            return false;
        }
        return true;
    }

    /**
     * Centres the splash image on a filled background and draws the two figures at fixed offsets
     * 103 and 137 from its left edge.
     */
    private void drawSplash(Graphics graphics) {
        int width = GameCanvas.instance.getWidth();
        int height = GameCanvas.instance.getHeight();
        // Subtraction binds tighter than >>, so this is (width - imageWidth) / 2.
        int x = width - splashImage.getWidth() >> 1;
        int y = height - splashImage.getHeight() >> 1;
        graphics.setColor(16737792);
        graphics.fillRect(0, 0, width, height);
        graphics.drawImage(splashImage, x, y, 0);
        graphics.drawImage(splashFigure, x + 103, y + figureLeftY, 0);
        graphics.drawImage(splashFigure, x + 137, y + figureRightY, 0);
    }

    /**
     * Resets the bird and frame counters, shows the main block while keeping the current
     * selection, and discards pending keys. It then checks for a new record, restarts the title
     * music and clears the loading flag. It always returns true.
     */
    public final boolean isReady() {
        System.gc();
        frameCounter = 0;
        flyerCount = 0;
        setMenuRange(0, 8, selectedItem);
        GameCanvas.instance.keyState = 0;
        // A nonzero App.finalScore is a finished run's score. App.newScoreRank becomes the rank it
        // beats, scanning from the top entry. If no entry is beaten, App.newScoreRank ends equal to
        // the table length, and that value is later used as the scores-screen row to blink.
        if (App.finalScore != 0) {
            App.newScoreRank = 0;
            while (App.newScoreRank < App.highScores.length) {
                if (App.finalScore > App.highScores[App.newScoreRank]) {
                    // The entry starts on slot 0 with character index 0, and its cycling has no
                    // delay.
                    cooldown = 0;
                    nameIndex = 0;
                    currentChar = 0;
                    state = STATE_HIGHSCORE;
                    break;
                }
                App.newScoreRank++;
            }
        }
        App.playMusic("/title", 1);
        needsRedraw = true;
        App.loading = false;
        return true;
    }

    /**
     * Empties the flock, so the birds start over from one bird on the next visit.
     */
    public final void onExit() {
        flock.reset();
    }

    /**
     * Loads the menu sprites, the bird sprites and animation, the menu strings and the name
     * characters. Sprite load errors are swallowed. The frame fields are then resolved by id
     * through indexOfFrame.
     */
    public final void activate() {
        super.activate();
        try {
            System.gc();
            menuSprite.load("/menu.s");
            flyerSprite.loadRange("/e2.s", 199, 212);
            flyerAnim.load("/e2.a", flyerSprite);
        } catch (Exception exception) {
        }
        titleFrame = (byte) menuSprite.indexOfFrame(100);
        logoFrame = (byte) menuSprite.indexOfFrame(2);
        borderFrame = menuSprite.indexOfFrame(21);
        cursorFrame = menuSprite.indexOfFrame(11);
        menuItems = App.loadTextLines("/menu.txt", null, 0);
        nameChars = GameCanvas.instance.readResource("/chname");
        // Three initials slots, all 0, so every slot starts on nameChars[0].
        nameBuffer = new byte[3];
    }

    /**
     * Releases everything activate() loaded, clearing each menu string before dropping the array.
     */
    public final void deactivate() {
        super.deactivate();
        menuSprite.release();
        flyerSprite.release();
        flyerAnim.release();
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = null;
        }
        menuItems = null;
        nameChars = null;
        nameBuffer = null;
    }

    /**
     * Stops the music while hidden and pauses the canvas. On return it restarts the music and
     * forces a full redraw.
     */
    public final void onVisibilityChanged(boolean visible) {
        if (visible) {
            App.playMusic("/title", 1);
            needsRedraw = true;
        } else {
            App.stopMusic();
        }
        GameCanvas.instance.paused = !visible;
    }

    /**
     * 0xc0c is the union of the 0x404 and 0x808 masks that cycle characters in update(). A new
     * press therefore cancels the cooldown and steps at once.
     */
    public final void onKeyPressed(int key) {
        if (state == STATE_HIGHSCORE && (GameCanvas.instance.keyState & 0xc0c) != 0) {
            cooldown = 0;
        }
    }

    /**
     * Turns the current keyState into state changes. Most branches clear keyState after acting, so
     * one press is handled once. Called at the start of every update().
     */
    private void handleInput() {
        switch (state) {
            case STATE_TITLE: {
                // Any key leaves the title for the menu.
                if (GameCanvas.instance.keyState != 0) {
                    GameCanvas.instance.keyState = 0;
                    needsRedraw = true;
                    state = STATE_SCROLLING;
                    return;
                }
                break;
            }
            case STATE_SCROLLING: {
                // Mask 0x3010 is the same one that confirms initials and starts a stage.
                if (scrollTarget == scrollPos && (GameCanvas.instance.keyState & 0x3010) != 0) {
                    // Main menu rows are 0..7 and option rows are 9..13. Row 8 never falls inside
                    // either block.
                    switch (selectedItem) {
                        case 1:
                            // Row 1 resumes the game when App.gameScreen.resuming is set.
                            // Otherwise it opens stage selection like row 0.
                            if (App.gameScreen.resuming) {
                                state = STATE_LOADING;
                                returnState = START_GAME_STATE;
                                break;
                            }
                            // falls through when there is no game to resume
                        case 0:
                        case 4:
                            // Centres the 300-pixel preview on tall screens; a height of 340 gives
                            // (340 - 300) / 2 = 20. Shorter screens start at the top and pan in
                            // update().
                            if (300 > GameCanvas.instance.getHeight()) {
                                previewY = 0;
                            } else {
                                previewY = (short) (GameCanvas.instance.getHeight() - 300 >> 1);
                            }
                            if (selectedItem == 0) {
                                // Selection opens at the newest unlocked stage, which is index
                                // stagesUnlocked, or at 0 once 30 or more are unlocked. Preview
                                // always opens at 0.
                                previewIndex = (byte) (App.stagesUnlocked < 30 ? App.stagesUnlocked : 0);
                            } else {
                                previewIndex = 0;
                            }
                            // A fresh set each time. It is released when the preview closes.
                            previewSprite = new SpriteSet();
                            previewImage = null;
                            state = selectedItem == 4 ? LEVEL_PREVIEW_STATE : LEVEL_SELECTION_STATE;
                            break;
                        case 2:
                            // Switches to the options block, rows 9..13, with row 9 selected.
                            setMenuRange(9, 5, 9);
                            break;
                        case 3:
                            state = STATE_SCORES;
                            break;
                        case 5: {
                            System.gc();
                            // Help text is wrapped to five pixels less than the screen width.
                            App.setLines(App.loadTextLines("/help.txt", App.font,
                                    GameCanvas.instance.getWidth() - 5),
                                    GameCanvas.instance.getWidth(),
                                    GameCanvas.instance.getHeight());
                            GameCanvas.instance.keyState = 0;
                            // Help starts at the top and at rest.
                            scrollSpeed = 0;
                            textScroll = 0;
                            needsRedraw = true;
                            state = STATE_HELP;
                            break;
                        }
                        case 6: {
                            System.gc();
                            App.setLines(App.loadTextLines("/about.txt", App.font,
                                    GameCanvas.instance.getWidth() - 5),
                                    GameCanvas.instance.getWidth(),
                                    GameCanvas.instance.getHeight());
                            GameCanvas.instance.keyState = 0;
                            // The about text starts one screen height down and scrolls up in
                            // update().
                            textScroll = GameCanvas.instance.getHeight();
                            needsRedraw = true;
                            state = STATE_ABOUT;
                            break;
                        }
                        case 7:
                            // Stops the music and saves the settings before asking the canvas to
                            // stop.
                            App.stopMusic();
                            App.saveSettings();
                            GameCanvas.instance.requestStop(true);
                            break;
                        case 9:
                            App.musicEnabled = !App.musicEnabled;
                            if (App.musicEnabled) {
                                App.playMusic("/title", 1);
                            } else {
                                App.stopMusic();
                            }
                            break;
                        case 10:
                            GameCanvas.instance.keyState = 0;
                            App.soundEnabled = !App.soundEnabled;
                            break;
                        case 11:
                            // Cycles 0, 1, 2 and back to 0.
                            App.difficulty = (byte) ((App.difficulty + 1) % 3);
                            break;
                        case 12:
                            App.tutorialsSeen = 0;
                            break;
                        case 13:
                            // Back to the main block, with row 2 (the options entry) selected.
                            setMenuRange(0, 8, 2);
                            break;
                        default:
                            break;
                    }
                    // Cleared for every row, so a single press triggers only one action.
                    GameCanvas.instance.keyState = 0;
                    return;
                }
                break;
            }
            case STATE_SCORES:
            case STATE_HELP:
            case STATE_ABOUT: {
                // Leaving any of these screens sets App.newScoreRank to -1, which stops the score
                // blink, and frees the loaded text lines.
                if ((GameCanvas.instance.keyState & 0x7010) != 0) {
                    GameCanvas.instance.keyState = 0;
                    needsRedraw = true;
                    App.newScoreRank = -1;
                    App.clearLines();
                    state = STATE_SCROLLING;
                    return;
                }
                break;
            }
            case STATE_HIGHSCORE: {
                // Confirming slot 0 or 1 moves to the next slot and copies the current character
                // into it, so the next slot starts on the same letter. Confirming slot 2 stores
                // the record.
                if ((GameCanvas.instance.keyState & 0x3010) != 0) {
                    GameCanvas.instance.keyState = 0;
                    if (nameIndex < 2) {
                        nameBuffer[++nameIndex] = (byte) currentChar;
                        return;
                    }
                    // shift lower entries down to make room for the new score
                    for (int i = App.highScores.length - 1; i > App.newScoreRank; i--) {
                        App.highScores[i] = App.highScores[i - 1];
                        App.highScoreNames[i] = App.highScoreNames[i - 1];
                    }
                    // With a three-entry table and rank 1, the loop copied entry 1 to entry 2, and
                    // the new score and name now fill entry 1.
                    App.highScores[App.newScoreRank] = App.finalScore;
                    // The name is the three chosen nameChars entries, each cast to a char.
                    App.highScoreNames[App.newScoreRank] = new StringBuffer()
                            .append((char) nameChars[nameBuffer[0]])
                            .append((char) nameChars[nameBuffer[1]])
                            .append((char) nameChars[nameBuffer[2]]).toString();
                    needsRedraw = true;
                    state = STATE_SCORES;
                    return;
                }
                // Mask 0x4000 clears the current slot and steps back to the previous one, which
                // becomes current again. On slot 0 it falls through and does nothing.
                if ((GameCanvas.instance.keyState & 0x4000) != 0) {
                    GameCanvas.instance.keyState = 0;
                    if (nameIndex > 0) {
                        nameBuffer[nameIndex--] = 0;
                        currentChar = nameBuffer[nameIndex];
                        return;
                    }
                }
                break;
            }
            case LEVEL_PREVIEW_STATE:
            case LEVEL_SELECTION_STATE: {
                // The highest browsable index. When fewer than 30 stages are unlocked it is
                // stagesUnlocked, the first locked stage. With 7 unlocked, indexes 0..7 cycle and
                // 7 shows the locked image.
                byte maxIndex = (byte) Math.min(29, App.stagesUnlocked);
                if ((GameCanvas.instance.keyState & 0x404) != 0) {
                    // Leaving a stage that is the first of its level moves into a different
                    // level's tiles, so the sprite set is released when at least six stages are
                    // unlocked. draw() reloads it when its frames are null.
                    if (App.stagesUnlocked > 5 && previewIndex % 6 == 0) {
                        previewSprite.release();
                    }
                    if (--previewIndex < 0) {
                        previewIndex = maxIndex;
                    }
                    // An unlocked stage drops the locked image; a locked one releases the tiles.
                    // Whichever the new index needs is loaded lazily by draw().
                    if (previewIndex < App.stagesUnlocked) {
                        previewImage = null;
                    } else {
                        previewSprite.release();
                    }
                    GameCanvas.instance.keyState = 0;
                    return;
                }
                if ((GameCanvas.instance.keyState & 0x808) != 0) {
                    if (++previewIndex > maxIndex) {
                        previewIndex = 0;
                    }
                    // Arriving on the first stage of a level means the previous tiles belong to
                    // another level.
                    if (App.stagesUnlocked > 5 && previewIndex % 6 == 0) {
                        previewSprite.release();
                    }
                    if (previewIndex < App.stagesUnlocked) {
                        previewImage = null;
                    } else {
                        previewSprite.release();
                    }
                    GameCanvas.instance.keyState = 0;
                    return;
                }
                // Any key in 0x7010 closes the screen. Only a key in 0x3010 while selecting starts
                // the stage; every other case returns to the menu.
                if ((GameCanvas.instance.keyState & 0x7010) != 0) {
                    if (previewSprite != null) {
                        previewSprite.release();
                        previewSprite = null;
                    }
                    previewImage = null;
                    needsRedraw = true;
                    if (state == LEVEL_SELECTION_STATE && (GameCanvas.instance.keyState & 0x3010) != 0) {
                        // previewIndex 13 gives level 3, subLevel 2.
                        App.gameScreen.level = (byte) (previewIndex / 6 + 1);
                        App.gameScreen.subLevel = (byte) (previewIndex % 6 + 1);
                        App.gameScreen.resuming = false;
                        // The loading state lasts one update and sets App.loading, so one frame
                        // of the loading screen is drawn before the state after it runs.
                        // START_GAME_STATE then switches scenes, and does so after that loading
                        // frame is shown.
                        state = STATE_LOADING;
                        returnState = START_GAME_STATE;
                    } else {
                        state = STATE_SCROLLING;
                    }
                    GameCanvas.instance.keyState = 0;
                }
                return;
            }
            case START_GAME_STATE:
                // Reset first so the menu, not this state, is active when the scene is shown
                // again.
                state = STATE_SCROLLING;
                GameCanvas.instance.setScene(App.gameScreen);
                break;
            case STATE_LOADING:
                App.loading = true;
                state = returnState;
                return;
            default:
                break;
        }
    }

    /**
     * Makes rows first .. first + count - 1 the active block and snaps scrollPos to the selected
     * row with no animation. With lineHeight 16 and selected 9: 9 * 16 + 8 = 152.
     */
    private void setMenuRange(int first, int count, int selected) {
        firstItem = (byte) first;
        visibleItems = (byte) count;
        selectedItem = (byte) selected;
        scrollTarget = scrollPos = selected * App.font.lineHeight + (App.font.lineHeight >> 1);
    }

    // Marker characters select a glyph that is drawn on top of the following character.
    private static void drawAccentedText(Graphics graphics, String text, int x, int y, BitmapFont font) {
        // 1 while an accent marker is waiting for the next drawn character.
        int accentFlag = 0;
        // clipRect only narrows the clip, so the caller's clip is saved and restored before each
        // glyph and once more at the end.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int accentGlyph = font.acuteAccent;
        int charIndex = 0;
        for (int remaining = text.length(); remaining != 0; remaining--) {
            char ch;
            switch (ch = text.charAt(charIndex)) {
                // Marker characters take no width. They only choose which accent glyph goes over
                // the next character.
                case 180:
                    accentFlag = 1;
                    accentGlyph = font.acuteAccent;
                    break;
                case 94:
                    accentFlag = 1;
                    accentGlyph = font.circumflexAccent;
                    break;
                case 96:
                    accentFlag = 1;
                    accentGlyph = font.graveAccent;
                    break;
                case 126:
                    accentFlag = 1;
                    accentGlyph = font.tildeAccent;
                    break;
                case 168:
                    accentFlag = 1;
                    accentGlyph = font.diaeresisAccent;
                    break;
                default: {
                    // A random offset from App.randomBelow(2) on each axis makes every glyph
                    // shake.
                    int glyphX = x + App.randomBelow(2);
                    int glyphY = y + App.randomBelow(2);
                    // From its use here, metrics[glyph + 0..5] hold: source x and source y in
                    // font.image, width, height, vertical offset and advance.
                    short glyph = font.glyphIndex[ch];
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    // Clips to the glyph's cell and draws the whole atlas shifted so that only
                    // that glyph shows.
                    graphics.clipRect(glyphX, glyphY + font.metrics[glyph + 4], font.metrics[glyph + 2], font.metrics[glyph + 3]);
                    graphics.drawImage(font.image, glyphX - font.metrics[glyph + 0], glyphY + font.metrics[glyph + 4] - font.metrics[glyph + 1], 0);
                    if (accentFlag != 0) {
                        // The accent is shifted right by the difference of the two advances, so
                        // the right edges line up. It uses its own vertical offset rather than the
                        // base glyph's.
                        int accentX = glyphX + font.metrics[glyph + 5] - font.metrics[accentGlyph + 5];
                        int accentY = glyphY + font.metrics[accentGlyph + 4];
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        graphics.clipRect(accentX, accentY, font.metrics[accentGlyph + 2], font.metrics[accentGlyph + 3]);
                        graphics.drawImage(font.image, accentX - font.metrics[accentGlyph + 0], accentY - font.metrics[accentGlyph + 1], 0);
                        accentFlag = 0;
                    }
                    x += font.metrics[glyph + 5];
                    break;
                }
            }
            charIndex++;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Paints the current state. The loading screen takes priority over everything. needsRedraw is
     * consumed at the end.
     */
    public final void draw(Graphics graphics) {
        if (App.loading) {
            App.drawLoading(graphics);
            return;
        }
        int width = GameCanvas.instance.getWidth();
        int height = GameCanvas.instance.getHeight();
        int lineHeight;
        int halfLine = (lineHeight = App.font.lineHeight) >> 1;
        graphics.setClip(0, 0, width, height);
        switch (state) {
            case STATE_TITLE: {
                graphics.setColor(3485569);
                graphics.fillRect(0, 0, width, height);
                menuSprite.drawFrame(graphics, titleFrame, width >> 1, height, 0);
                menuSprite.drawFrame(graphics, logoFrame, width >> 1, logoY, 0);
                // The blink shows for 15 of every 32 frames.
                if ((frameCounter & 0x1f) < 15) {
                    App.font.drawString(graphics, App.texts[7], width >> 1, height - App.font.lineHeight - 2, 1);
                }
                break;
            }
            case STATE_SCROLLING:
            case STATE_SCORES:
                graphics.setColor(3485569);
                // Without needsRedraw only the area below 94 pixels is repainted. The logo drawn
                // at the last full redraw stays on screen.
                if (needsRedraw) {
                    graphics.fillRect(0, 0, width, height);
                } else {
                    graphics.fillRect(0, 94, width, height - 94);
                }
                if (needsRedraw) {
                    menuSprite.drawFrame(graphics, logoFrame, width >> 1, 2, 0);
                }
                if (state == STATE_SCROLLING) {
                    flock.draw(graphics);
                    int listHeight;
                    // The list area is the height below 120 minus 3, capped at five rows.
                    if ((listHeight = height - 120 - 3) > lineHeight * 5) {
                        listHeight = lineHeight * 5;
                    }
                    // The list centre is (120 + height) / 2; a height of 208 gives 164.
                    int listCenter = 120 + height >> 1;
                    graphics.setClip(0, listCenter - (listHeight >> 1), width, listHeight);
                    // The row number for the top slot of the seven drawn rows. With lineHeight 16
                    // and scrollPos 152: (152 - 40) / 16 - 1 = 6. rowY is then centre - 56, so row
                    // 9 lands at centre - 8, centred on the list.
                    int firstRow = (scrollPos - ((lineHeight << 1) + halfLine)) / lineHeight - 1;
                    int rowY = listCenter - scrollPos + firstRow * lineHeight;
                    for (int slot = 0; slot <= 6; slot++) {
                        int wrapped;
                        // Java's % can go negative, so the result is shifted back into
                        // 0..visibleItems - 1. With firstItem 9, five rows and top row 6: (6 - 9)
                        // % 5 = -3, which becomes 2, item 11.
                        if ((wrapped = (firstRow - firstItem + slot) % visibleItems) < 0) {
                            wrapped += visibleItems;
                        }
                        int itemIndex = wrapped + firstItem;
                        String text = menuItems[itemIndex];
                        // Option rows 9..11 get their on/off or difficulty label appended.
                        switch (itemIndex) {
                            case 9:
                                text = new StringBuffer().append(text).append(App.musicEnabled ? menuItems[TEXT_ON] : menuItems[TEXT_OFF]).toString();
                                break;
                            case 10:
                                text = new StringBuffer().append(text).append(App.soundEnabled ? menuItems[TEXT_ON] : menuItems[TEXT_OFF]).toString();
                                break;
                            case 11:
                                text = new StringBuffer().append(text).append(menuItems[TEXT_EASY + App.difficulty]).toString();
                                break;
                            default:
                                break;
                        }
                        int textWidth = App.font.stringWidth(text);
                        int textX = width - textWidth >> 1;
                        // The selected row uses the shaking accented renderer, but only once the
                        // scroll has settled.
                        if (itemIndex == selectedItem && scrollTarget == scrollPos) {
                            drawAccentedText(graphics, text, textX, rowY, App.font);
                        } else {
                            App.font.drawString(graphics, text, textX, rowY, 0);
                        }
                        if (itemIndex == selectedItem) {
                            // The cursor targets sit 5 pixels outside the selected text. A full
                            // redraw snaps the cursors straight there.
                            targetLeft = textX - 5;
                            targetRight = textX + textWidth + 5;
                            if (needsRedraw) {
                                cursorLeft = targetLeft;
                                cursorRight = targetRight;
                            }
                        }
                        rowY += lineHeight;
                    }
                    // Border frames are tiled every 176 pixels to cover any width.
                    for (int x = 0; x < width; x += 176) {
                        menuSprite.drawFrame(graphics, borderFrame, x, listCenter - (listHeight >> 1), 0);
                        menuSprite.drawFrame(graphics, borderFrame + 1, x, listCenter + (listHeight >> 1), 0);
                    }
                    // The cursors close in 4 pixels per frame. Once settled, they pulse outward by
                    // 0..3 pixels from frameCounter & 3.
                    cursorLeft = App.approach(cursorLeft, targetLeft, 4);
                    cursorRight = App.approach(cursorRight, targetRight, 4);
                    int leftX = cursorLeft;
                    int rightX = cursorRight;
                    if (cursorLeft == targetLeft) {
                        leftX -= frameCounter & 3;
                        rightX += frameCounter & 3;
                    }
                    menuSprite.drawFrame(graphics, cursorFrame, leftX, listCenter, 0);
                    menuSprite.drawFrame(graphics, cursorFrame + 1, rightX, listCenter, 0);
                }
                if (state == STATE_SCORES) {
                    App.font.drawString(graphics, App.texts[14], width >> 1, 99, 1);
                    // Lists the first three table entries under the heading, with the names at x
                    // 30 and the scores right-aligned 30 pixels from the right edge.
                    int rowY = 99 + (lineHeight + 3);
                    for (int slot = 0; slot < 3; slot++) {
                        // The row just achieved blinks. App.newScoreRank is -1 or past the last row
                        // when there is nothing to highlight.
                        if (slot != App.newScoreRank || (frameCounter & 0x1f) < 15) {
                            App.font.drawString(graphics, App.highScoreNames[slot], 30, rowY, 0);
                            App.font.drawString(graphics, new StringBuffer().append(" ").append(App.highScores[slot]).toString(),
                                    width - 30, rowY, 2);
                        }
                        rowY += lineHeight + 2;
                    }
                }
                break;
            case STATE_HELP:
            case STATE_ABOUT:
                // Help and about share a scroller offset by textScroll. Help also gets a bottom
                // border, and about draws the title frame at height + 40.
                App.drawScrolling(graphics, 0, 0, textScroll, 3485569);
                for (int x = 0; x < width; x += 176) {
                    menuSprite.drawFrame(graphics, borderFrame, x, 0, 0);
                    if (state == STATE_HELP) {
                        menuSprite.drawFrame(graphics, borderFrame + 1, x, height - 1, 0);
                    }
                }
                if (state == STATE_ABOUT) {
                    menuSprite.drawFrame(graphics, titleFrame, width >> 1, height + 40, 0);
                }
                break;
            case STATE_SPLASH:
                drawSplash(graphics);
                break;
            case STATE_HIGHSCORE: {
                graphics.setColor(3485569);
                graphics.fillRect(0, 0, width, height);
                menuSprite.drawFrame(graphics, logoFrame, width >> 1, 2, 0);
                App.font.drawString(graphics, App.texts[10], width >> 1, height - 5, 33);
                // The three slots are centred using the width of 'W' as the cell width. Filled
                // slots always show. The current slot shows while a cycling key is held, or for 3
                // of every 8 frames.
                int charWidth = App.font.charWidth('W');
                int x = width - 3 * charWidth >> 1;
                int slot = 0;
                while (slot < 3) {
                    if (slot < nameIndex || slot == nameIndex && ((GameCanvas.instance.keyState & 0xc0c) != 0 || (frameCounter & 7) < 3)) {
                        App.font.drawChar(graphics, (char) nameChars[nameBuffer[slot]], x, 104, 0);
                    }
                    App.font.drawChar(graphics, '_', x, 106, 0);
                    slot++;
                    x += charWidth;
                }
                break;
            }
            case LEVEL_PREVIEW_STATE:
            case LEVEL_SELECTION_STATE: {
                graphics.setColor(3485569);
                graphics.fillRect(0, 0, width, height);
                int levelNumber = previewIndex / 6 + 1;
                int stageNumber = previewIndex % 6 + 1;
                // Unlocked stages draw layers 0 .. frames.length - stage from /t<level>.s. With 8
                // frames, stage 2 draws frames 0..6, so later stages draw fewer layers.
                if (previewIndex < App.stagesUnlocked) {
                    if (previewSprite.frames == null) {
                        try {
                            System.gc();
                            previewSprite.load(new StringBuffer().append("/t").append(levelNumber).append(".s").toString());
                        } catch (IOException exception) {
                        }
                    }
                    int lastFrame = previewSprite.frames.length - stageNumber;
                    for (int frameIndex = 0; frameIndex <= lastFrame; frameIndex++) {
                        previewSprite.drawFrame(graphics, frameIndex, width - 176 >> 1, previewY, 0);
                    }
                } else {
                    // The first locked stage shows a paletted image from /<level>b.i and
                    // /<level>b.1. If it fails to load, nothing is drawn.
                    if (previewImage == null) {
                        try {
                            System.gc();
                            previewImage = previewSprite.loadPalettedImage(
                                    new StringBuffer().append("/").append(levelNumber).append("b.i").toString(),
                                    new StringBuffer().append("/").append(levelNumber).append("b.1").toString());
                        } catch (IOException exception) {
                        }
                    }
                    if (previewImage != null) {
                        graphics.drawImage(previewImage, width - 176 >> 1, previewY, 0);
                    }
                }
                if (state == LEVEL_SELECTION_STATE) {
                    App.font.drawString(graphics, App.texts[15], width >> 1, 5, 1);
                }
                // The caption reads "< " + label + level-stage + " >", for example "< ...3-2 >".
                // The label comes from App.texts[0] when selecting and from App.texts[11] when
                // previewing.
                App.font.drawString(graphics,
                        new StringBuffer().append("< ").append(App.texts[state == LEVEL_SELECTION_STATE ? 0 : 11]).append(levelNumber).append("-")
                                .append(stageNumber).append(" >").toString(), width >> 1, height - 5, 33);
                break;
            }
            default:
                break;
        }
        needsRedraw = false;
    }

    /**
     * Handles input first, then advances the animation for the state that results, then counts the
     * frame.
     */
    public final void update() {
        handleInput();
        switch (state) {
            case STATE_INIT:
                loadSplash();
                state = STATE_SPLASH;
                break;
            case STATE_TITLE:
                // The logo falls 1 pixel faster each update and rebounds at y 2 with two thirds of
                // its speed: 14 becomes -28 / 3 = -9.
                logoVelocity++;
                if ((logoY += logoVelocity) > 2) {
                    logoY = 2;
                    logoVelocity = (byte) (-logoVelocity * 2 / 3);
                }
                break;
            case STATE_SCROLLING: {
                // Starts the flock with one bird 120 pixels off the left edge, moving right at
                // 512. Positions are read with >> 8, so this is 2 pixels per frame.
                if (flyerCount == 0) {
                    short spriteIndex = flock.acquireAnimated(flyerAnim, -1, 301, -120, 110, 1, 0, 3);
                    flock.setVelocity(spriteIndex, 512, 0);
                    flyerCount++;
                }
                scrollPos = App.approach(scrollPos, scrollTarget, 3);
                if (scrollTarget == scrollPos) {
                    // Moving up past firstItem wraps to the block's last row, and the reverse also
                    // wraps. scrollTarget still moves one line in the pressed direction, so the
                    // list keeps scrolling the same way.
                    if ((GameCanvas.instance.keyState & 0x101) != 0) {
                        if (--selectedItem < firstItem) {
                            selectedItem = (byte) (firstItem + visibleItems - 1);
                        }
                        scrollTarget -= App.font.lineHeight;
                    } else if ((GameCanvas.instance.keyState & 0x202) != 0) {
                        if (++selectedItem >= firstItem + visibleItems) {
                            selectedItem = firstItem;
                        }
                        scrollTarget += App.font.lineHeight;
                    }
                }
                flock.update();
                int turned = 0;
                // A bird in sprite state 2 that gets more than 120 pixels past either edge turns
                // around. When the lead bird (index 0) turns, the flock gains a bird if it has
                // fewer than 4. With 4 birds it is emptied, and the next update starts again from
                // one bird.
                for (int i = 0; i < flyerCount; i++) {
                    Sprite flyer;
                    if ((flyer = flock.sprites[i]).state == 2
                            && (flyer.x >> 8 < -120 || flyer.x >> 8 > GameCanvas.instance.getWidth() + 120)) {
                        flyer.vx = -flyer.vx;
                        flyer.flip ^= 1;
                        if (i == 0) {
                            if (flyerCount < 4) {
                                turned = 1;
                            } else {
                                flock.reset();
                                flyerCount = 0;
                            }
                        }
                    }
                    // When the fourth bird is about to be added, each existing bird turning in
                    // that pass speeds up by 2 pixels per frame and takes animation scale 2.
                    if (turned != 0 && flyerCount == 3) {
                        flyer.vx += App.sign(flyer.vx) << 1 << 8;
                        flyer.scale = 2;
                    }
                }
                // The new bird appears behind the last one, on the side set by the lead's flip
                // after turning. It keeps the lead's old heading (-lead.vx). The third spawn uses
                // type 300, scale 2, a 25-pixel gap and 5 pixels higher; the others use type 301,
                // scale 3 and a 20-pixel gap.
                if (turned != 0) {
                    Sprite lead = flock.sprites[0];
                    int lastX = flock.sprites[flyerCount - 1].x >> 8;
                    int lastY = flock.sprites[flyerCount - 1].y >> 8;
                    int offset;
                    int spriteType;
                    int scale;
                    if (flyerCount == 3) {
                        offset = 25;
                        spriteType = 300;
                        scale = 2;
                        lastY -= 5;
                    } else {
                        offset = 20;
                        spriteType = 301;
                        scale = 3;
                    }
                    int spawnX;
                    if ((lead.flip & 1) != 0) {
                        spawnX = lastX + offset;
                    } else {
                        spawnX = lastX - offset;
                    }
                    short spriteIndex = flock.acquireAnimated(flyerAnim, -1, spriteType, spawnX, lastY, lead.flip ^ 1, 0, scale);
                    flock.setVelocity(spriteIndex, -lead.vx, lead.vy);
                    flyerCount++;
                }
                break;
            }
            case STATE_HELP: {
                // Held keys push the speed toward ±5; otherwise it decays by 1 toward zero. The
                // offset stays between -(textHeight - height) and 0: with 40 lines of 12 pixels on
                // a 320-pixel screen, the range is -160..0.
                if ((GameCanvas.instance.keyState & 0x202) != 0 && scrollSpeed > -5) {
                    scrollSpeed--;
                } else if ((GameCanvas.instance.keyState & 0x101) != 0 && scrollSpeed < 5) {
                    scrollSpeed++;
                } else {
                    scrollSpeed -= App.sign(scrollSpeed);
                }
                textScroll += scrollSpeed;
                int textHeight = App.lineCount * App.font.lineHeight;
                textScroll = App.clamp(textScroll, textHeight <= GameCanvas.instance.getHeight() ? 0
                        : -(textHeight - GameCanvas.instance.getHeight()), 0);
                break;
            }
            case STATE_ABOUT:
                // About scrolls up 1 pixel per update and stops once the last four lines are
                // reached.
                if (textScroll > -(App.lineCount - 4) * App.font.lineHeight) {
                    textScroll--;
                }
                break;
            case STATE_SPLASH:
                // When the splash ends, its images are dropped and held keys are cleared so they
                // don't also skip the title.
                if (updateSplash()) {
                    releaseSplash();
                    GameCanvas.instance.keyState = 0;
                    state = STATE_TITLE;
                }
                break;
            case STATE_HIGHSCORE:
                if (cooldown > 0) {
                    cooldown--;
                }
                if (cooldown == 0) {
                    // Left and right wrap around nameChars, and each step writes into the current
                    // slot. The break lets only one direction act per update.
                    if ((GameCanvas.instance.keyState & 0x404) != 0) {
                        if (--currentChar < 0) {
                            currentChar = nameChars.length - 1;
                        }
                        nameBuffer[nameIndex] = (byte) currentChar;
                        cooldown = 5;
                        break;
                    }
                    if ((GameCanvas.instance.keyState & 0x808) != 0) {
                        if (++currentChar >= nameChars.length) {
                            currentChar = 0;
                        }
                        nameBuffer[nameIndex] = (byte) currentChar;
                        cooldown = 5;
                    }
                }
                break;
            case LEVEL_PREVIEW_STATE:
            case LEVEL_SELECTION_STATE:
                // On screens shorter than 300 pixels, up and down pan the preview 3 pixels per
                // update between 0 and height - 300. A height of 208 gives -92..0.
                if (300 > GameCanvas.instance.getHeight()) {
                    if ((GameCanvas.instance.keyState & 0x101) != 0) {
                        previewY = (short) App.approach(previewY, 0, 3);
                        break;
                    }
                    if ((GameCanvas.instance.keyState & 0x202) != 0) {
                        previewY = (short) App.approach(previewY, GameCanvas.instance.getHeight() - 300, 3);
                    }
                }
                break;
            default:
                break;
        }
        frameCounter++;
    }
}
