import java.io.IOException;
import java.util.Vector;

/**
 * The battle view: a turn-based fight between the heroes and the enemies that GameScreen.startBattle
 * placed. Each living hero in turn chooses attack, a skill or an item and a target, then every
 * living enemy attacks a hero. A win pays exp, gold and drops and shows each level-up, then returns
 * to the field in state 59 (which resumes a script that started the fight); a loss returns to the
 * title menu. States: 0 start, 1 command, 2 skill list, 3 item list, 4 target, 5 action, 6 spoils,
 * 7 level-up, 8 new skill, 9 defeat.
 */
class BattleScreen extends GameView {
    static int[][][] enemyLayouts = {{{60, 140}}, {{60, 100}, {60, 180}}, {{60, 80}, {40, 140}, {60, 200}}};
    static int[][][] heroLayouts = {{{180, 140}}, {{180, 100}, {180, 180}}, {{180, 80}, {200, 140}, {180, 200}}};
    /**
     * imageBank entries the battle draws with, besides the ones the title menu keeps loaded.
     */
    static int[] images = {0, 1, 4, 5, 9, 12, 14, 15, 16, 17, 19};
    static final int MUSIC = 3;
    static boolean randomEncounter;
    static Item[] drops;
    Enemy[] enemies;
    Hero[] heroes;
    int levelUpTicks;
    /**
     * Whose turn it is: heroes first, then enemies (index minus heroes.length).
     */
    int turn;
    /**
     * The hero choosing or acting, and the menu row: 0 attack, 1 skill, 2 item.
     */
    Hero hero;
    int command;
    /**
     * The state that opened the target choice, and the chosen target.
     */
    byte menuState;
    Unit[] targets;
    int target;
    short skillId;
    Item item;
    /**
     * The running action: who acts on whom, and the hp it took or gave.
     */
    Unit actor;
    Unit victim;
    int amount;
    boolean heal;
    boolean learned;

    BattleScreen() {
        viewId = 2;
    }

    public void enter(Game g) {
        mainGame = g;
    }

    public void update() {
        switch (screenMode) {
            case 0:
                turn = -1;
                nextTurn();
                break;
            case 5:
                // The actor steps forward for 6 ticks, the action lands on the 6th, its amount shows
                // until the 24th, then the next unit's turn starts.
                if (++transitionTicks <= 6) {
                    actor.posX = actor.homeX + (actor.side == 0 ? -4 : 4) * transitionTicks;
                }
                if (transitionTicks == 6) {
                    act();
                }
                if (transitionTicks > 24) {
                    actor.posX = actor.homeX;
                    nextTurn();
                }
                break;
            case 7:
                if (levelUpTicks < 36) {
                    levelUpTicks++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * State 0 loads the images and sprites, fills the enemies from their table and starts the
     * battle music.
     */
    public void transition(byte from, byte to) {
        if (to == 0) {
            loadImages(imageBank, images, "n");
            try {
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i].load();
                    SpriteCache.instance.load("/s/" + enemies[i].sprite + ".otr", enemies[i].sprite);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            for (int i = 0; i < heroes.length; i++) {
                SpriteCache.instance.load("/s/" + heroes[i].cardSprite + ".otr", heroes[i].cardSprite);
            }
            characters[leaderIndex].halt();
            transitionTicks = 0;
            playMusic(MUSIC, -1);
        }
    }

    public void handleKey(int key) {
        switch (screenMode) {
            case 1:
                if (key == -1 || key == -3) {
                    command = (command + 2) % 3;
                } else if (key == -2 || key == -4) {
                    command = (command + 1) % 3;
                } else if (key == -5 || key == -6) {
                    if (command == 0) {
                        chooseTarget(enemies);
                    } else if (command == 1 && hero.skillCount > 0) {
                        scrollIndex = scrollTop = 0;
                        setListBox(135, 75, 127, 16);
                        setState(screenMode, (byte) 2);
                    } else if (command == 2) {
                        itemCategory = 4;
                        listPotions();
                        openItems();
                    }
                }
                break;
            case 2:
                if (key == -5 || key == -6) {
                    skillId = hero.skills[scrollIndex][0];
                    if (hero.mp >= GameConfig.skills[skillId].cost) {
                        chooseTarget(GameConfig.skills[skillId].targetType == 1 ? (Unit[]) heroes : enemies);
                    }
                } else if (key == -7) {
                    setState(screenMode, (byte) 1);
                } else {
                    scrollIndex = moveCursor(key, hero.skillCount, visibleRows, scrollIndex);
                }
                break;
            case 3:
                // Left and right switch between the usable items (category 4) and the damaging ones (5).
                if (key == -3 || key == -4) {
                    itemCategory = (byte) (9 - itemCategory);
                    if (itemCategory == 4) {
                        listPotions();
                    } else {
                        listThrowables();
                    }
                    openItems();
                } else if ((key == -5 || key == -6) && itemList.size() > 0) {
                    item = (Item) itemList.elementAt(scrollIndex);
                    listFocused = false;
                    chooseTarget(item.type == 12 ? enemies : (Unit[]) heroes);
                } else if (key == -7) {
                    listFocused = false;
                    setState(screenMode, (byte) 1);
                } else {
                    scrollIndex = moveCursor(key, itemList.size(), visibleRows, scrollIndex);
                }
                break;
            case 4:
                if (key == -5 || key == -6) {
                    start(hero, targets[target]);
                } else if (key == -7) {
                    listFocused = menuState == 3;
                    setState(screenMode, menuState);
                } else if (key >= -4 && key <= -1) {
                    target = nextAlive(targets, target, key == -1 || key == -3 ? -1 : 1);
                }
                break;
            case 6:
                if (key == -5 || key == -6) {
                    nextLevelUp();
                }
                break;
            case 7:
                if ((key == -5 || key == -6) && levelUpTicks >= 36) {
                    if (learned) {
                        setState(screenMode, (byte) 8);
                    } else {
                        nextLevelUp();
                    }
                }
                break;
            case 8:
                if (key == -5 || key == -6) {
                    nextLevelUp();
                }
                break;
            case 9:
                if (key == -5 || key == -6) {
                    mainGame.world.resetScript();
                    mainGame.world.resetGame();
                    mainGame.transition.start(this, mainGame.titleScreen, (byte) 13);
                }
                break;
            default:
                break;
        }
    }

    public void handleKeyReleased(int key) {
    }

    public void render() {
        fillRectangle(0x305028, 0, 0, 240, 320, 0);
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].hp > 0) {
                drawCharacterCard(enemies[i].posX, enemies[i].posY, enemies[i], true);
                drawStatRow(enemies[i].posX - 53, enemies[i].posY + 4, enemies[i], 0);
            }
        }
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].hp > 0) {
                // The hero choosing steps 10 pixels out of the line.
                int x = heroes[i].posX - (heroes[i] == hero && screenMode >= 1 && screenMode <= 4 ? 10 : 0);
                drawCharacterCard(x, heroes[i].posY, heroes[i], true);
                drawStatRow(x - 28, heroes[i].posY + 4, heroes[i], 0);
                drawStatRow(x - 28, heroes[i].posY + 16, heroes[i], 1);
            }
        }
        drawFrame(0, 232, 240, 88);
        if (hero != null) {
            drawUnitName(16, 242, hero);
            drawCharacterStats(6, 260, hero);
        }
        for (int i = 0; i < 3; i++) {
            boolean selected = screenMode >= 1 && screenMode <= 4 && i == command;
            if (selected) {
                fillRectangle(523519, 182, 244 + i * 22, 50, 16, 0);
            }
            spriteRenderer.drawLine(spriteFrames[8][i], 190, 246 + i * 22, 0, 1, 0, selected ? 0 : 0xffffff, true);
        }
        switch (screenMode) {
            case 2:
                drawSkillScreen(hero, 32, 20, true);
                break;
            case 3:
                drawItemList(32, 20);
                break;
            case 4:
                // A bouncing arrow, turned to point down, over the target.
                drawAnimatedImage(imageBank[12], 2, targets[target].posX - 5, targets[target].posY - 60, 0, 16);
                break;
            case 5:
                if (transitionTicks >= 6) {
                    drawNumberCentered(amount, victim.posX - 10, victim.posY - 50 - (transitionTicks - 6) / 2, 0, heal ? imageBank[19] : imageBank[16]);
                }
                break;
            case 6:
                drawBattleRewards(32, 80, 176, 150);
                break;
            case 7:
                drawCharacterDetail(32, 20, hero);
                break;
            case 8:
                drawCharacterDetail(32, 20, hero);
                drawLevelInfo(40, 130, 160, 60, hero);
                break;
            case 9:
                drawMessage(spriteFrames[9][1]);
                break;
            default:
                break;
        }
    }

    /**
     * Releases the battle's images and the enemy and hero battle sprites.
     */
    public void dispose() {
        unloadImages(imageBank, images);
        for (int i = 0; i < enemies.length; i++) {
            SpriteCache.instance.release(enemies[i].sprite);
        }
        for (int i = 0; i < heroes.length; i++) {
            SpriteCache.instance.release(heroes[i].cardSprite);
        }
        System.gc();
    }

    /**
     * Ends the battle when one side has fallen, otherwise passes the turn to the next living unit:
     * a hero gets the command menu, an enemy attacks a random living hero.
     */
    void nextTurn() {
        if (nextAlive(enemies, -1, 1) < 0) {
            win();
            return;
        }
        if (nextAlive(heroes, -1, 1) < 0) {
            setState(screenMode, (byte) 9);
            return;
        }
        do {
            turn = (turn + 1) % (heroes.length + enemies.length);
        } while ((turn < heroes.length ? heroes[turn].hp : enemies[turn - heroes.length].hp) <= 0);
        if (turn < heroes.length) {
            hero = heroes[turn];
            command = 0;
            setState(screenMode, (byte) 1);
            return;
        }
        command = 0;
        start(enemies[turn - heroes.length], heroes[nextAlive(heroes, Game.random(0, heroes.length - 1) - 1, 1)]);
    }

    /**
     * The next living unit after index `from` going by `dir` (wrapping), or -1 if all have fallen.
     */
    static int nextAlive(Unit[] units, int from, int dir) {
        for (int i = 1; i <= units.length; i++) {
            int j = ((from + dir * i) % units.length + units.length) % units.length;
            if (units[j].hp > 0) {
                return j;
            }
        }
        return -1;
    }

    void openItems() {
        scrollIndex = scrollTop = 0;
        setListBox(135, 138, 127, 16);
        listFocused = true;
        setState(screenMode, (byte) 3);
    }

    void chooseTarget(Unit[] side) {
        menuState = screenMode;
        targets = side;
        target = nextAlive(side, -1, 1);
        setState(screenMode, (byte) 4);
    }

    /**
     * Starts the chosen command (attack, skill or item) of `source` on `to`.
     */
    void start(Unit source, Unit to) {
        actor = source;
        victim = to;
        transitionTicks = 0;
        setState(screenMode, (byte) 5);
    }

    /**
     * Applies the action: an attack or a damaging skill lowers hp by the Formula amount, a heal
     * skill goes through castSkill and an item through useItem.
     */
    void act() {
        int before = victim.hp;
        if (command == 0) {
            victim.hp = Math.max(0, victim.hp - Formula.attackDamage(actor, victim));
        } else if (command == 1 && GameConfig.skills[skillId].targetType == 1) {
            castSkill(actor, victim, skillId);
        } else if (command == 1) {
            Skill skill = GameConfig.skills[skillId];
            for (int i = 0; i < skill.effectCount; i++) {
                if (GameConfig.effectTypes[skill.effects[i][0]].kind == 2) {
                    victim.hp = Math.max(0, victim.hp - Formula.skillDamage(actor, victim, skill.effects[i][1]));
                }
            }
            actor.mp = (short) Math.max(0, actor.mp - skill.cost);
        } else {
            Vector one = new Vector();
            one.addElement(victim);
            useItem(one, item);
        }
        heal = victim.hp > before;
        amount = Math.abs(victim.hp - before);
    }

    /**
     * Adds up the enemies' exp and gold, rolls their drops, pays everything to the living heroes and
     * the bag, and shows the spoils.
     */
    void win() {
        Enemy.rewardExp = 0;
        Enemy.rewardGold = 0;
        Vector found = new Vector();
        for (int i = 0; i < enemies.length; i++) {
            Enemy.rewardExp += enemies[i].exp;
            Enemy.rewardGold += enemies[i].gold;
            for (int j = 0; j < enemies[i].drops.length; j++) {
                if (Game.random(1, 100) <= enemies[i].drops[j][1]) {
                    int k = 0;
                    while (k < found.size() && ((Item) found.elementAt(k)).id != enemies[i].drops[j][0]) {
                        k++;
                    }
                    if (k == found.size()) {
                        Item drop = new Item();
                        drop.load(enemies[i].drops[j][0]);
                        drop.dropCount = 0;
                        found.addElement(drop);
                    }
                    ((Item) found.elementAt(k)).dropCount++;
                }
            }
        }
        drops = new Item[found.size()];
        found.copyInto(drops);
        Hero.gold += Enemy.rewardGold;
        for (int i = 0; i < drops.length; i++) {
            for (int j = 0; j < drops[i].dropCount; j++) {
                addItem(drops[i].id);
            }
        }
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].hp > 0) {
                heroes[i].exp += Enemy.rewardExp;
                heroes[i].totalExp += Enemy.rewardExp;
            }
        }
        hero = null;
        scrollIndex = -1;
        scrollTop = 0;
        setListBox(80, 64, 78, 16);
        setState(screenMode, (byte) 6);
    }

    /**
     * Raises the first hero whose exp has reached nextExp by one level and shows it; when none is
     * left, returns to the field, whose map sprites, tiles and music then load again.
     */
    void nextLevelUp() {
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].exp >= heroes[i].nextExp) {
                hero = heroes[i];
                levelUp(hero);
                levelUpTicks = 0;
                setState(screenMode, (byte) 7);
                return;
            }
        }
        mainGame.transition.start(this, mainGame.world, (byte) 59);
    }

    /**
     * One level: the stats rise by the class's per-level gains in GameConfig.baseStats, nextExp
     * follows from the new level (Hero.recalcStats), and the next skill row is learned once the level
     * reaches its learn level (column 1, 0 for none).
     */
    void levelUp(Hero h) {
        short[] gain = GameConfig.baseStats[h.classId];
        h.exp -= h.nextExp;
        h.level++;
        h.maxHp += gain[0];
        h.hp += gain[0];
        h.maxMp += gain[1];
        h.mp += gain[1];
        h.attack += gain[2];
        h.defense += gain[3];
        h.magicAttack += gain[4];
        h.magicDefense += gain[5];
        h.agility += gain[6];
        h.luck += gain[7];
        h.recalcStats();
        learned = h.skillCount < h.skills.length && h.skills[h.skillCount][1] > 0 && h.skills[h.skillCount][1] <= h.level;
        if (learned) {
            h.skillCount++;
        }
    }
}
