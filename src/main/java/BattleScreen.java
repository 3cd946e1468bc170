/**
 * The battle view.
 */
class BattleScreen extends GameView {
    static int[][][] enemyLayouts = {{{60, 150}}, {{60, 110}, {60, 190}}, {{60, 90}, {40, 150}, {60, 210}}};
    static int[][][] heroLayouts = {{{180, 150}}, {{180, 110}, {180, 190}}, {{180, 90}, {200, 150}, {180, 210}}};
    static boolean randomEncounter;
    static Item[] drops;
    Enemy[] enemies;
    Hero[] heroes;
    int step;

    BattleScreen() {
        isPlayer = 2;
    }

    public void enter(Game g) {
        mainGame = g;
    }

    public void update() {
    }

    public void transition(byte from, byte to) {
    }

    public void handleKey(int key) {
    }

    public void handleKeyReleased(int key) {
    }

    public void render() {
    }

    public void dispose() {
    }
}
