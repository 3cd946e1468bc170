import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class GameMenu extends GameView {
    private byte subState;
    public int counter;
    long frameTime = 0;
    public static int defaultDuration = 40;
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
     * Each row gives three lanes as pairs: entry i*2 is a panelImages index (-1 skips the lane; 6
     * and 7 also pick a fixed lane x; 8 selects an image by the offset), and entry i*2+1 is a y
     * offset. drawLevelPreview reads only indices 0 to 5. stepSpeeds, jumpOffsets and
     * defaultDuration must stay declared above this table, because an instance initializer cannot
     * refer to a field declared later. The table copies defaultDuration when the object is built,
     * so a later change to defaultDuration leaves existing rows unchanged.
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
    int buttonWidth = 49;
    int buttonHeight = 22;

    public GameMenu() {
        isPlayer = 1;
    }

    public void enter(GameMain g) {
        mainGame = g;
    }

    public void update() {
        // Releases the images loaded for states -7 and 3 when the menu is left.
        GameEngine.renderer.reset(0);

        int[] toClear = new int[]{0, 1, 2};
        clearImages(iconImages, toClear);

        int[] toClear1 = new int[]{6, 9, 12, 16, 20, 22};
        clearImages(imageBank, toClear1);
    }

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
                // Only these target states release the previous state's images, and they do it
                // before loading the new set. Several states share panelImages[0], so loading
                // first and clearing afterwards would drop the image just loaded. State 6 is not
                // listed, so the panelImages[0], [11] and [12] loaded for -6 remain for
                // drawLogoScreen.
                clearImageSet(oldState);
                break;
        }
        loadSpriteSet(currentState);
    }

    public void clearImageSet(byte state) {
        switch (state) {
            case -8: {
                int[] toClear = new int[]{2, 13, 14, 15, 16};
                clearImages(panelImages, toClear);
                break;
            }
            case -7: {
                int[] toClear = new int[]{1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
                clearImages(panelImages, toClear);
                break;
            }
            case -6: {
                int[] toClear = new int[]{0};
                clearImages(panelImages, toClear);
                break;
            }
            case -2:
            case -1:
            case 6: {
                int[] toClear = new int[]{0};
                clearImages(panelImages, toClear);
                break;
            }
            case 0: {
                panelImages[0] = null;
                break;
            }
            case 3: {
                int[] toClear = new int[]{9, 16, 20, 22};
                clearImages(imageBank, toClear);
                break;
            }
        }
    }

    public void loadSpriteSet(byte type) {
        switch (type) {
            case -8: {
                int[] load = new int[]{2, 15, 16};
                loadImages(panelImages, load, "logo");
                break;
            }
            case -7: {
                GameEngine.renderer.loadData("/s/0.otr", 0);
                int[] load = new int[]{0, 1, 2};
                for (int i = 0; i < load.length; i++) {
                    // Icons already loaded are kept rather than reloaded.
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

    public void render() {
        switch (screenId) {
            case -7:
                drawLevelPreview();
                break;
            case -2:
            case -1:
            case 0:
                // Centres the image on the 240x320 screen; for example, a 200-wide image lands at
                // x = 20.
                drawBackground((240 - panelImages[0].getWidth()) / 2, (320 - panelImages[0].getHeight()) / 2);
                break;
            case 1:
                drawStateY();
                break;
            case 2:
                drawStateA2(32, 36);
                break;
            case 3:
                drawStateZ();
                break;
            case 4:
                drawPanelK(32, 36);
                break;
            case 5:
                drawStateA();
                break;
            case 6:
                drawLogoScreen();
                break;
            case 7:
                drawStateX();
                break;
            case 8:
                drawStateB2();
                break;
            case 9:
                drawMarker2();
                break;
            case 10:
                drawStateB();
                drawMarker2();
                break;
            case 11:
                drawStateY();
                drawStateB2();
                break;
            case 12:
                drawStateZ();
                drawStateB2();
                break;
            case 13:
                drawStateY();
                drawMarker2();
                break;
            case 14:
                drawExitDialog();
                break;
            case -6:
                drawTitleImages();
                break;
            case -8:
                fillRectangle(0, 0, 0, 240, 320, 0);
                drawClipped(panelImages[2], 120 - panelImages[2].getWidth() / 2, (320 - panelImages[2].getHeight()) / 2, panelImages[2].getWidth(), panelImages[2].getHeight(), 0, 0);
                drawClipped(panelImages[15], 0, 320 - buttonHeight, buttonWidth, buttonHeight, 0, 0);
                drawClipped(panelImages[16], 240 - buttonWidth, 320 - buttonHeight, buttonWidth, buttonHeight, 0, 0);
                break;
        }
    }

    public void tick() {
        switch (screenId) {
            case -7:
                // frameTimer is not reset here, so after the first 21 ticks levelIndex advances
                // one row on every tick. With 34 rows it reaches row 33 on tick 53.
                if (++frameTimer > 20) {
                    levelIndex++;
                }
                // Resetting frameTimer on the last row keeps it at 20 or below, which pins
                // levelIndex at length - 1 and keeps the levelTable lookup in range. The last row
                // is then held for 51 more ticks before the menu opens.
                if (levelIndex >= levelTable.length - 1) {
                    frameTimer = 0;
                    if (++holdTimer > 50) {
                        holdTimer = 0;
                        if (soundEnabled) {
                            playMusic(0, -1);
                        }
                        setState(screenId, (byte) 1);
                    }
                }
                break;
            case -6:
                if (++frameTimer > 20) {
                    frameTimer = 0;
                    setState(screenId, (byte) 6);
                }
                break;
            case -2:
                // The logo screens run 0, then -1, then -2, each for 51 ticks; the last one starts
                // music and opens the menu.
                if (++logoTimer > 50) {
                    logoTimer = 0;
                    if (soundEnabled) {
                        playMusic(0, -1);
                    }
                    setState(screenId, (byte) 1);
                }
                break;
            case -1:
                if (++logoTimer > 50) {
                    logoTimer = 0;
                    setState(screenId, (byte) -2);
                }
                break;
            case 0:
                if (++logoTimer > 50) {
                    logoTimer = 0;
                    setState(screenId, (byte) -1);
                }
                break;
            case 8:
                if (++frameTimer > 5) {
                    frameTimer = 0;
                    setState(screenId, (byte) -6);
                }
                break;
            case 9:
                if (++frameTimer > 5) {
                    frameTimer = 0;
                    mainGame.screenManager.changeScreen(this, mainGame.introScreen, (byte) 10);
                }
                break;
            case 10:
                if (++frameTimer > 5) {
                    frameTimer = 0;
                    subState = 0;
                    logoTimer = 0;
                    setState(screenId, (byte) 6);
                }
                break;
            case 11:
                if (++frameTimer > 5) {
                    frameTimer = 0;
                    // A new game rebuilds characters and world state before the map is loaded, and
                    // play time starts from zero.
                    loadGeneralData();
                    playTime = 0L;
                    mainGame.gameScreen.loadMap(GameData.gameStats[0], GameData.gameStats[1]);
                    mainGame.screenManager.changeScreen(this, mainGame.gameScreen, (byte) 61);
                }
                break;
            case 12:
                if (++frameTimer > 5) {
                    frameTimer = 0;
                    subState = 0;
                    // A continued game loads the selected record before switching to the game
                    // screen.
                    loadRecord(selectedSaveSlot);
                    mainGame.screenManager.changeScreen(this, mainGame.gameScreen, (byte) 62);
                }
                break;
            case 13:
                if (++frameTimer > 5) {
                    frameTimer = 0;
                    setState(screenId, (byte) 1);
                }
                break;
            default:
                break;
        }
    }

    public void handleKey(int keyCode) {
        switch (this.screenId) {
            case -8:
                handleQuitKey(keyCode);
                break;
            case 1:
                this.loadMusic(keyCode);
                break;
            case 2:
                handleStepKey(keyCode);
                break;
            case 3:
                handleListKey(keyCode);
                break;
            case 4:
                this.handleWaitKey(keyCode);
                break;
            case 5:
                handleToggleKey(keyCode);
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

    private void loadMusic(int keyCode) {
        switch (keyCode) {
            case -5:
            case -6:
                switch (subState) {
                    case 0:
                        setState(screenId, (byte) 11);
                        break;
                    case 1:
                        loadRecords();
                        selectedSaveSlot = 0;
                        setState(screenId, (byte) 3);
                        break;
                    case 2:
                        this.openWebsite();
                        break;
                    case 3:
                        subState = 0;
                        setState(screenId, (byte) 5);
                        break;
                    case 4: {
                        subState = 0;
                        allocTextBuffers(GameData.gameStats[14]);
                        for (int i = 0; i < GameData.gameStats[14]; i++) {
                            int col = 0;
                            if (i == GameData.gameStats[14] - 1) {
                                col = 0;
                            }
                            // Entry i uses the odd frame i*2+1 (i = 2 gives 5), so
                            // spriteFrames[16] needs at least 2 * gameStats[14] frames.
                            drawFrame(spriteFrames[16][i * 2 + 1 + col], 152, 130, i);
                        }
                        setState(screenId, (byte) 2);
                        break;
                    }
                    case 5:
                        setState(screenId, (byte) 4);
                        break;
                    case 6:
                        setState(screenId, (byte) 14);
                        break;
                }
                break;
            case -4:
                // Seven main-menu entries wrap around. Adding 6 modulo 7 steps back one without
                // going negative.
                subState = (byte) ((subState + 1) % 7);
                break;
            case -3:
                subState = (byte) ((subState + 6) % 7);
                break;
        }
    }

    private void handleListKey(int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
                // A negative mark means the slot holds no record, so confirming on it does
                // nothing.
                if (recordSlotMarks[selectedSaveSlot] > -1) {
                    this.setState(screenId, (byte) 12);
                    return;
                }
                break;
            case -2:
                // There are three save slots, indexed 0 to 2, and movement wraps at both ends.
                ++selectedSaveSlot;
                if (selectedSaveSlot > 2) {
                    selectedSaveSlot = 0;
                }
                break;
            case -7:
                // Returning to the menu restores subState to the entry that opened this screen (1
                // here, 3 for sound, 4 for the step list), so the same item stays highlighted.
                subState = 1;
                setState(screenId, (byte) 1);
                break;
            case -1:
                --selectedSaveSlot;
                if (selectedSaveSlot < 0) {
                    selectedSaveSlot = 2;
                }
                break;
        }

    }


    private void handleToggleKey(int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
                // Option 0 turns sound on and starts music only if it was off, so an already
                // playing track is not restarted.
                if (subState != 0) {
                    soundEnabled = false;
                    stopAllSounds();
                } else if (!soundEnabled) {
                    soundEnabled = true;
                    playMusic(0, -1);
                }

                subState = 3;
                setState(screenId, (byte) 1);
                break;
            case -2:
            case -1:
                ++subState;
                subState %= 2;
                break;
            case -7:
                subState = 3;
                setState(screenId, (byte) 1);
                break;
        }
    }

    private void handleStepKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                subState = 4;
                setState(screenId, (byte) 1);
                break;
            case -4:
                // gameStats[14] must be positive; a zero makes both modulo operations throw
                // ArithmeticException.
                subState = (byte) (++subState % GameData.gameStats[14]);
                break;
            case -3:
                subState = (byte) ((subState + (GameData.gameStats[14] - 1)) % GameData.gameStats[14]);
                break;
        }
    }

    private void handleWaitKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                setState(screenId, (byte) 1);
            // Any other key falls through to default and is ignored.
            default:
                break;
        }
    }

    private void handleConfirmKey(int keyCode) {
        // Key -5 is not handled on this screen; only -6 and -7 leave it.
        switch (keyCode) {
            case -6:
                if (!soundEnabled) {
                    soundEnabled = true;
                    playMusic(14, 1);
                }

                setState(screenId, (byte) -7);
                break;
            case -4:
            case -3:
                ++subState;
                subState %= 2;
                break;
            case -7:
                soundEnabled = false;
                stopAllSounds();
                setState(screenId, (byte) -7);
                break;
        }

    }

    private void handleExitKey(int keyCode) {
        switch (keyCode) {
            case -7:
                setState(screenId, (byte) -8);
                break;
            case -6:
                setState(screenId, (byte) 1);
                break;
        }
    }

    private void handleQuitKey(int keyCode) {
        switch (keyCode) {
            case -7:
                mainGame.paused = true;
                break;
            case -5:
            case -6:
                mainGame.paused = true;
                this.openWebsite();
                break;
        }
    }

    private void drawTitleImages() {
        int offsetY = 5;
        fillRectangle(0, 0, 0, 240, 320, 0);
        drawClipped(panelImages[11], 120 - panelImages[11].getWidth() / 2, (160 - panelImages[11].getHeight()) / 2, panelImages[11].getWidth(), panelImages[11].getHeight(), 0, 0);
        int baseX = 120 - panelImages[0].getWidth() / 2;
        drawClipped(panelImages[0], baseX, 160 + 0, panelImages[0].getWidth(), panelImages[0].getHeight(), 0, 0);
    }

    private void drawLevelPreview() {
        int offsetY = 34;
        fillRectangle(0, 0, 0, 240, 320, 0);
        drawClipped(panelImages[1], (240 - panelImages[1].getWidth()) / 2, 0, panelImages[1].getWidth(), panelImages[1].getHeight(), 0, 0);
        for (int i = 0; i < 3; i++) {
            if (levelTable[levelIndex][(i * 2)] == -1) continue;
            int baseX = laneX[i];
            // Types 6 and 7 always draw at the leftmost lane (48) or the rightmost lane (191),
            // whichever column they appear in.
            if (levelTable[levelIndex][(i * 2)] == 6) baseX = laneX[0];
            else if (levelTable[levelIndex][(i * 2)] == 7) baseX = laneX[2];
            // For type 8 the offset entry is matched against jumpOffsets values rather than added
            // to y. jumpOffsets[0], [1] and [2] draw panelImages 9, 8 and 10, and jumpOffsets[3]
            // draws nothing. This depends on those values differing from each other.
            if (levelTable[levelIndex][(i * 2)] == 8) {
                int[] offsets = {0, -1, -1};
                if (levelTable[levelIndex][(i * 2) + 1] == jumpOffsets[0])
                    graphics.drawImage(panelImages[9], baseX + offsets[i], 73 + offsetY, Graphics.HCENTER | Graphics.TOP);
                else if (levelTable[levelIndex][(i * 2) + 1] == jumpOffsets[1])
                    graphics.drawImage(panelImages[levelTable[levelIndex][(i * 2)]], baseX, 100 + offsetY, Graphics.HCENTER | Graphics.VCENTER);
                else if (levelTable[levelIndex][(i * 2) + 1] == jumpOffsets[2])
                    graphics.drawImage(panelImages[10], baseX + offsets[i], 72 + offsetY, Graphics.HCENTER | Graphics.TOP);
            } else {
                // The offset is added to a base of 134. For example, stepSpeeds[0] = 16 centres
                // the image at y = 150.
                graphics.drawImage(panelImages[levelTable[levelIndex][(i * 2)]], baseX, levelTable[levelIndex][(i * 2) + 1] + 100 + offsetY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

    }

    public void drawExitDialog() {
        fillRectangle(0, 0, 0, 240, 320, 0);
        mainGame.drawMessage(new String[]{"确认退出"}, 0, 0xffffff, 13, 0, 214, 320, 17);
        drawClipped(panelImages[13], 0, 320 - buttonHeight, buttonWidth, buttonHeight, 0, 0);
        drawClipped(panelImages[14], 240 - buttonWidth, 320 - buttonHeight, buttonWidth, buttonHeight, 0, 0);
    }

    private void handleBackKey(int keyCode) {
        setState(screenId, (byte) 1);
    }


    private void drawBackground(int x, int y) {
        fillRectangle(0xffffff, 0, 0, 240, 320, 0);
        drawClipped(panelImages[0], x, y, panelImages[0].getWidth(), panelImages[0].getHeight(), 0, 0);
    }

    private void drawMenuItems(int x, int y) {
        // y - -32 is y + 32.
        drawClipped(imageBank[6], 61, y - -32, 59, 16, 0, 0);
        drawClipped(imageBank[6], 120, y - -32, 59, 16, 103, 0);
        drawAnimatedImage(imageBank[12], 1, 80, y + 34, 80, 12);
        spriteRenderer.drawSprite(spriteFrames[12][subState], x, y + 34, 2, 1, 0, subState == 2 ? 0xff0000 : 0xffffff, true);
    }

    private void drawOptionList(int x, int y) {
        for (int i = 0; i < 2; i++) {
            if (i == subState) {
                // (2 - i*17) subtracted from y puts row i's highlight at y - 2 + 17i, two pixels
                // above its text line.
                drawClipped(imageBank[6], 61, y - (2 - i * 17) * 1, 59, 16, 0, 0);
                drawClipped(imageBank[6], 120, y - (2 - i * 17) * 1, 59, 16, 103, 0);
                drawAnimatedImage(imageBank[12], 0, 80, y + i * 17 * 1, 80, 12);
            }
            spriteRenderer.drawSprite(spriteFrames[14][i], x, y + i * 17 * 1, 2, 1, 0, 0xffffff, true);
        }
    }

    private void drawScene() {
        drawClipped(iconImages[0], 0, 0, iconImages[0].getWidth(), iconImages[0].getHeight(), 0, 0);
        // Two copies of the strip scroll left one pixel per frame. The remainder is never positive
        // while frameCount is non-negative. With a 240-wide strip at frameCount 100, the copies
        // span -100..140 and 140..380, so they meet edge to edge only when the strip is 240 wide.
        drawClipped(iconImages[1], (-mainGame.frameCount) % iconImages[1].getWidth(), 320 - iconImages[1].getHeight(), iconImages[1].getWidth(), iconImages[1].getHeight(), 0, 0);
        drawClipped(iconImages[1], 240 - (mainGame.frameCount) % iconImages[1].getWidth(), 320 - iconImages[1].getHeight(), iconImages[1].getWidth(), iconImages[1].getHeight(), 0, 0);
        // counter takes drawNumber's result only on even frames, so its value can change at most
        // every other frame.
        if (mainGame.frameCount % 2 == 0)
            counter = GameEngine.renderer.drawNumber(40, 225, 0, 3, counter, false);
        else
            GameEngine.renderer.drawNumber(40, 225, 0, 3, counter, false);
        drawClipped(iconImages[2], (240 - iconImages[2].getWidth()) / 2, 12, iconImages[2].getWidth(), iconImages[2].getHeight(), 0, 0);
    }

    private void drawMarker(int x, int y) {
        spriteRenderer.drawSprite(spriteFrames[12][7], x, y, 2, 1, 0, 0xffffff, true);
    }

    private void drawStateX() {
        drawScene();
        // Remainders 0 to 12 out of 25 draw the marker, so it shows for 13 frames and hides for
        // 12.
        if ((mainGame.frameCount % 25) / 13 == 0)
            drawMarker(120, 254);
    }

    private void drawStateY() {
        drawScene();
        drawMenuItems(120, 218);
    }

    private void drawStateZ() {
        drawScene();
        drawSaveScreen(32, 36, true);
    }

    private void drawStateA() {
        drawScene();
        drawOptionList(120, 240);
    }

    public void drawLogoScreen() {
        drawTitleImages();
        drawClipped(panelImages[12], 0, 320 - panelImages[12].getHeight(), panelImages[12].getWidth(), panelImages[12].getHeight(), 0, 0);
    }

    private void drawStateB() {
        fillRectangle(0, 0, 0, 240, 320, 0);
        drawOptionList(120, 154);
    }

    private void drawStateA2(int x, int y) {
        drawScene();
        drawSpellInfo(x, y, subState);
    }

    private void drawPanelK(int x, int y) {
        drawScene();
        drawWindow(x, y, 0x36e8ff);
        drawClipped(imageBank[6], x + 7, y + 8, 162, 16, 0, 0);
        fillRectangle(0xffb274, x + 4, y + 23, 168, 164, 0);
        fillRectangle(0x19698a, x + 5, y + 24, 166, 162, 0);
        for (int i = 0; i < spriteFrames[15].length; i++)
            spriteRenderer.drawSprite(spriteFrames[15][i], x + 88, y + 39 + (110 - spriteFrames[15].length * 16) / 2 + 2 + i * 16, 2, -1, 0, 0xffffff, true);
    }

    private void loadGeneralData() {
        int i;
        for (i = 0; i < characters.length; ++i) {
            characters[i] = new Actor();
        }

        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/bin/general.bin"));

        // Fields are read in the exact order of the file layout. The file starts with a record
        // count and one ignored short, and each record starts with one ignored short. Any read
        // failure, including a count larger than characters.length, stops reading silently.
        // Records not yet read keep their fresh Actor values, and initialisation below still runs.
        try {
            short count = in.readShort();
            in.readShort();

            for (i = 0; i < count; ++i) {
                in.readShort();
                // The byte cast wraps indices above 127 to negative values; for example, 128
                // becomes -128.
                characters[i].id = characters[i].index = (short) ((byte) i);
                characters[i].hp = in.readShort();
                characters[i].mp = in.readShort();
                characters[i].attack = in.readShort();
                characters[i].defense = in.readShort();
                characters[i].level = in.readByte();
                ((Actor) characters[i]).exp = ((Actor) characters[i]).totalExp = in.readInt();
                characters[i].maxHp = characters[i].baseHp = in.readShort();
                characters[i].maxMp = in.readShort();
                characters[i].baseMp = in.readShort();
                characters[i].speed = in.readShort();
                characters[i].magic = in.readShort();
                characters[i].luck = in.readShort();
                characters[i].evade = in.readShort();
                characters[i].weaponSlot = in.readByte();
                characters[i].armorSlot = in.readByte();
                characters[i].accessorySlot = in.readByte();
                characters[i].runeSlot = in.readByte();
                characters[i].weaponId = in.readShort();
                characters[i].armorId = in.readShort();
                characters[i].accessoryId = in.readShort();
                characters[i].runeId = in.readShort();
                characters[i].skillSetId = in.readShort();
                characters[i].magicSetId = in.readShort();
                characters[i].itemSetId = in.readShort();
                characters[i].passiveSetId = in.readShort();
                // A negative set id falls back to the matching equipment id. The fallback must
                // happen before load() is called on that id.
                if (characters[i].skillSetId < 0) {
                    characters[i].skillSetId = characters[i].weaponId;
                }

                characters[i].skillSet = new Timeline();
                characters[i].skillSet.load(characters[i].skillSetId);
                if (characters[i].magicSetId < 0) {
                    characters[i].magicSetId = characters[i].armorId;
                }

                characters[i].magicSet = new Timeline();
                characters[i].magicSet.load(characters[i].magicSetId);
                if (characters[i].itemSetId < 0) {
                    characters[i].itemSetId = characters[i].accessoryId;
                }

                characters[i].itemSet = new Timeline();
                characters[i].itemSet.load(characters[i].itemSetId);
                if (characters[i].passiveSetId < 0) {
                    characters[i].passiveSetId = characters[i].runeId;
                }

                characters[i].passiveSet = new Timeline();
                characters[i].passiveSet.load(characters[i].passiveSetId);
                characters[i].spellCount = in.readByte();
                // The file supplies gameStats[8] rows of two shorts for each character. Changing
                // that stat shifts every later record in the file.
                characters[i].learnTable = new short[GameData.gameStats[8]][2];

                for (int j = 0; j < characters[i].learnTable.length; ++j) {
                    for (int k = 0; k < characters[i].learnTable[j].length; ++k) {
                        characters[i].learnTable[j][k] = in.readShort();
                    }
                }
            }

            in.close();
            in = null;
        } catch (Exception e) {
        } finally {
            in = null;
        }

        // Order matters here. initActors needs the loaded sets and sets activeCharacterIndex, and
        // initFlags uses that index.
        initActors();
        initEmpty();
        initFlags();
        initSlots();
    }

    private void initActors() {
        for (int i = 0; i < characters.length; ++i) {
            characters[i].assignSets(characters[i].skillSet, characters[i].magicSet, characters[i].itemSet, characters[i].passiveSet);
            ((Actor) characters[i]).statusTimer = 0;
            if (characters[i].id == 0)
                ((Actor) characters[i]).nextLevelExp = characters[i].level > 1 ? 100 + 20 * characters[i].level : 50;
            else
                ((Actor) characters[i]).nextLevelExp = characters[i].level > 1 ? 110 + 20 * characters[i].level : 50;
        }

        partyMembers[0] = activeCharacterIndex = characters[0].id;
        characters[partyMembers[0]].leader = true;
        partySize++;
        bagCount++;
    }

    private void initEmpty() {
    }

    private void initSlots() {
        // Event timers and the area and slot lists are reset before events are re-registered, so
        // nothing from an earlier session remains.
        for (int i = 0; i < mainGame.gameScreen.events.length; ++i) {
            mainGame.gameScreen.events[i].timer = 0;
        }

        mainGame.gameScreen.eventSlots.removeAllElements();
        mainGame.gameScreen.interactAreas.removeAllElements();
        mainGame.gameScreen.interactLightIndex = -1;

        for (int i = 0; i < Scene.sprites.length; ++i) {
            Scene.sprites[i] = new Slot();
        }

        for (int i = 0; i < GameData.eventIds.size(); ++i) {
            int j = ((Integer) GameData.eventIds.elementAt(i)).intValue();
            mainGame.gameScreen.loadMusic(j);
            // Only events with a non-negative slotIndex claim a sprite slot, and the stored layer
            // is one less than the event's layer.
            if (mainGame.gameScreen.events[j].slotIndex >= 0)
                Scene.sprites[mainGame.gameScreen.events[j].slotIndex].setup(mainGame.gameScreen.events[j].slotIndex, mainGame.gameScreen.events[j].param, (short) j,
                        (byte) (mainGame.gameScreen.events[j].layer - 1));
        }
    }

    private void initFlags() {
        characters[activeCharacterIndex].unlocked = true;
        for (int i = 0; i < SaveFlags.unlockFlags.length; ++i) {
            SaveFlags.unlockFlags[i] = true;
        }

        for (int i = 0; i < SaveFlags.clearFlags.length; ++i) {
            SaveFlags.clearFlags[i] = true;
        }

        for (int i = 0; i < SaveFlags.progressTable.length; ++i) {
            for (int j = 0; j < SaveFlags.progressTable[i].length; ++j) {
                // Every progress entry starts at -2.
                SaveFlags.progressTable[i][j] = -2;
            }
        }

    }
}
