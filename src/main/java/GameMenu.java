/*
 * Runs the front end of the game: the chain of logo screens, the sound prompt, the animated lane
 * preview, and the main menu with its help, about, sound, load-list and exit screens. Inherited
 * screenMode selects the branch taken by render, update and handleKey. transition drops the old
 * mode's images and loads the new mode's images. update counts frames in each timed mode and then
 * moves to the next mode, ending either in another view or in the world. Starting a new game
 * rebuilds every hero from /bin/general.bin and then resets party, flags and events before the map
 * loads.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class GameMenu extends GameView {
    /**
     * Selection for the current screen: the main-menu entry from 0 to 6, the sound option 0 or 1,
     * or the help page. Screens write a fixed value here before returning to the menu so that the
     * entry they came from is highlighted again.
     */
    private byte subState;
    /**
     * Animation frame handed to SpriteCache.draw in drawScene and stored back from its result, so
     * the sprite animation continues across frames.
     */
    public int sceneFrame;
    long frameTime = 0;
    public static int defaultDuration = 40;
    /**
     * Row of levelTable drawn by drawLevelPreview. It is static, so its value outlives this
     * instance. update advances it during mode -7 until it reaches the last row.
     */
    public static int levelIndex = 0;
    int[] xOffsetsA = {35, 88, 140};
    int[] laneX = {48, 119, 191};
    int[] laneXAlt = {51, 103, 156};
    int[] laneXB = {89, 160, 229};
    int[] laneXC = {74, 181, 286};
    int[] stepSpeeds = {16, 14, 5, 1, -3, -2, 2};
    int[] bounceOffsets = {16, 12, 2, -8, -12};
    int[] jumpOffsets = {18, 15, -2, 0};
    int baseY = 72;
    /**
     * Each row holds three lanes as (image index, vertical offset) pairs in columns 0 to 5, which
     * drawLevelPreview reads. The values are ints copied from stepSpeeds, jumpOffsets and
     * defaultDuration when the instance is built, so later changes to those arrays leave the table
     * unchanged. Those fields must stay declared above this one, because field initialisers run in
     * text order.
     */
    public int[][] levelTable = {
            {5, stepSpeeds[6], 3, stepSpeeds[6], 4, stepSpeeds[6], 500},
            {5, stepSpeeds[2], 3, stepSpeeds[2], 4, stepSpeeds[2], defaultDuration},
            {5, stepSpeeds[1], 3, stepSpeeds[1], 4, stepSpeeds[1], defaultDuration},
            {5, stepSpeeds[0], 3, stepSpeeds[0], 4, stepSpeeds[0], defaultDuration, 5,},
            {-1, jumpOffsets[0], -1, jumpOffsets[0], -1, jumpOffsets[0], defaultDuration},
            {-1, jumpOffsets[0], 8, jumpOffsets[0], -1, jumpOffsets[0], defaultDuration},
            {-1, jumpOffsets[0], 8, jumpOffsets[1], -1, jumpOffsets[0], defaultDuration},
            {-1, jumpOffsets[0], 8, jumpOffsets[2], -1, jumpOffsets[0], defaultDuration},
            {-1, jumpOffsets[0], 8, jumpOffsets[3], -1, jumpOffsets[0], defaultDuration},
            {-1, jumpOffsets[0], 8, jumpOffsets[0], -1, jumpOffsets[0], defaultDuration},
            {-1, jumpOffsets[0], 8, jumpOffsets[1], 8, jumpOffsets[0], defaultDuration, 4},
            {-1, jumpOffsets[0], 8, jumpOffsets[2], 8, jumpOffsets[1], defaultDuration},
            {8, jumpOffsets[0], 8, jumpOffsets[3], 8, jumpOffsets[2], defaultDuration},
            {8, jumpOffsets[1], 8, jumpOffsets[0], 8, jumpOffsets[3], defaultDuration},
            {8, jumpOffsets[2], 8, jumpOffsets[1], 8, jumpOffsets[0], defaultDuration},
            {8, jumpOffsets[3], 8, jumpOffsets[2], 8, jumpOffsets[1], defaultDuration},
            {8, jumpOffsets[0], 8, jumpOffsets[3], 8, jumpOffsets[2], defaultDuration},
            {8, jumpOffsets[1], 8, jumpOffsets[0], 8, jumpOffsets[3], defaultDuration},
            {8, jumpOffsets[2], 5, stepSpeeds[0], 8, jumpOffsets[0], defaultDuration},
            {8, jumpOffsets[3], 5, stepSpeeds[1], 8, jumpOffsets[1], defaultDuration},
            {8, jumpOffsets[0], 5, stepSpeeds[2], 8, jumpOffsets[2], defaultDuration},
            {8, jumpOffsets[1], 5, stepSpeeds[3], 8, jumpOffsets[3], defaultDuration},
            {8, jumpOffsets[2], 5, stepSpeeds[4], 8, jumpOffsets[0], defaultDuration},
            {8, jumpOffsets[3], 5, stepSpeeds[5], 8, jumpOffsets[1], defaultDuration},
            {6, stepSpeeds[0], 5, stepSpeeds[6], 8, jumpOffsets[2], defaultDuration},
            {6, stepSpeeds[1], 5, stepSpeeds[6], 8, jumpOffsets[3], defaultDuration},
            {6, stepSpeeds[2], 5, stepSpeeds[6], 8, jumpOffsets[0], defaultDuration},
            {6, stepSpeeds[3], 5, stepSpeeds[6], 8, jumpOffsets[1], defaultDuration},
            {6, stepSpeeds[4], 5, stepSpeeds[6], 8, jumpOffsets[2], defaultDuration},
            {6, stepSpeeds[5], 5, stepSpeeds[6], 8, jumpOffsets[3], defaultDuration},
            {7, stepSpeeds[0], 5, stepSpeeds[6], 6, stepSpeeds[6], defaultDuration},
            {7, stepSpeeds[1], 5, stepSpeeds[6], 6, stepSpeeds[6], defaultDuration},
            {7, stepSpeeds[2], 5, stepSpeeds[6], 6, stepSpeeds[6], defaultDuration},
            {7, stepSpeeds[6], 5, stepSpeeds[6], 6, stepSpeeds[6], 1000}
    };
    /**
     * frameTimer times the preview and the short hand-off modes. logoTimer times the three logo
     * screens. holdTimer times the pause after the preview's last row. Each is reset to 0 when its
     * mode hands off.
     */
    int frameTimer, logoTimer, holdTimer;
    /**
     * Size of the soft-key images that the exit dialog and the quit screen draw in the bottom-left
     * and bottom-right corners.
     */
    int buttonWidth = 49;
    int buttonHeight = 22;

    public GameMenu() {
        viewId = 1;
    }

    /**
     * Every later use of mainGame (world, transition, frameCount, quitting) depends on this having
     * been called first.
     */
    public void enter(Game g) {
        mainGame = g;
    }

    /**
     * Releases sprite set 0, the three scene images and the imageBank entries used by the menu and
     * the load list.
     */
    public void dispose() {
        SpriteCache.instance.release(0);

        int[] toClear = new int[]{0, 1, 2};
        unloadImages(iconImages, toClear);

        int[] toClear1 = new int[]{6, 9, 12, 16, 20, 22};
        unloadImages(imageBank, toClear1);
    }

    /**
     * The old mode's images are dropped only when the new mode is one of the listed cases, and the
     * new mode's set is always loaded. Example: going from 1 to 3 keeps the menu images because 3
     * is not listed, and loads imageBank 9, 16, 20 and 22. Going from 3 back to 1 calls
     * clearImageSet(3), which frees those four again. Modes such as 11, 12 and 13 redraw the menu,
     * so they rely on its images still being loaded.
     */
    public void transition(byte oldState, byte currentState) {
        switch (currentState) {
            case -8:
            case -7:
            case -6:
            case -2:
            case -1:
            case 0:
            case 1:
            case 7:
                clearImageSet(oldState);
                break;
        }
        loadImageSet(currentState);
    }

    /**
     * Undoes the matching case of loadImageSet for the mode being left. States without a case,
     * such as 1, free nothing.
     */
    public void clearImageSet(byte state) {
        switch (state) {
            case -8: {
                int[] toClear = new int[]{2, 13, 14, 15, 16};
                unloadImages(panelImages, toClear);
                break;
            }
            case -7: {
                int[] toClear = new int[]{1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
                unloadImages(panelImages, toClear);
                break;
            }
            case -6: {
                int[] toClear = new int[]{0};
                unloadImages(panelImages, toClear);
                break;
            }
            case -2:
            case -1:
            case 6: {
                int[] toClear = new int[]{0};
                unloadImages(panelImages, toClear);
                break;
            }
            case 0: {
                // Drops the reference directly instead of going through unloadImages as the other
                // cases do.
                panelImages[0] = null;
                break;
            }
            case 3: {
                int[] toClear = new int[]{9, 16, 20, 22};
                unloadImages(imageBank, toClear);
                break;
            }
        }
    }

    public void loadImageSet(byte state) {
        switch (state) {
            case -8: {
                int[] load = new int[]{2, 15, 16};
                loadImages(panelImages, load, "logo");
                break;
            }
            case -7: {
                // Loads everything the intro, the preview and the menus draw: sprite set 0, the
                // three scene images, the preview panels and the imageBank menu pieces. Scene
                // images are fetched only when their slot is null, so entering -7 again reuses
                // them.
                SpriteCache.instance.load("/s/0.otr", 0);
                int[] load = new int[]{0, 1, 2};
                for (int i = 0; i < load.length; i++) {
                    if (iconImages[load[i]] == null)
                        iconImages[load[i]] = loadImage("/sm/" + load[i] + ".png");
                }
                int[] load1 = new int[]{1, 3, 4, 5, 6, 7, 8, 9, 10};
                loadImages(panelImages, load1, "logo");
                int[] load2 = new int[]{2, 3, 7, 8, 13, 18};
                loadImages(imageBank, load2, "n");
                int[] sprites = new int[]{6, 12};
                loadImages(imageBank, sprites, "n");
                break;
            }
            case -6: {
                int[] load = new int[]{0, 11, 12};
                loadImages(panelImages, load, "logo");
                break;
            }
            case -2:
                // Both logo modes fill panelImages[0], the slot that render centres for modes -2,
                // -1 and 0. The previous logo mode's clear frees that slot before this load runs.
                panelImages[0] = loadImage("/logo/2.png");
                break;
            case -1:
                panelImages[0] = loadImage("/logo/1.png");
                break;
            case 0: {
                int[] load = new int[]{0};
                loadImages(panelImages, load, "logo");
                break;
            }
            case 3: {
                int[] load2 = new int[]{9, 16, 20, 22};
                loadImages(imageBank, load2, "n");
                break;
            }
            case 9: {
                int[] sprites = new int[]{2, 3, 7, 8, 13, 18};
                loadImages(imageBank, sprites, "n");
                break;
            }
            case 14: {
                int[] sprites = new int[]{13, 14};
                loadImages(panelImages, sprites, "logo");
                break;
            }
        }
    }

    /**
     * The screen is treated as 240 by 320 throughout. Hand-off modes 8 to 13 draw a screen and
     * then clearScreen or drawTransition on top of it, while update counts their frames.
     */
    public void render() {
        switch (screenMode) {
            case -7:
                drawLevelPreview();
                break;
            case -2:
            case -1:
            case 0:
                // Centres the image. Example: a 200 by 100 image is drawn at (20, 110).
                drawBackground((240 - panelImages[0].getWidth()) / 2, (320 - panelImages[0].getHeight()) / 2);
                break;
            case 1:
                drawMainMenu();
                break;
            case 2:
                drawHelp(32, 36);
                break;
            case 3:
                drawLoadMenu();
                break;
            case 4:
                drawAbout(32, 36);
                break;
            case 5:
                drawSoundSettings();
                break;
            case 6:
                drawLogoScreen();
                break;
            case 7:
                drawPressKeyScreen();
                break;
            case 8:
                drawTransition();
                break;
            case 9:
                clearScreen();
                break;
            case 10:
                drawSoundOptions();
                clearScreen();
                break;
            case 11:
                drawMainMenu();
                drawTransition();
                break;
            case 12:
                drawLoadMenu();
                drawTransition();
                break;
            case 13:
                drawMainMenu();
                clearScreen();
                break;
            case 14:
                drawExitDialog();
                break;
            case -6:
                drawTitleImages();
                break;
            case -8:
                fillRectangle(0, 0, 0, 240, 320, 0);
                // Quit screen: a black fill, the centred panel 2, and the soft-key images 15 and
                // 16 in the bottom corners.
                drawClipped(panelImages[2], 120 - panelImages[2].getWidth() / 2, (320 - panelImages[2].getHeight()) / 2, panelImages[2].getWidth(), panelImages[2].getHeight(), 0, 0);
                drawClipped(panelImages[15], 0, 320 - buttonHeight, buttonWidth, buttonHeight, 0, 0);
                drawClipped(panelImages[16], 240 - buttonWidth, 320 - buttonHeight, buttonWidth, buttonHeight, 0, 0);
                break;
        }
    }

    /**
     * Runs once per frame. Each timed mode pre-increments its own timer and switches mode when the
     * timer passes its limit, so a limit of 50 holds a mode for 51 frames.
     */
    public void update() {
        switch (screenMode) {
            case -7:
                // frameTimer is not reset here, so after the first 20 frames levelIndex advances
                // one row per frame. Once it reaches the last row, the branch below resets
                // frameTimer every frame, which stops further advances. holdTimer then waits 51
                // frames before the menu opens.
                if (++frameTimer > 20) {
                    levelIndex++;
                }
                if (levelIndex >= levelTable.length - 1) {
                    frameTimer = 0;
                    if (++holdTimer > 50) {
                        holdTimer = 0;
                        if (soundEnabled) {
                            playMusic(0, -1);
                        }
                        setState(screenMode, (byte) 1);
                    }
                }
                break;
            case -6:
                if (++frameTimer > 20) {
                    frameTimer = 0;
                    setState(screenMode, (byte) 6);
                }
                break;
            case -2:
                // The logo chain runs 0 to -1 to -2 to 1. Only the last step starts music, and
                // only when sound is on.
                if (++logoTimer > 50) {
                    logoTimer = 0;
                    if (soundEnabled) {
                        playMusic(0, -1);
                    }
                    setState(screenMode, (byte) 1);
                }
                break;
            case -1:
                if (++logoTimer > 50) {
                    logoTimer = 0;
                    setState(screenMode, (byte) -2);
                }
                break;
            case 0:
                if (++logoTimer > 50) {
                    logoTimer = 0;
                    setState(screenMode, (byte) -1);
                }
                break;
            case 8:
                // Each hand-off mode from 8 to 13 waits 6 frames, because the check is true on the
                // sixth pre-incremented count.
                if (++frameTimer > 5) {
                    frameTimer = 0;
                    setState(screenMode, (byte) -6);
                }
                break;
            case 9:
                if (++frameTimer > 5) {
                    frameTimer = 0;
                    // Control passes to another view through mainGame.transition, with 10 as the
                    // mode for the title screen.
                    mainGame.transition.start(this, mainGame.titleScreen, (byte) 10);
                }
                break;
            case 10:
                if (++frameTimer > 5) {
                    frameTimer = 0;
                    subState = 0;
                    logoTimer = 0;
                    setState(screenMode, (byte) 6);
                }
                break;
            case 11:
                if (++frameTimer > 5) {
                    frameTimer = 0;
                    // loadGeneralData must run before the map load and placeAt, because it
                    // rebuilds characters and sets leaderIndex.
                    loadGeneralData();
                    playTime = 0L;
                    // GameConfig.limits 0 and 1 go to loadMap. Entries 2 and 3 are the leader's
                    // position, and entry 4 is passed as a byte.
                    mainGame.world.loadMap(GameConfig.limits[0], GameConfig.limits[1]);
                    characters[leaderIndex].placeAt(GameConfig.limits[2], GameConfig.limits[3], (byte) GameConfig.limits[4]);
                    mainGame.transition.start(this, mainGame.world, (byte) 61);
                }
                break;
            case 12:
                if (++frameTimer > 5) {
                    frameTimer = 0;
                    subState = 0;
                    // Reads the slot chosen on the load list, then enters the world with mode 62
                    // instead of 61, the mode a new game uses.
                    loadRecord(saveSlot);
                    mainGame.transition.start(this, mainGame.world, (byte) 62);
                }
                break;
            case 13:
                if (++frameTimer > 5) {
                    frameTimer = 0;
                    setState(screenMode, (byte) 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only interactive screens react to keys. Timed and hand-off modes ignore input until update
     * moves them on.
     */
    public void handleKey(int keyCode) {
        switch (this.screenMode) {
            case -8:
                handleQuitKey(keyCode);
                break;
            case 1:
                this.handleMenuKey(keyCode);
                break;
            case 2:
                handleHelpKey(keyCode);
                break;
            case 3:
                handleListKey(keyCode);
                break;
            case 4:
                this.handleAboutKey(keyCode);
                break;
            case 5:
                handleSoundKey(keyCode);
                break;
            case 6:
                this.handleConfirmKey(keyCode);
                break;
            case 7:
                this.handleBackKey(keyCode);
                break;
            case 14:
                this.handleExitKey(keyCode);
                break;
        }
    }

    public void handleKeyReleased(int keyCode) {
    }

    /**
     * Keys -5 and -6 run the highlighted entry. Keys -4 and -3 step through the seven entries with
     * wrap-around.
     */
    private void handleMenuKey(int keyCode) {
        switch (keyCode) {
            case -5:
            case -6:
                switch (subState) {
                    case 0:
                        setState(screenMode, (byte) 11);
                        break;
                    case 1:
                        // Save-slot data is refreshed before the list opens, and the cursor starts
                        // on the first slot.
                        refreshSaveSlots();
                        saveSlot = 0;
                        setState(screenMode, (byte) 3);
                        break;
                    case 2:
                        this.openWebsite();
                        break;
                    case 3:
                        subState = 0;
                        setState(screenMode, (byte) 5);
                        break;
                    case 4: {
                        subState = 0;
                        // Prepares one text slot for each help page before the help screen draws
                        // them.
                        allocateTextSlots(GameConfig.limits[14]);
                        for (int i = 0; i < GameConfig.limits[14]; i++) {
                            // Entry i uses the odd frame i*2+1 (i = 2 gives 5), so
                            // spriteFrames[16] needs at least 2 * GameConfig.limits[14] frames.
                            setWrappedText(spriteFrames[16][i * 2 + 1], 152, 130, i);
                        }
                        setState(screenMode, (byte) 2);
                        break;
                    }
                    case 5:
                        setState(screenMode, (byte) 4);
                        break;
                    case 6:
                        setState(screenMode, (byte) 14);
                        break;
                }
                break;
            case -4:
                // Steps forward with wrap-around: entry 6 goes to 0.
                subState = (byte) ((subState + 1) % 7);
                break;
            case -3:
                // Adding 6 modulo 7 steps back without going negative: 0 goes to 6 and 3 goes to
                // 2.
                subState = (byte) ((subState + 6) % 7);
                break;
        }
    }

    private void handleListKey(int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
                // Only a slot whose savedLevels value is not negative can be loaded. On other
                // slots the key does nothing.
                if (savedLevels[saveSlot] > -1) {
                    this.setState(screenMode, (byte) 12);
                    return;
                }
                break;
            case -2:
                // The three slots wrap in both directions: 2 goes to 0 here, and 0 goes to 2
                // below.
                ++saveSlot;
                if (saveSlot > 2) {
                    saveSlot = 0;
                }
                break;
            case -7:
                // Returning to the menu restores subState to the entry that opened this screen (1
                // here, 3 for sound, 4 for help), so the same item stays highlighted.
                subState = 1;
                setState(screenMode, (byte) 1);
                break;
            case -1:
                --saveSlot;
                if (saveSlot < 0) {
                    saveSlot = 2;
                }
                break;
        }

    }


    /**
     * Option 0 turns sound on and starts music only if sound was off, so music already playing is
     * not restarted. Any other option turns sound off and stops every sound. Both paths return to
     * the menu with entry 3 highlighted.
     */
    private void handleSoundKey(int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
                if (subState != 0) {
                    soundEnabled = false;
                    stopAllSounds();
                } else if (!soundEnabled) {
                    soundEnabled = true;
                    playMusic(0, -1);
                }

                subState = 3;
                setState(screenMode, (byte) 1);
                break;
            case -2:
            case -1:
                // Two options, so the value alternates between 0 and 1.
                ++subState;
                subState %= 2;
                break;
            case -7:
                subState = 3;
                setState(screenMode, (byte) 1);
                break;
        }
    }

    private void handleHelpKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                subState = 4;
                setState(screenMode, (byte) 1);
                break;
            case -4:
                // GameConfig.limits[14] must be positive; a zero makes both modulo operations throw
                // ArithmeticException.
                subState = (byte) (++subState % GameConfig.limits[14]);
                break;
            case -3:
                // Steps back with wrap-around. Example with 3 pages: page 0 goes to 2, and page 2
                // goes to 1.
                subState = (byte) ((subState + (GameConfig.limits[14] - 1)) % GameConfig.limits[14]);
                break;
        }
    }

    private void handleAboutKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                setState(screenMode, (byte) 1);
            // The fall-through into default only reaches a break, so it changes nothing.
            default:
                break;
        }
    }

    /**
     * The key alone decides the outcome. -6 turns sound on and plays music 14 if sound was off. -7
     * turns sound off. Both continue to the preview in mode -7. Keys -4 and -3 only toggle
     * subState between 0 and 1.
     */
    private void handleConfirmKey(int keyCode) {
        switch (keyCode) {
            case -6:
                if (!soundEnabled) {
                    soundEnabled = true;
                    playMusic(14, 1);
                }

                setState(screenMode, (byte) -7);
                break;
            case -4:
            case -3:
                ++subState;
                subState %= 2;
                break;
            case -7:
                soundEnabled = false;
                stopAllSounds();
                setState(screenMode, (byte) -7);
                break;
        }

    }

    /**
     * From the exit dialog, -7 goes on to the quit screen and -6 returns to the menu.
     */
    private void handleExitKey(int keyCode) {
        switch (keyCode) {
            case -7:
                setState(screenMode, (byte) -8);
                break;
            case -6:
                setState(screenMode, (byte) 1);
                break;
        }
    }

    /**
     * Both paths set the quitting flag. -5 and -6 also call openWebsite after setting it.
     */
    private void handleQuitKey(int keyCode) {
        switch (keyCode) {
            case -7:
                mainGame.quitting = true;
                break;
            case -5:
            case -6:
                mainGame.quitting = true;
                this.openWebsite();
                break;
        }
    }

    /**
     * Fills the screen black, centres panelImages[11] in the upper half at y = (160 - h) / 2, and
     * draws panelImages[0] centred horizontally with its top at y = 160.
     */
    private void drawTitleImages() {
        int offsetY = 5;
        fillRectangle(0, 0, 0, 240, 320, 0);
        drawClipped(panelImages[11], 120 - panelImages[11].getWidth() / 2, (160 - panelImages[11].getHeight()) / 2, panelImages[11].getWidth(), panelImages[11].getHeight(), 0, 0);
        int baseX = 120 - panelImages[0].getWidth() / 2;
        drawClipped(panelImages[0], baseX, 160 + 0, panelImages[0].getWidth(), panelImages[0].getHeight(), 0, 0);
    }

    /**
     * For each of the three lanes, an image index of -1 draws nothing. Index 8 picks its drawing
     * by the offset value. Any other index is drawn centred at lane x, at y = offset + 134.
     */
    private void drawLevelPreview() {
        int offsetY = 34;
        fillRectangle(0, 0, 0, 240, 320, 0);
        drawClipped(panelImages[1], (240 - panelImages[1].getWidth()) / 2, 0, panelImages[1].getWidth(), panelImages[1].getHeight(), 0, 0);
        for (int i = 0; i < 3; i++) {
            if (levelTable[levelIndex][(i * 2)] == -1) continue;
            int baseX = laneX[i];
            // Images 6 and 7 are pinned to the left or right lane x, whatever lane they sit in.
            if (levelTable[levelIndex][(i * 2)] == 6) baseX = laneX[0];
            else if (levelTable[levelIndex][(i * 2)] == 7) baseX = laneX[2];
            if (levelTable[levelIndex][(i * 2)] == 8) {
                // Images 9 and 10 are shifted one pixel left in lanes 1 and 2.
                int[] offsets = {0, -1, -1};
                if (levelTable[levelIndex][(i * 2) + 1] == jumpOffsets[0])
                    graphics.drawImage(panelImages[9], baseX + offsets[i], 73 + offsetY, Graphics.HCENTER | Graphics.TOP);
                else if (levelTable[levelIndex][(i * 2) + 1] == jumpOffsets[1])
                    graphics.drawImage(panelImages[levelTable[levelIndex][(i * 2)]], baseX, 100 + offsetY, Graphics.HCENTER | Graphics.VCENTER);
                else if (levelTable[levelIndex][(i * 2) + 1] == jumpOffsets[2])
                    graphics.drawImage(panelImages[10], baseX + offsets[i], 72 + offsetY, Graphics.HCENTER | Graphics.TOP);
            } else {
                // Example from row 1: image 5 in lane 0 is drawn at x 48, y 5 + 100 + 34 = 139.
                graphics.drawImage(panelImages[levelTable[levelIndex][(i * 2)]], baseX, levelTable[levelIndex][(i * 2) + 1] + 100 + offsetY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

    }

    /**
     * Black screen with a message, plus the soft-key images 13 and 14 in the bottom corners. Mode
     * 14 loads those two images.
     */
    public void drawExitDialog() {
        fillRectangle(0, 0, 0, 240, 320, 0);
        mainGame.drawMessage(new String[]{"确认退出"}, 0, 0xffffff, 13, 0, 214, 320, Graphics.TOP | Graphics.HCENTER);
        drawClipped(panelImages[13], 0, 320 - buttonHeight, buttonWidth, buttonHeight, 0, 0);
        drawClipped(panelImages[14], 240 - buttonWidth, 320 - buttonHeight, buttonWidth, buttonHeight, 0, 0);
    }

    /**
     * Any key leaves the press-key screen for the main menu.
     */
    private void handleBackKey(int keyCode) {
        setState(screenMode, (byte) 1);
    }


    private void drawBackground(int x, int y) {
        fillRectangle(0xffffff, 0, 0, 240, 320, 0);
        drawClipped(panelImages[0], x, y, panelImages[0].getWidth(), panelImages[0].getHeight(), 0, 0);
    }

    private void drawMenuItems(int x, int y) {
        // y - -32 equals y + 32, so with y = 218 the two 59-pixel highlight halves are drawn at y
        // 250. The second half is cut from source x 103.
        drawClipped(imageBank[6], 61, y - -32, 59, 16, 0, 0);
        drawClipped(imageBank[6], 120, y - -32, 59, 16, 103, 0);
        drawAnimatedImage(imageBank[12], 1, 80, y + 34, 80, 12);
        // Only the text of the entry currently selected is drawn, in the fixed highlight position.
        // Entry 2 is drawn in red and the others in white.
        spriteRenderer.drawLine(spriteFrames[12][subState], x, y + 34, 2, 1, 0, subState == 2 ? 0xff0000 : 0xffffff, true);
    }

    private void drawOptionList(int x, int y) {
        for (int i = 0; i < 2; i++) {
            if (i == subState) {
                // The highlight sits at y - 2 + 17i. Example: with y = 240, row 1 is highlighted
                // at 255 and its text is drawn at 257.
                drawClipped(imageBank[6], 61, y - (2 - i * 17) * 1, 59, 16, 0, 0);
                drawClipped(imageBank[6], 120, y - (2 - i * 17) * 1, 59, 16, 103, 0);
                drawAnimatedImage(imageBank[12], 0, 80, y + i * 17 * 1, 80, 12);
            }
            spriteRenderer.drawLine(spriteFrames[14][i], x, y + i * 17 * 1, 2, 1, 0, 0xffffff, true);
        }
    }

    private void drawScene() {
        // Draws the shared menu backdrop in this order: the background, a scrolling strip, the
        // animated sprite and the title image.
        drawClipped(iconImages[0], 0, 0, iconImages[0].getWidth(), iconImages[0].getHeight(), 0, 0);
        // Both copies of the strip move left one pixel per frame. Example: with a width of 240 at
        // frame 100, the first copy starts at -100 and ends at 140, where the second copy begins,
        // so the two copies join seamlessly at that width.
        drawClipped(iconImages[1], (-mainGame.frameCount) % iconImages[1].getWidth(), 320 - iconImages[1].getHeight(), iconImages[1].getWidth(), iconImages[1].getHeight(), 0, 0);
        drawClipped(iconImages[1], 240 - (mainGame.frameCount) % iconImages[1].getWidth(), 320 - iconImages[1].getHeight(), iconImages[1].getWidth(), iconImages[1].getHeight(), 0, 0);
        // sceneFrame takes SpriteCache.draw's result only on even frames, so its value can change
        // at most every other frame.
        if (mainGame.frameCount % 2 == 0)
            sceneFrame = SpriteCache.instance.draw(40, 225, 0, 3, sceneFrame, false);
        else
            SpriteCache.instance.draw(40, 225, 0, 3, sceneFrame, false);
        drawClipped(iconImages[2], (240 - iconImages[2].getWidth()) / 2, 12, iconImages[2].getWidth(), iconImages[2].getHeight(), 0, 0);
    }

    private void drawPressKeyText(int x, int y) {
        spriteRenderer.drawLine(spriteFrames[12][7], x, y, 2, 1, 0, 0xffffff, true);
    }

    private void drawPressKeyScreen() {
        drawScene();
        // The remainder modulo 25, divided by 13, is 0 for remainders 0 to 12. The prompt
        // therefore shows for 13 frames and hides for 12.
        if ((mainGame.frameCount % 25) / 13 == 0)
            drawPressKeyText(120, 254);
    }

    private void drawMainMenu() {
        drawScene();
        drawMenuItems(120, 218);
    }

    private void drawLoadMenu() {
        drawScene();
        drawSaveMenu(32, 36, true);
    }

    private void drawSoundSettings() {
        drawScene();
        drawOptionList(120, 240);
    }

    public void drawLogoScreen() {
        drawTitleImages();
        drawClipped(panelImages[12], 0, 320 - panelImages[12].getHeight(), panelImages[12].getWidth(), panelImages[12].getHeight(), 0, 0);
    }

    private void drawSoundOptions() {
        fillRectangle(0, 0, 0, 240, 320, 0);
        drawOptionList(120, 154);
    }

    private void drawHelp(int x, int y) {
        drawScene();
        drawHelpPage(x, y, subState);
    }

    private void drawAbout(int x, int y) {
        drawScene();
        drawWindow(x, y, 0x36e8ff);
        drawClipped(imageBank[6], x + 7, y + 8, 162, 16, 0, 0);
        fillRectangle(0xffb274, x + 4, y + 23, 168, 164, 0);
        fillRectangle(0x19698a, x + 5, y + 24, 166, 162, 0);
        // Lines are centred in a 110-pixel band, 16 pixels apart. Example: with 3 lines and y =
        // 36, they are drawn at 108, 124 and 140.
        for (int i = 0; i < spriteFrames[15].length; i++)
            spriteRenderer.drawLine(spriteFrames[15][i], x + 88, y + 39 + (110 - spriteFrames[15].length * 16) / 2 + 2 + i * 16, 2, -1, 0, 0xffffff, true);
    }

    /**
     * Replaces every hero with a fresh Hero before reading, so no stats from an earlier game carry
     * over.
     */
    private void loadGeneralData() {
        int i;
        for (i = 0; i < characters.length; ++i) {
            characters[i] = new Hero();
        }

        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/bin/general.bin"));

        // Fields are read in the exact order of the file layout. The file starts with a record
        // count and one ignored short, and each record starts with one ignored short. Any read
        // failure, including a count larger than characters.length, stops reading silently.
        // Records not yet read keep their fresh Hero values, and initialisation below still runs.
        try {
            short count = in.readShort();
            in.readShort();

            for (i = 0; i < count; ++i) {
                in.readShort();
                // classId and nameId are both set to the record's index.
                characters[i].classId = characters[i].nameId = (byte) i;
                characters[i].hp = in.readShort();
                characters[i].mp = in.readShort();
                characters[i].attack = in.readShort();
                characters[i].defense = in.readShort();
                characters[i].level = in.readByte();
                characters[i].exp = characters[i].totalExp = in.readInt();
                characters[i].maxHp = characters[i].baseHp = in.readShort();
                characters[i].maxMp = in.readShort();
                characters[i].baseMp = in.readShort();
                characters[i].agility = in.readShort();
                characters[i].magicAttack = in.readShort();
                characters[i].luck = in.readShort();
                characters[i].magicDefense = in.readShort();
                characters[i].slot1Type = in.readByte();
                characters[i].slot2Type = in.readByte();
                characters[i].slot3Type = in.readByte();
                characters[i].slot4Type = in.readByte();
                characters[i].slot1DefaultId = in.readShort();
                characters[i].slot2DefaultId = in.readShort();
                characters[i].slot3DefaultId = in.readShort();
                characters[i].slot4DefaultId = in.readShort();
                characters[i].slot1Id = in.readShort();
                characters[i].slot2Id = in.readShort();
                characters[i].slot3Id = in.readShort();
                characters[i].slot4Id = in.readShort();
                // A negative slot id falls back to the slot's default. Example: a slot1Id of -1
                // with a default of 12 makes slot1Item load item 12.
                if (characters[i].slot1Id < 0) {
                    characters[i].slot1Id = characters[i].slot1DefaultId;
                }

                characters[i].slot1Item = new Item();
                characters[i].slot1Item.load(characters[i].slot1Id);
                if (characters[i].slot2Id < 0) {
                    characters[i].slot2Id = characters[i].slot2DefaultId;
                }

                characters[i].slot2Item = new Item();
                characters[i].slot2Item.load(characters[i].slot2Id);
                if (characters[i].slot3Id < 0) {
                    characters[i].slot3Id = characters[i].slot3DefaultId;
                }

                characters[i].slot3Item = new Item();
                characters[i].slot3Item.load(characters[i].slot3Id);
                if (characters[i].slot4Id < 0) {
                    characters[i].slot4Id = characters[i].slot4DefaultId;
                }

                characters[i].slot4Item = new Item();
                characters[i].slot4Item.load(characters[i].slot4Id);
                characters[i].skillCount = in.readByte();
                // The file supplies GameConfig.limits[8] rows of two shorts for each character.
                // Changing that stat shifts every later record in the file.
                characters[i].skills = new short[GameConfig.limits[8]][2];

                for (int j = 0; j < characters[i].skills.length; ++j) {
                    for (int k = 0; k < characters[i].skills[j].length; ++k) {
                        characters[i].skills[j][k] = in.readShort();
                    }
                }
            }

            in.close();
            in = null;
        } catch (Exception e) {
        } finally {
            in = null;
        }

        // Order matters here. initHeroes needs the loaded sets and sets leaderIndex, and
        // initFlags uses that index.
        initHeroes();
        initEmpty();
        initFlags();
        initEvents();
    }

    private void initHeroes() {
        for (int i = 0; i < characters.length; ++i) {
            characters[i].equipAll(characters[i].slot1Item, characters[i].slot2Item, characters[i].slot3Item, characters[i].slot4Item);
            characters[i].statusTimer = 0;
            // Example: a class-0 hero at level 3 needs 100 + 60 = 160 experience, and any other
            // class needs 170. Level 1 always needs 50.
            if (characters[i].classId == 0)
                characters[i].nextExp = characters[i].level > 1 ? 100 + 20 * characters[i].level : 50;
            else
                characters[i].nextExp = characters[i].level > 1 ? 110 + 20 * characters[i].level : 50;
        }

        // The leader is characters[0].classId, which is 0 once the first record has been read.
        // That hero becomes party member 0 and fights. partyCount and fighterCount are incremented
        // rather than set.
        partyMembers[0] = leaderIndex = characters[0].classId;
        characters[partyMembers[0]].fighting = true;
        partyCount++;
        fighterCount++;
    }

    private void initEmpty() {
    }

    /**
     * Resets the hit count and active state of every event definition, clears the active-event and
     * trigger lists, and builds a fresh Sprite in every slot. It then activates each event listed
     * in GameConfig.eventIds. When an event has a non-negative npcId, that sprite is bound to the
     * event with its balloon value minus one.
     */
    private void initEvents() {
        for (int i = 0; i < mainGame.world.eventDefs.length; ++i) {
            mainGame.world.eventDefs[i].hits = 0;
            mainGame.world.eventDefs[i].active = 0;
        }

        mainGame.world.activeEvents.removeAllElements();
        mainGame.world.triggerRects.removeAllElements();
        mainGame.world.triggerIndex = -1;

        for (int i = 0; i < GameScreen.sprites.length; ++i) {
            GameScreen.sprites[i] = new Sprite();
        }

        for (int i = 0; i < GameConfig.eventIds.size(); ++i) {
            int j = ((Integer) GameConfig.eventIds.elementAt(i)).intValue();
            mainGame.world.activateEvent(j);
            if (mainGame.world.eventDefs[j].npcId >= 0)
                GameScreen.sprites[mainGame.world.eventDefs[j].npcId].bindEvent(mainGame.world.eventDefs[j].npcId, mainGame.world.eventDefs[j].mapId, (short) j,
                        (byte) (mainGame.world.eventDefs[j].balloon - 1));
        }
    }

    /**
     * Makes the leader visible, marks every unlocked and visited entry true, and sets every
     * counter to -2.
     */
    private void initFlags() {
        characters[leaderIndex].visible = true;
        for (int i = 0; i < Progress.unlocked.length; ++i) {
            Progress.unlocked[i] = true;
        }

        for (int i = 0; i < Progress.visited.length; ++i) {
            Progress.visited[i] = true;
        }

        for (int i = 0; i < Progress.counters.length; ++i) {
            for (int j = 0; j < Progress.counters[i].length; ++j) {
                Progress.counters[i][j] = -2;
            }
        }

    }
}
