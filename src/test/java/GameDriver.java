import static org.junit.Assert.assertEquals;

import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator with no display, once for the test JVM, and drives the running
 * Game by key codes: a key goes through the canvas' own keyPressed and keyReleased, and the game's
 * thread handles it on its next tick.
 */
class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static Game game;

    /**
     * The running game, started on first use.
     */
    static synchronized Game game() {
        if (game == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--resizableDevice", "240", "320", "--appclassloader", "system", "GameMIDlet"});
            long end = System.currentTimeMillis() + 20000;
            while ((GameView.mainGame == null || GameView.mainGame.frameCount < 2) && System.currentTimeMillis() < end) {
                sleep(20);
            }
            game = GameView.mainGame;
            if (game == null) {
                throw new IllegalStateException("the game did not start");
            }
        }
        return game;
    }

    /**
     * Presses and releases a key, then waits until the game has handled it.
     */
    static void press(int key) {
        hold(key);
        release(key);
    }

    static void hold(int key) {
        game().keyPressed(key);
        ticks(1);
    }

    static void release(int key) {
        game().keyReleased(key);
        ticks(1);
    }

    /**
     * Waits until n more ticks have run; fails if the game loop has stopped.
     */
    static void ticks(int n) {
        int end = game().frameCount + n + 1;
        long limit = System.currentTimeMillis() + 2000 + n * 200L;
        while (game.frameCount < end) {
            if (System.currentTimeMillis() > limit) {
                throw new IllegalStateException("the game loop stopped at tick " + game.frameCount);
            }
            sleep(5);
        }
    }

    /**
     * Runs the title start on to the main menu, leaving the sound off on the sound prompt, unless
     * the title menu is on the main menu already.
     */
    static void toMainMenu() {
        final GameMenu title = game().titleScreen;
        if (game.current == title && title.screenMode == 1) {
            return;
        }
        waitFor(() -> title.screenMode == 6, 100);
        press(RIGHT_SOFT);
        waitFor(() -> title.screenMode == 1, 300);
    }

    /**
     * Moves the main menu's cursor right until it is on the given entry (0 new game .. 6 exit).
     */
    static void selectMenuEntry(int entry) {
        for (int i = 0; i < 7 && menuEntry() != entry; i++) {
            press(RIGHT);
        }
    }

    /**
     * The title menu's cursor (its private subState).
     */
    static int menuEntry() {
        try {
            java.lang.reflect.Field f = GameMenu.class.getDeclaredField("subState");
            f.setAccessible(true);
            return f.getByte(game().titleScreen);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Waits up to the given number of ticks for the condition, checked after each tick.
     */
    static boolean waitFor(Condition condition, int maxTicks) {
        for (int i = 0; i < maxTicks; i++) {
            if (condition.holds()) {
                return true;
            }
            ticks(1);
        }
        return condition.holds();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static GameScreen world() {
        return game().world;
    }

    static Hero leader() {
        return GameView.characters[GameView.leaderIndex];
    }

    /**
     * Holds a direction key until the leader has walked the tiles, then lets it go.
     */
    static void walk(int key, int tiles) {
        int dx = key == RIGHT ? 1 : key == LEFT ? -1 : 0;
        int dy = key == DOWN ? 1 : key == UP ? -1 : 0;
        final int x = leader().tileX + dx * tiles;
        final int y = leader().tileY + dy * tiles;
        hold(key);
        waitFor(() -> leader().tileX == x && leader().tileY == y, 20 * tiles);
        release(key);
        waitFor(() -> leader().isAt(x * 16, y * 16), 20);
    }

    /**
     * Turns to the NPC next to the leader and talks to it with the left soft key.
     */
    static void talk(int key) {
        press(key);
        ticks(2);
        press(LEFT_SOFT);
    }

    /**
     * Presses fire through dialogs and notices until the field is back (mode 0); returns how many
     * dialog pages or lines it pressed through.
     */
    static int runToField() {
        int pressed = 0;
        for (int i = 0; i < 600 && world().screenMode != 0; i++) {
            int mode = world().screenMode;
            if (mode == 5 || mode == 54 || mode == 55) {
                press(FIRE);
                pressed++;
            } else {
                ticks(1);
            }
        }
        assertEquals(0, world().screenMode);
        return pressed;
    }

    static int count(int itemId) {
        int total = 0;
        for (int i = 0; i < GameView.items.size(); i++) {
            Item item = (Item) GameView.items.elementAt(i);
            if (item.id == itemId) {
                total += item.count;
            }
        }
        return total;
    }
}
