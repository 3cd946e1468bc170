import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The main object: the 240x320 canvas, the 25 ticks a second loop, the key queue and the views.
 * Each tick passes the queued key presses and releases to the current view, then updates it and
 * draws it into the canvas buffer, which is never cleared between frames.
 */
class Game extends GameCanvas implements Runnable {
    static Random rng = new Random();
    GameMIDlet midlet;
    GameView current;
    GameMenu titleScreen;
    GameScreen world;
    BattleScreen battleScreen;
    ScreenManager transition;
    int frameCount;
    int lastKey;
    boolean quitting;
    boolean blackout;
    /**
     * Queued key codes; a release is stored as the code plus RELEASE.
     */
    private int[] keys = new int[32];
    private int keyCount;
    private static final int RELEASE = 0x10000;

    Game(GameMIDlet midlet) {
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
        GameView.graphics = getGraphics();
        GameView.spriteRenderer = new TextRenderer();
        GameView.imageBank = new Image[24];
        GameView.panelImages = new Image[17];
        GameView.iconImages = new Image[3];
        GameView.cgImages = new Image[16];
        GameView.spriteFrames = TextRenderer.loadTable("/bin/text.bin");
        titleScreen = new GameMenu();
        world = new GameScreen();
        world.eventDefs = EventDef.loadAll("/bin/quest.bin");
        battleScreen = new BattleScreen();
        transition = new ScreenManager(this);
        titleScreen.enter(this);
        world.enter(this);
        battleScreen.enter(this);
        current = titleScreen;
        titleScreen.setState((byte) 0, (byte) 8);
    }

    /**
     * A whole number from min to max, both included.
     */
    static int random(int min, int max) {
        return max <= min ? min : min + rng.nextInt(max - min + 1);
    }

    /**
     * The numbers 1 to n in random order.
     */
    static int[] shuffle(int n) {
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i + 1;
        }
        for (int i = n - 1; i > 0; i--) {
            int j = rng.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        return order;
    }

    /**
     * Draws lines of system-font text from first on, lineHeight apart: each centred in the
     * width-wide column from x, the block centred in the top height pixels, both cut to the screen.
     */
    void drawMessage(String[] lines, int first, int color, int lineHeight, int x, int height, int width, int anchor) {
        Graphics g = GameView.graphics;
        g.setColor(color);
        g.setFont(Font.getDefaultFont());
        int top = (Math.min(height, getHeight()) - (lines.length - first) * lineHeight) / 2;
        for (int i = first; i < lines.length; i++) {
            g.drawString(lines[i], x + Math.min(width, getWidth() - x) / 2, top + (i - first) * lineHeight, anchor);
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        queue(keyCode);
    }

    protected synchronized void keyReleased(int keyCode) {
        queue(keyCode + RELEASE);
    }

    private void queue(int code) {
        if (keyCount < keys.length) {
            keys[keyCount++] = code;
        }
    }

    private synchronized int[] takeKeys() {
        int[] taken = new int[keyCount];
        System.arraycopy(keys, 0, taken, 0, keyCount);
        keyCount = 0;
        return taken;
    }

    /**
     * One tick: keys, update, render, flush.
     */
    void tick() {
        int[] taken = takeKeys();
        for (int i = 0; i < taken.length; i++) {
            if (taken[i] >= RELEASE / 2) {
                current.handleKeyReleased(taken[i] - RELEASE);
            } else {
                lastKey = taken[i];
                current.handleKey(taken[i]);
            }
        }
        current.update();
        if (current != titleScreen) {
            GameView.playTime++;
        }
        frameCount++;
        current.render();
        flushGraphics();
    }

    public void run() {
        while (!quitting) {
            long start = System.currentTimeMillis();
            tick();
            long rest = 40 - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                }
            }
        }
        midlet.exit();
    }

    protected void hideNotify() {
        world.stopAllSounds();
    }
}
