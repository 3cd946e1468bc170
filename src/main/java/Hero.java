/**
 * A party member: equipment, party flags and the leader's walking on the field.
 */
class Hero extends Unit {
    static int gold;
    static int fame;
    static byte sharedState;
    short classId;
    short cardSprite;
    short sprite;
    short spriteVariant;
    int bodyFrame;
    Item slot1Item;
    Item slot2Item;
    Item slot3Item;
    Item slot4Item;
    short slot1Id;
    short slot2Id;
    short slot3Id;
    short slot4Id;
    short slot1DefaultId;
    short slot2DefaultId;
    short slot3DefaultId;
    short slot4DefaultId;
    byte slot1Type;
    byte slot2Type;
    byte slot3Type;
    byte slot4Type;
    byte accessoryEffect;
    byte accessoryPower;
    boolean fighting;
    boolean visible;
    byte interactState = -1;
    byte emoteId;
    int emoteFrame;
    int emoteTimer;
    short baseHp;
    short baseMp;
    int totalExp;
    int statusTimer;

    /**
     * Per classId, the ids general.bin does not hold: faceIndex (row of /n/1.png), spriteId (map
     * and menu body), sprite, spriteVariant and cardSprite (battle card).
     */
    static short[][] looks = {{0, 10, 10, 0, 10}, {1, 11, 11, 0, 11}};

    Hero() {
        side = 0;
    }

    /**
     * Puts on the four pieces and adds their bonuses to the maxima and stats; the type-7 piece
     * also gives its accessory effect and power. The face and sprite ids come from looks.
     */
    void equipAll(Item slot1, Item slot2, Item slot3, Item slot4) {
        slot1Item = slot1;
        slot2Item = slot2;
        slot3Item = slot3;
        slot4Item = slot4;
        Item[] pieces = {slot1, slot2, slot3, slot4};
        for (int i = 0; i < pieces.length; i++) {
            maxHp += pieces[i].hpBonus;
            maxMp += pieces[i].mpBonus;
            attack += pieces[i].attackBonus;
            defense += pieces[i].defenseBonus;
            magicAttack += pieces[i].magicAttackBonus;
            magicDefense += pieces[i].magicDefenseBonus;
            agility += pieces[i].agilityBonus;
            luck += pieces[i].luckBonus;
            if (pieces[i].type == 7) {
                accessoryEffect = pieces[i].effect;
                accessoryPower += pieces[i].effectPower;
            }
        }
        faceIndex = looks[classId][0];
        spriteId = looks[classId][1];
        sprite = looks[classId][2];
        spriteVariant = looks[classId][3];
        cardSprite = looks[classId][4];
    }

    /**
     * The callers change the maxima and stats themselves (equipment, boosts, script changes), so
     * only what follows from them is set here: the exp the level needs, by the rule
     * GameMenu.initHeroes uses at a new game.
     */
    void recalcStats() {
        nextExp = level > 1 ? (classId == 0 ? 100 : 110) + 20 * level : 50;
    }

    /**
     * Stands the hero on the tile, facing dir, and brings the view to it.
     */
    void placeAt(short tx, short ty, byte dir) {
        setTile(tx, ty);
        setDirection(dir);
        follow();
    }

    /**
     * True while a step is under way, or when the tile ahead is inside the map, open and free of
     * NPCs.
     */
    boolean canAdvance() {
        return !isAt(tileX * 16, tileY * 16) || GameScreen.camera.currentMap.passable(tileX + GameConfig.scrollDx[facing], tileY + GameConfig.scrollDy[facing]);
    }

    /**
     * One tick of walking: standing on a tile it starts the step to the tile ahead. A step ending
     * on a tile may fire a trigger rectangle, or else, by the map's encounter rate, a random fight.
     */
    void advance() {
        if (isAt(tileX * 16, tileY * 16)) {
            tileX += GameConfig.scrollDx[facing];
            tileY += GameConfig.scrollDy[facing];
        }
        step();
        if (isAt(tileX * 16, tileY * 16)) {
            EventDef.enter(GameView.mainGame.world, pixelX, pixelY);
            if (GameView.mainGame.world.screenMode == 0 && Game.random(1, 100) <= GameScreen.camera.currentMap.encounterRate) {
                GameView.mainGame.world.startBattle(false, 0, GameScreen.camera.currentMap.enemyIds);
            }
        }
        follow();
    }

    /**
     * The leader's tick on the field: it finishes a step left when the key was released, and on a
     * tile it focuses the NPC ahead, whom the left soft key then talks to (interactState 1), or
     * clears the focus.
     */
    void update() {
        if (motion == 0 && !isAt(tileX * 16, tileY * 16)) {
            advance();
        }
        if (isAt(tileX * 16, tileY * 16)) {
            int ahead = GameScreen.camera.currentMap.actorAt(tileX + GameConfig.scrollDx[facing], tileY + GameConfig.scrollDy[facing]);
            GameView.mainGame.world.focusActor(ahead);
            interactState = (byte) (ahead < 0 ? -1 : 1);
        }
        follow();
    }

    /**
     * Centres the view on the hero, held inside the map.
     */
    void follow() {
        cameraX = (short) Math.max(0, Math.min(GameScreen.camera.currentMap.width - 240, pixelX + 8 - 120));
        cameraY = (short) Math.max(0, Math.min(GameScreen.camera.currentMap.height - 320, pixelY + 8 - 160));
    }

    boolean shown() {
        return visible;
    }

    /**
     * Draws the hero, and over it the emote of script command 8 while emoteTimer runs down; the
     * icon rises into place over its first emoteFrame ticks.
     */
    void draw() {
        super.draw();
        if (emoteTimer > 0 && shown()) {
            emoteTimer--;
            if (emoteFrame > 0) {
                emoteFrame--;
            }
            SpriteCache.instance.draw(pixelX + 8 - cameraX, pixelY - 8 - cameraY + emoteFrame, 399, emoteId, 0, false);
        }
    }

    void restore() {
        hp = maxHp;
        mp = maxMp;
    }
}
