import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class GameScreen extends GameView {
    /**
     * Tick counter for the save wait modes 9 and 10. Each compares ++waitTicks > 21, so it acts on
     * the 22nd tick and then resets to 0 for the next wait.
     */
    public byte waitTicks;
    /**
     * Event records indexed by event number. The code here reads their conditions, branches,
     * branchConditions, links, npcId, mapId, balloon and category, and writes active and hits.
     */
    public EventDef[] eventDefs;
    /**
     * Integer indexes of active events in activation order. checkEvents(-1) tests them from the
     * front. finishEvent searches from the back, so the newest remaining event of an actor wins
     * the rebind.
     */
    public Vector activeEvents = new Vector<>();
    /**
     * int[6] areas added by activateEvent, one per condition of kind 1, as pixel rectangles tagged
     * with the kind value and the owning event.
     */
    public Vector triggerRects = new Vector<>();
    /**
     * -1 when no trigger area is current. While it is 0 or more, every kind-1 condition in
     * tryTrigger counts as met, and finishEvent removes the triggerRects entry at this index when
     * the event ends.
     */
    public int triggerIndex = -1;
    /**
     * Per-actor binding records indexed by npcId and shared statically. bindEvent and linkEvent
     * change them, and eventIndex, scriptId and scriptFile tell the talk key what to run.
     */
    public static Sprite[] sprites = new Sprite[GameConfig.limits[7]];
    /**
     * One int per 31 actors, rounded up: limits[7] of 62 gives 62 / 31 + 0 = 2 ints, and 63 gives
     * 2 + 1 = 3.
     */
    public static int[] spriteFlags = new int[GameConfig.limits[7] / 31 + (GameConfig.limits[7] % 31 == 0 ? 0 : 1)];
    /**
     * Event that processEvent is stepping. tryTrigger sets it and processEvent stage 4 puts it
     * back to -1. Because it is static, it survives a change of screen object.
     */
    public static short pendingEvent = -1;
    /**
     * Holds applyBranches' result for the current event. finishEvent reads it, and processEvent
     * clears it straight after.
     */
    boolean repeatEvent;
    /**
     * Branch picked by applyBranches. processEvent stage 3 runs that branch's script and then
     * resets this to 0.
     */
    public byte branchIndex;
    /**
     * Stage of processEvent: -1 idle, 0 start the event script, 1 wait for a choice, 2 automatic
     * branches, 3 branch script, 4 finish. updateScript reads it to decide where a finished script
     * returns.
     */
    public byte eventState = -1;
    /**
     * Built by buildEventLists from listed active events of category 0 (this array) and category 1
     * (linkedEvents), in activeEvents order. The event list screen shows one side at a time.
     */
    public short[] standaloneEvents;
    public short[] linkedEvents;
    /**
     * Parsed commands of the running script, or null when none. Mode 59 uses this null check to
     * choose between script and field, and resetScript clears it.
     */
    public Command[] commands;
    /**
     * Raw bytes of one script. readScriptData fills it and loadScript drops it in its finally
     * block.
     */
    public byte[] eventData;
    /**
     * Index of the first command in the current chained group. The group spans commandIndex to
     * commandIndex + groupSize - 1, and that last index is also the tag type-16 and type-25
     * effects carry.
     */
    public static short commandIndex;
    public static boolean scriptDone;
    /**
     * Length of the current group. stepScript grows it while the next command is chained and sets
     * it back to 1 after each completion check.
     */
    public static byte groupSize;
    /**
     * True when the last step grew a group, so the next step must find every member done before it
     * advances by groupSize.
     */
    public static boolean groupPending;
    /**
     * Dialog data for modes 5, 54 and 55: pages with seven-short headers, the current page and
     * line, the speaker and the portrait sprite id.
     */
    public MapState mapState = new MapState();
    /**
     * Effects made by command 16, sorted by depth with actors in renderScene. spawnedEffects holds
     * command 25's effects, drawn after the scene on top of it. stepScript releases the sprites of
     * both and empties them when a command or group completes.
     */
    public Vector spawnedSprites = new Vector<>();
    public Vector spawnedEffects = new Vector<>();
    /**
     * While true, renderScene paints black bars fadeStep pixels high at the top and bottom of the
     * 320-pixel screen.
     */
    public boolean fading;
    public boolean fadeOut;
    /**
     * Bar height, 320 / fadeSteps. For example, 4 steps gives 80-pixel bars, covering half the
     * screen together.
     */
    public short fadeStep;
    /**
     * Counter for mode 56. It runs from 0 up to 10 when fading out and starts at 11 counting down
     * when fading in.
     */
    public byte fadeLevel;
    /**
     * Map actor the leader is engaged with, or null. update and handleFieldKeys run this actor's
     * event or script, and resetScript clears it.
     */
    public static Actor focusActor;
    public static Camera camera;
    /**
     * shopKind 0 opens mode 22 (handleShopKeys) and any other value mode 23 (handleSmithKeys).
     * pendingLevel indexes GameConfig.shopItems and picks the buy list's starting category.
     */
    public static byte shopKind;
    public static byte pendingLevel;
    /**
     * Quantity in the buy or sell box: 1 to 99 when buying, up to the stack's count when selling.
     * purchaseCost holds price * qty when buying and price / 4 * qty when selling.
     */
    public static byte purchaseQty;
    public static int purchaseCost;
    /**
     * Tab cursor position 0 to 3. It moves with subMenuIndex but stops at the ends, while
     * subMenuIndex wraps over 7 tabs.
     */
    public static byte tabCell;
    /**
     * Menu tab 0 to 6 that openMenuTab opens.
     */
    public static byte subMenuIndex;
    /**
     * Row 0 to 3 in the system menu.
     */
    public static byte systemOption;
    /**
     * Help page in mode 52, and the sound row in mode 51, where 0 turns sound on and 1 turns it
     * off.
     */
    public static byte pageIndex;
    /**
     * Positions in partyMembers, not character ids. The prev values keep the old position so its
     * sprite can be released after the new one loads.
     */
    public static byte selectedIndex;
    public static byte prevSelectedIndex;
    /**
     * Party position of a skill's target in mode 32, with prevTarget kept for the sprite release
     * in the same way.
     */
    public static byte selectedTarget;
    public static byte prevTarget;
    /**
     * Equipment row 0 to 3 in mode 12. handleEquipKeys maps it to listWeapons, listArmors,
     * listHeadgear or listAccessories.
     */
    public static byte tabSelection;
    /**
     * Member shown in mode 12. unloadStateResources(12) releases its sprite, so it must still be
     * the member whose sprite was loaded.
     */
    public static Hero selectedUnit;
    /**
     * Highlighted row: 0 to 1 in mode 22 and 0 to 3 in mode 23.
     */
    public static byte subTab;
    /**
     * Socket index used by forging and detaching. It is set to 0 each time those lists open or
     * finish.
     */
    public static byte itemSlot;
    /**
     * Side of the event list: 0 shows standaloneEvents and 1 linkedEvents.
     */
    public static byte listSide;
    /**
     * Depth keys built and dropped within each renderScene call.
     */
    public static int[] drawOrder;
    /**
     * Set once the ending's timer passes its threshold. Until then mode 53 draws the loading view
     * and handleEndingKeys ignores keys.
     */
    private boolean finishReady;
    /**
     * Rows of the quest screen. Its length is the wrap range for scrollIndex there, so it must not
     * be empty when those keys are used.
     */
    public static byte[] menuItems;

    /**
     * The camera is static, so building another GameScreen replaces the camera every instance
     * uses.
     */
    public GameScreen() {
        camera = new Camera(this);
        viewId = 0;
    }

    /**
     * Only the field mode reacts to a key release. There it stops the leader when a direction key
     * is let go.
     */
    public void handleKeyReleased(int key) {
        switch (screenMode) {
            case 0:
                handleFieldKeyReleased(key);
                break;
            default:
                break;
        }
    }

    /**
     * Picks the key handler for screenMode. Modes run by timers or scripts, such as 1, 3, 6, 9,
     * 10, 56 and 57, have no case here and only reach the default.
     */
    public void handleKey(int key) {
        switch (screenMode) {
            case 0:
                handleFieldKeys(key);
                break;
            case 2:
                handleChoiceKeys(key);
                break;
            case 5:
                advanceMapText(key);
                break;
            case 7:
                handleSaveKeys(key);
                break;
            case 8:
                handleLoadKeys(key);
                break;
            case 11:
                handlePartyStatusKeys(key);
                break;
            case 12:
                handleEquipKeys(key);
                break;
            case 13:
                handleEquipLockedKeys(key);
                break;
            case 14:
                handleEquipListKeys(key);
                break;
            case 15:
                handleBagKeys(key);
                break;
            case 18:
                handleUseItemKeys(key);
                break;
            case 19:
                handleHpFullKeys(key);
                break;
            case 20:
                handleMpFullKeys(key);
                break;
            case 21:
                handleNoItemKeys(key);
                break;
            case 22:
                handleShopKeys(key);
                break;
            case 23:
                handleSmithKeys(key);
                break;
            case 24:
                handleBuyListKeys(key);
                break;
            case 25:
                handleSellListKeys(key);
                break;
            case 26:
                handleBuyKeys(key);
                break;
            case 27:
                handleSellKeys(key);
                break;
            case 28:
                handleBuyNoGoldKeys(key);
                break;
            case 29:
                handleBuyDoneKeys(key);
                break;
            case 30:
                handleSellDoneKeys(key);
                break;
            case 31:
                handleSkillKeys(key);
                break;
            case 32:
                handleSkillTargetKeys(key);
                break;
            case 33:
                handleTargetFullKeys(key);
                break;
            case 34:
                handleSkillNoMpKeys(key);
                break;
            case 35:
                handleTargetNoMpKeys(key);
                break;
            case 36:
                handleForgeKeys(key);
                break;
            case 38:
                handleMaterialKeys(key);
                break;
            case 39:
                handleForgeNoGoldKeys(key);
                break;
            case 40:
                handleMaterialMismatchKeys(key);
                break;
            case 41:
                handleForgeConfirmKeys(key);
                break;
            case 43:
                handleForgeDoneKeys(key);
                break;
            case 44:
                handleDetachKeys(key);
                break;
            case 46:
                handleDetachConfirmKeys(key);
                break;
            case 48:
                handleDetachDoneKeys(key);
                break;
            case 49:
                handleEventListKeys(key);
                break;
            case 50:
                handleSystemMenuKeys(key);
                break;
            case 51:
                handleSoundKeys(key);
                break;
            case 52:
                handleHelpKeys(key);
                break;
            case 53:
                handleEndingKeys(key);
                break;
            case 54:
                handleNoticeKeys(key);
                break;
            case 55:
                handleCgKeys(key);
                break;
            case 65:
                handleSkillDetailKeys(key);
                break;
            case 66:
                handleBagDetailKeys(key);
                break;
            case 67:
                handleEquipDetailKeys(key);
                break;
            case 68:
                handleBuyDetailKeys(key);
                break;
            case 69:
                handleSellDetailKeys(key);
                break;
            case 70:
                handleForgeDetailKeys(key);
                break;
            case 71:
                handleMaterialDetailKeys(key);
                break;
            case 72:
                handleDetachDetailKeys(key);
                break;
            case 73:
                handleQuestKeys(key);
                break;
            case 75:
                handleReturnMenuKeys(key);
                break;
            default:
                // Modes with no key handler clear redrawScene, so the next render skips redrawing
                // the scene.
                redrawScene = false;
                break;
        }
    }

    /**
     * Redraws the map scene only when a tick set redrawScene, then draws the mode's overlay.
     * Modes without a case draw nothing extra.
     */
    public void render() {
        if (redrawScene) {
            renderScene();
            redrawScene = false;
        }
        // Message modes draw the screen they came from and then spriteFrames[6][messageId] on top.
        // The messageId set by the handler stays on screen until update's timer sends the mode
        // back.
        switch (screenMode) {
            case 0:
                drawFieldHud();
                break;
            case 2:
                drawChoiceMenu(32, 100, 176, 120);
                break;
            case 5:
                drawDialogBox();
                break;
            // Modes 6, 58 and 60 are six-tick countdowns in update that hand off to battle, a CG
            // or a new map. They share the transition drawing.
            case 6:
            case 58:
            case 60:
                drawTransition();
                break;
            case 7:
            case 8:
                // leftPressed is passed through so the save menu can show whether the tab bar or
                // the slot panel has focus.
                drawSaveMenu(32, 36, leftPressed);
                break;
            case 9:
                drawSaveMenu(32, 36, leftPressed);
                drawMessage(spriteFrames[6][messageId]);
                break;
            case 10:
                drawSaveMenu(32, 36, leftPressed);
                drawMessage(spriteFrames[6][messageId]);
                break;
            case 11:
                // Status page for the member at selectedIndex. The fourth argument is 0 here and 1
                // in the item-use and skill-target modes.
                drawPartyStatus(32, 36, selectedIndex, 0, leftPressed);
                break;
            case 12:
                drawEquipScreen(32, 36, leftPressed);
                break;
            case 13:
                drawEquipScreen(32, 36, leftPressed);
                drawMessage(spriteFrames[6][messageId]);
                break;
            case 14:
                drawEquipList(32, 36, true);
                break;
            case 15:
                drawItemList(32, 36);
                break;
            case 18:
                drawPartyStatus(32, 36, selectedIndex, 1, true);
                break;
            case 19:
            case 20:
            case 21:
                drawPartyStatus(32, 36, selectedIndex, 1, true);
                drawMessage(spriteFrames[6][messageId]);
                break;
            case 22:
                drawShopMenu(69, 100, 102, 120);
                break;
            case 23:
                drawSmithMenu(69, 100, 102, 120);
                break;
            case 24:
            case 25:
                drawItemList(32, 36);
                break;
            case 26:
            case 27:
                drawItemList(32, 36);
                drawPurchaseBox(0, 140, 240, 40);
                break;
            case 28:
                drawItemList(32, 36);
                drawMessage(spriteFrames[6][messageId]);
                break;
            case 29:
            case 30:
                drawItemList(32, 36);
                drawMessage(spriteFrames[6][messageId]);
                break;
            case 31:
                // Skills of the member at selectedIndex. The character is looked up through
                // partyMembers each frame, so a change of selectedIndex shows at once.
                drawSkillScreen(characters[partyMembers[selectedIndex]], 32, 36, leftPressed);
                break;
            case 32:
                drawPartyStatus(32, 36, selectedTarget, 1, true);
                break;
            case 33:
            case 35:
                drawPartyStatus(32, 36, selectedTarget, 1, true);
                drawMessage(spriteFrames[6][messageId]);
                break;
            case 34:
                drawSkillScreen(characters[partyMembers[selectedIndex]], 32, 36, leftPressed);
                drawMessage(spriteFrames[6][messageId]);
                break;
            case 36:
            case 38:
            case 44:
                drawForgeScreen(32, 36);
                break;
            case 39:
            case 40:
            case 41:
            case 43:
            case 46:
            case 48:
                drawForgeScreen(32, 36);
                drawMessage(spriteFrames[6][messageId]);
                break;
            case 49:
                drawEventList(32, 36, leftPressed);
                break;
            case 50:
                drawSystemMenu(69, 100, 102, 120);
                break;
            case 51:
                drawSoundMenu(69, 100, 102, 120);
                break;
            case 52:
                drawHelpPage(32, 36, pageIndex);
                break;
            case 53:
                // Ending: the loading view stays until update sets finishReady. After that it
                // draws a black screen with spriteFrames[6][22] at x 120, y 154.
                if (!finishReady) {
                    drawLoading();
                    break;
                }
                fillRectangle(0, 0, 0, 240, 320, 0);
                spriteRenderer.drawLine(spriteFrames[6][22], 120, 154, 2, -1, 0, 16777215, true);
                break;
            case 54:
                // Shows the dialog pages held by mainGame.world's mapState at its current
                // mapIndex.
                drawPanelLines(mainGame.world.mapState.mapPages[mainGame.world.mapState.mapIndex]);
                break;
            case 55:
                drawCgScreen();
                break;
            case 56:
                drawFadeScreen();
                break;
            case 57:
            case 59:
            case 61:
            case 62:
                clearScreen();
                break;
            case 63:
                drawSaveMenu(32, 36, leftPressed);
                drawTransition();
                break;
            case 64:
                drawSystemMenu(69, 100, 102, 120);
                drawTransition();
                break;
            case 65:
                // Detail of the skill at scrollIndex. Column 0 of the member's skill table is the
                // GameConfig.skills index.
                drawDetail(32, 36, GameConfig.skills[characters[partyMembers[selectedIndex]].skills[scrollIndex][0]]);
                break;
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
                // Every item detail mode shows hoveredItem, so the list handlers must leave it set
                // before they switch here.
                drawDetail(32, 36, hoveredItem);
                break;
            case 73:
                drawQuestScreen(32, 36, leftPressed);
                break;
            case 75:
                fillRectangle(0, 0, 0, 240, 320, 0);
                // Centered vertically: with fontHeight 16 the top is (320 - 16) / 2 = 152.
                drawText("是否回主菜单", 16777215, GameConfig.font, 120, (320 - GameConfig.fontHeight) / 2, 17);
                // Tab icons in the two bottom corners, at x 0 and 222, y 307.
                drawTabIcon(0, 307, 0);
                drawTabIcon(222, 307, 1);
                break;
            default:
                break;
        }
    }

    /**
     * One tick. Most modes set redrawScene so render redraws the map under their overlay. Message
     * modes count to 41 ticks, then return to the screen beneath.
     */
    public void update() {
        switch (screenMode) {
            case 0:
                // Field tick: map actors update first, then the leader.
                redrawScene = true;
                updateActors();
                characters[leaderIndex].update();
                // With a focus actor set, walking is skipped. When the leader has motion 1 and
                // interactState 2, the actor's bound event runs if eventIndex() is 0 or more,
                // otherwise its own script. Either way the leader then stops.
                if (focusActor != null) {
                    if (characters[leaderIndex].motion == 1 && characters[leaderIndex].interactState == 2) {
                        if (sprites[focusActor.npcId].eventIndex() >= 0) {
                            checkEvents(sprites[focusActor.npcId].eventIndex());
                        } else {
                            restartScript(sprites[focusActor.npcId].scriptId(), sprites[focusActor.npcId].scriptFile());
                        }
                    }
                    characters[leaderIndex].setAction((byte) 0, true);
                    break;
                }
                // Without a focus actor and with motion 1, the leader moves on while canAdvance
                // allows it and halts at the first step that is refused.
                if (characters[leaderIndex].motion == 1) {
                    if (characters[leaderIndex].canAdvance()) {
                        characters[leaderIndex].advance();
                        break;
                    }
                    characters[leaderIndex].halt();
                }
                break;
            case 1:
                redrawScene = true;
                // processEvent moves at most one stage per tick. A startScript inside it switches
                // to mode 3, which holds the event until the script ends.
                processEvent(pendingEvent);
                break;
            case 3:
                redrawScene = true;
                updateScript();
                break;
            case 5:
            case 54:
                redrawScene = true;
                break;
            case 6:
                redrawScene = true;
                // ++transitionTicks > 5 fires on the sixth tick. The counter is reset before the
                // transition so the next wait starts from 0.
                if (++transitionTicks > 5) {
                    transitionTicks = 0;
                    mainGame.transition.start(this, mainGame.battleScreen, (byte) 0);
                }
                break;
            case 9:
                redrawScene = true;
                if (++waitTicks > 21) {
                    waitTicks = 0;
                    // The save happens on the 22nd tick of mode 9. Mode 10 then shows messageId 7
                    // for another 22 ticks and returns to the save screen.
                    saveToSlot(saveSlot);
                    messageId = 7;
                    setState(screenMode, (byte) 10);
                }
                break;
            case 10:
                redrawScene = true;
                if (++waitTicks > 21) {
                    waitTicks = 0;
                    setState(screenMode, (byte) 7);
                }
                break;
            case 13:
                redrawScene = true;
                // Message modes count timer 1 to 41 and return on the 41st tick. Their key
                // handlers can return earlier, and they zero the timer too.
                if (++timer >= 41) {
                    timer = 0;
                    setState(screenMode, (byte) 12);
                }
                break;
            case 19:
            case 20:
            case 21:
                redrawScene = true;
                if (++timer >= 41) {
                    timer = 0;
                    setState(screenMode, (byte) 18);
                }
                break;
            case 28:
                redrawScene = true;
                if (++timer >= 41) {
                    timer = 0;
                    setState(screenMode, (byte) 24);
                }
                break;
            case 29:
                redrawScene = true;
                if (++timer >= 41) {
                    timer = 0;
                    setState(screenMode, (byte) 24);
                }
                break;
            case 30:
                redrawScene = true;
                if (++timer >= 41) {
                    timer = 0;
                    setState(screenMode, (byte) 25);
                }
                break;
            case 33:
                redrawScene = true;
                if (++timer >= 41) {
                    timer = 0;
                    setState(screenMode, (byte) 32);
                }
                break;
            case 34:
                redrawScene = true;
                if (++timer >= 41) {
                    timer = 0;
                    setState(screenMode, (byte) 31);
                }
                break;
            case 35:
                redrawScene = true;
                if (++timer >= 41) {
                    timer = 0;
                    setState(screenMode, (byte) 32);
                }
                break;
            case 39:
                redrawScene = true;
                if (++timer >= 41) {
                    timer = 0;
                    setState(screenMode, (byte) 38);
                }
                break;
            case 40:
                redrawScene = true;
                if (++timer >= 41) {
                    timer = 0;
                    setState(screenMode, (byte) 38);
                }
                break;
            case 43:
                redrawScene = true;
                if (++timer >= 41) {
                    // After the forge message, the base item's type picks the list to rebuild:
                    // types 0 to 2 weapons, 3 and 4 armor, 5 and 6 headgear, 7 accessories, all
                    // filtered by characters.length + 2. The first entry becomes both the hovered
                    // and base item. Any other type leaves itemList and itemCategory as they were.
                    scrollIndex = 0;
                    scrollTop = 0;
                    switch (baseItem.type) {
                        case 0:
                        case 1:
                        case 2:
                            listWeapons(characters.length + 2);
                            itemCategory = 0;
                            break;
                        case 3:
                        case 4:
                            listArmors(characters.length + 2);
                            itemCategory = 1;
                            break;
                        case 5:
                        case 6:
                            listHeadgear(characters.length + 2);
                            itemCategory = 2;
                            break;
                        case 7:
                            listAccessories(characters.length + 2);
                            itemCategory = 3;
                            break;
                        default:
                            break;
                    }
                    if (!itemList.isEmpty()) {
                        baseItem = hoveredItem = (Item) itemList.elementAt(0);
                    } else {
                        hoveredItem = null;
                        baseItem = null;
                    }
                    timer = 0;
                    setState(screenMode, (byte) 36);
                }
                break;
            case 48:
                redrawScene = true;
                if (++timer >= 41) {
                    itemSlot = 0;
                    scrollIndex = 0;
                    scrollTop = 0;
                    // Same rebuild as mode 43 but with the detach filter characters.length + 3 and
                    // itemSlot reset. baseItem keeps pointing at the item just changed.
                    switch (baseItem.type) {
                        case 0:
                        case 1:
                        case 2:
                            listWeapons(characters.length + 3);
                            itemCategory = 0;
                            break;
                        case 3:
                        case 4:
                            listArmors(characters.length + 3);
                            itemCategory = 1;
                            break;
                        case 5:
                        case 6:
                            listHeadgear(characters.length + 3);
                            itemCategory = 2;
                            break;
                        case 7:
                            listAccessories(characters.length + 3);
                            itemCategory = 3;
                            break;
                        default:
                            break;
                    }
                    if (!itemList.isEmpty()) {
                        hoveredItem = (Item) itemList.elementAt(0);
                    } else {
                        hoveredItem = null;
                    }
                    timer = 0;
                    setState(screenMode, (byte) 44);
                }
                break;
            case 53:
                // The ending waits until timer exceeds spriteFrames[17].length * 12 + 100. With 5
                // frames, timer must pass 160.
                if (timer > spriteFrames[17].length * 12 + 100) {
                    finishReady = true;
                }
                break;
            case 56:
                redrawScene = true;
                // Fading out raises fadeLevel by one per tick up to 10, then leaves the bars on
                // (fading) and resumes the script. Fading in clears the bars at once and counts
                // down from 11 to 0 before resuming, which takes 12 ticks.
                if (fadeOut) {
                    if (fadeLevel < 10) {
                        fadeLevel++;
                        break;
                    }
                    fading = true;
                    setState(screenMode, (byte) 3);
                    break;
                }
                fading = false;
                if (fadeLevel > 0) {
                    fadeLevel--;
                    break;
                }
                setState(screenMode, (byte) 3);
                break;
            case 57:
                redrawScene = true;
                if (++transitionTicks > 5) {
                    transitionTicks = 0;
                    setState(screenMode, (byte) 3);
                }
                break;
            case 58:
                redrawScene = true;
                if (++transitionTicks > 5) {
                    transitionTicks = 0;
                    setState(screenMode, (byte) 55);
                }
                break;
            case 59:
                redrawScene = true;
                if (++transitionTicks > 5) {
                    transitionTicks = 0;
                    // Mode 59 returns to the script if a command list is still loaded, otherwise
                    // to the field.
                    if (commands != null) {
                        setState(screenMode, (byte) 3);
                        break;
                    }
                    setState(screenMode, (byte) 0);
                }
                break;
            case 60:
                redrawScene = true;
                if (++transitionTicks > 5) {
                    transitionTicks = 0;
                    // Second half of a faded command 14. The map fields are read again from
                    // commands[commandIndex], so the script must still be loaded here.
                    loadMap(commands[commandIndex].mapId, commands[commandIndex].entryId);
                    characters[leaderIndex].placeAt(commands[commandIndex].tileX, commands[commandIndex].tileY, commands[commandIndex].direction);
                    // interactState -1 keeps the new map from treating the arrival as a talk.
                    characters[leaderIndex].interactState = -1;
                    if (commands[commandIndex].resume) {
                        mainGame.transition.start(this, mainGame.world, (byte) 59);
                        break;
                    }
                    mainGame.transition.start(this, mainGame.world, (byte) 3);
                }
                break;
            case 61:
                // Mode 61 lasts one tick: it returns to the field and scans every active event
                // with checkEvents(-1).
                setState(screenMode, (byte) 0);
                checkEvents(-1);
                break;
            case 62:
                redrawScene = true;
                if (++transitionTicks > 5) {
                    transitionTicks = 0;
                    setState(screenMode, (byte) 0);
                }
                break;
            case 63:
                redrawScene = true;
                if (++transitionTicks > 5) {
                    transitionTicks = 0;
                    // After six ticks the slot's record is read, and a transition goes to world
                    // state 62, which waits six more ticks before the field.
                    loadRecord(saveSlot);
                    mainGame.transition.start(this, mainGame.world, (byte) 62);
                }
                break;
            case 64:
                redrawScene = true;
                if (++transitionTicks > 5) {
                    transitionTicks = 0;
                    // previousMap is set so dispose can release the old map's actor
                    // sprites.
                    camera.previousMap = camera.currentMap;
                    mainGame.world.resetScript();
                    mainGame.world.resetGame();
                    mainGame.transition.start(this, mainGame.titleScreen, (byte) 13);
                }
                break;
            default:
                break;
        }
    }

    public void enter(Game mainGame) {
        GameScreen.mainGame = mainGame;
    }

    public void dispose() {
        // Releases what the field holds: every character's sprite, the previous map's actor
        // sprites, sprite 399 and the save-menu image set. Only previousMap is released, so code
        // leaving the map sets it to currentMap first, as startBattle, mode 64 and the ending do.
        for (int i = 0; i < characters.length; i++) {
            SpriteCache.instance.release(characters[i].spriteId);
        }
        if (camera.previousMap != null) {
            for (int i = 0; i < camera.previousMap.actors.length; i++) {
                SpriteCache.instance.release(camera.previousMap.actors[i].spriteId);
            }
            camera.previousMap = null;
        }
        camera.background = null;
        SpriteCache.instance.release(399);
        int[] ids = {9, 10, 11, 12, 16, 20, 22};
        unloadImages(imageBank, ids);
        System.gc();
    }

    /**
     * Called with the modes before and after a switch.
     */
    public void transition(byte oldState, byte newState) {
        // After loadMap or dispose (map change, battle) the map's sprites and tiles load again.
        camera.acquire();
        switch (newState) {
            // Only these target modes release the previous mode's resources. Message and confirm
            // modes are not listed, so entering them keeps the screen beneath loaded for render's
            // overlay.
            case 0:
            case 1:
            case 3:
            case 7:
            case 8:
            case 11:
            case 12:
            case 14:
            case 15:
            case 18:
            case 22:
            case 23:
            case 24:
            case 25:
            case 31:
            case 32:
            case 36:
            case 44:
            case 49:
            case 50:
            case 51:
            case 52:
            case 57:
            case 73:
                unloadStateResources(oldState);
                break;
            default:
                break;
        }
        // The new mode's resources always load, also when coming back from a message mode whose
        // parent's images were never released.
        loadStateResources(newState);
    }

    /**
     * Must mirror loadStateResources case by case: each id list equals the one loaded there, and
     * sprite releases use the same index fields. selectedIndex, selectedUnit and selectedTarget
     * must therefore not change between a load and its release.
     */
    public void unloadStateResources(byte state) {
        switch (state) {
            case 2:
                {
                    int[] ids = {12};
                    unloadImages(imageBank, ids);
                    break;
                }
            case 5:
                {
                    // The portrait is released and set to -1, so loadPortrait's next release has
                    // nothing to free.
                    SpriteCache.instance.release(mapState.portraitId);
                    mapState.portraitId = -1;
                    int[] ids = {12};
                    unloadImages(imageBank, ids);
                    break;
                }
            case 7:
            case 8:
                {
                    int[] ids = {9, 10, 11, 12, 16, 20, 22};
                    unloadImages(imageBank, ids);
                    break;
                }
            case 11:
                {
                    int[] ids = {0, 1, 4, 5, 9, 10, 11, 15, 16, 17};
                    unloadImages(imageBank, ids);
                    SpriteCache.instance.release(characters[partyMembers[selectedIndex]].spriteId);
                    break;
                }
            case 12:
                {
                    int[] ids = {0, 1, 4, 5, 9, 10, 11, 15, 16, 17};
                    unloadImages(imageBank, ids);
                    SpriteCache.instance.release(selectedUnit.spriteId);
                    break;
                }
            case 14:
                {
                    int[] ids = {4, 5, 6, 10, 11, 12, 14, 16, 23};
                    unloadImages(imageBank, ids);
                    break;
                }
            case 15:
                {
                    int[] ids = {4, 5, 6, 10, 11, 12, 14, 16, 19, 23};
                    unloadImages(imageBank, ids);
                    break;
                }
            case 18:
                {
                    int[] ids = {0, 1, 4, 5, 9, 15, 16, 17};
                    unloadImages(imageBank, ids);
                    SpriteCache.instance.release(characters[partyMembers[selectedIndex]].spriteId);
                    break;
                }
            case 22:
            case 23:
                {
                    int[] ids = {12};
                    unloadImages(imageBank, ids);
                    break;
                }
            case 24:
            case 25:
                {
                    int[] ids = {4, 5, 6, 10, 11, 12, 14, 16, 19, 23};
                    unloadImages(imageBank, ids);
                    break;
                }
            case 31:
                {
                    int[] ids = {0, 1, 4, 5, 6, 9, 10, 11, 12, 14, 15, 16, 17};
                    unloadImages(imageBank, ids);
                    break;
                }
            case 32:
                {
                    int[] ids = {0, 1, 4, 5, 9, 15, 16, 17};
                    unloadImages(imageBank, ids);
                    SpriteCache.instance.release(characters[partyMembers[selectedTarget]].spriteId);
                    break;
                }
            case 36:
            case 44:
                {
                    int[] ids = {4, 5, 6, 10, 11, 12, 14, 16, 19, 23};
                    unloadImages(imageBank, ids);
                    break;
                }
            case 49:
                {
                    int[] ids = {10, 11, 12};
                    unloadImages(imageBank, ids);
                    break;
                }
            case 50:
            case 51:
                {
                    int[] ids = {12};
                    unloadImages(imageBank, ids);
                    break;
                }
            case 52:
                {
                    int[] ids = {6, 12};
                    unloadImages(imageBank, ids);
                    break;
                }
            case 55:
                {
                    // The CG id comes from the current command, so commands must still be loaded
                    // when mode 55 is left.
                    int[] ids = {commands[commandIndex].cgId};
                    unloadImages(cgImages, ids);
                    break;
                }
            case 73:
                {
                    int[] ids = {10, 11, 12};
                    unloadImages(imageBank, ids);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Loads per-mode images from imageBank with the "n" set (CGs use cgImages and "cg"). Party
     * screens also load the shown member's sprite from /s/<spriteId>.otr.
     */
    public void loadStateResources(byte state) {
        switch (state) {
            case 2:
                {
                    int[] ids = {12};
                    loadImages(imageBank, ids, "n");
                    break;
                }
            case 5:
                {
                    // Portrait id is 301 plus header column 1 of the current page. loadPortrait
                    // keeps only 302 to 308, so column 1 values 1 to 7 show a portrait and 0 shows
                    // none.
                    loadPortrait((short) (301 + mapState.headers[mapState.mapIndex][1]));
                    int[] ids = {12};
                    loadImages(imageBank, ids, "n");
                    allocateTextSlots(1);
                    // Text width is 226 pixels, or 140 when a portrait takes 86 of it.
                    setWrappedText(mapState.mapPages[mapState.mapIndex][mapState.lineIndex], 226 - (mapState.portraitId != -1 ? 86 : 0), 32, 0);
                    break;
                }
            case 7:
            case 8:
                {
                    int[] ids = {9, 10, 11, 12, 16, 20, 22};
                    loadImages(imageBank, ids, "n");
                    break;
                }
            case 11:
                {
                    int[] ids = {0, 1, 4, 5, 9, 10, 11, 15, 16, 17};
                    loadImages(imageBank, ids, "n");
                    SpriteCache.instance.load(new StringBuffer().append("/s/").append(characters[partyMembers[selectedIndex]].spriteId).append(".otr").toString(),
                            characters[partyMembers[selectedIndex]].spriteId);
                    break;
                }
            case 12:
                {
                    int[] ids = {0, 1, 4, 5, 9, 10, 11, 15, 16, 17};
                    loadImages(imageBank, ids, "n");
                    SpriteCache.instance.load(new StringBuffer().append("/s/").append(selectedUnit.spriteId).append(".otr").toString(), selectedUnit.spriteId);
                    break;
                }
            case 14:
                {
                    int[] ids = {4, 5, 6, 10, 11, 12, 14, 16, 23};
                    loadImages(imageBank, ids, "n");
                    break;
                }
            case 15:
                {
                    int[] ids = {4, 5, 6, 10, 11, 12, 14, 16, 19, 23};
                    loadImages(imageBank, ids, "n");
                    break;
                }
            case 18:
                {
                    int[] ids = {0, 1, 4, 5, 9, 15, 16, 17};
                    loadImages(imageBank, ids, "n");
                    SpriteCache.instance.load(new StringBuffer().append("/s/").append(characters[partyMembers[selectedIndex]].spriteId).append(".otr").toString(),
                            characters[partyMembers[selectedIndex]].spriteId);
                    break;
                }
            case 22:
            case 23:
                {
                    int[] ids = {12};
                    loadImages(imageBank, ids, "n");
                    break;
                }
            case 24:
            case 25:
                {
                    int[] ids = {4, 5, 6, 10, 11, 12, 14, 16, 19, 23};
                    loadImages(imageBank, ids, "n");
                    break;
                }
            case 31:
                {
                    int[] ids = {0, 1, 4, 5, 6, 9, 10, 11, 12, 14, 15, 16, 17};
                    loadImages(imageBank, ids, "n");
                    break;
                }
            case 32:
                {
                    int[] ids = {0, 1, 4, 5, 9, 15, 16, 17};
                    loadImages(imageBank, ids, "n");
                    SpriteCache.instance.load(new StringBuffer().append("/s/").append(characters[partyMembers[selectedTarget]].spriteId).append(".otr").toString(),
                            characters[partyMembers[selectedTarget]].spriteId);
                    break;
                }
            case 36:
            case 44:
                {
                    int[] ids = {4, 5, 6, 10, 11, 12, 14, 16, 19, 23};
                    loadImages(imageBank, ids, "n");
                    break;
                }
            case 49:
                {
                    int[] ids = {10, 11, 12};
                    loadImages(imageBank, ids, "n");
                    break;
                }
            case 50:
            case 51:
                {
                    int[] ids = {12};
                    loadImages(imageBank, ids, "n");
                    break;
                }
            case 52:
                {
                    int[] ids = {6, 12};
                    loadImages(imageBank, ids, "n");
                    break;
                }
            case 55:
                {
                    int[] ids = {commands[commandIndex].cgId};
                    loadImages(cgImages, ids, "cg");
                    break;
                }
            case 73:
                {
                    int[] ids = {10, 11, 12};
                    loadImages(imageBank, ids, "n");
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Marks an event active, appends it to activeEvents and adds a trigger area for each kind-1
     * condition. Calling it twice for one index adds the entries twice.
     */
    public void activateEvent(int index) {
        eventDefs[index].active = 1;
        activeEvents.addElement(new Integer(index));
        for (int i = 0; i < eventDefs[index].conditions.length; i++) {
            if (eventDefs[index].conditions[i][0] == 1) {
                // Tile values become pixels, starting one tile early: x 3 and width 2 give left 32
                // and right 32 + 32 + 16 = 80, the start of tile 5.
                int left = eventDefs[index].conditions[i][2] * 16 - 16;
                int top = eventDefs[index].conditions[i][3] * 16 - 16;
                int right = left + eventDefs[index].conditions[i][4] * 16 + 16;
                int bottom = top + eventDefs[index].conditions[i][5] * 16 + 16;
                // trigger area: kind, left, top, right, bottom, owning event
                int[] rect = new int[6];
                rect[0] = eventDefs[index].conditions[i][1];
                rect[1] = left;
                rect[2] = top;
                rect[3] = right;
                rect[4] = bottom;
                rect[5] = index;
                triggerRects.addElement(rect);
            }
        }
    }

    public void checkEvents(int index) {
        // The leader stops before any check. A negative index tests active events in order and
        // stops at the first that fires. A real index tests that one event as a direct
        // interaction.
        characters[leaderIndex].setAction((byte) 0, true);
        if (index < 0) {
            for (int i = 0; i < activeEvents.size() && !tryTrigger(((Integer) activeEvents.elementAt(i)).intValue(), false); i++) {}
        } else {
            tryTrigger(index, true);
        }
    }

    private void setEventState(byte eventState) {
        this.eventState = eventState;
    }

    /**
     * An event fires only when every condition counts as met. With no conditions, met 0 >= length
     * 0 and it fires at once. Kinds: 0 is talking to npc [2] on map [1], direct only; 1 is any
     * current trigger area; 2 is checkStat([1], [2], [3]); 3 is item [1] held at least [2] times.
     * Unknown kinds never count, so they block the event.
     */
    private boolean tryTrigger(int index, boolean direct) {
        int met = 0;
        for (int i = 0; i < eventDefs[index].conditions.length; i++) {
            switch (eventDefs[index].conditions[i][0]) {
                case 0:
                    if (!direct || eventDefs[index].conditions[i][1] != camera.mapId || focusActor == null || eventDefs[index].conditions[i][2] != focusActor.npcId) {
                        break;
                    }
                    met++;
                    break;
                case 1:
                    if (triggerIndex >= 0) {
                        met++;
                    }
                    break;
                case 2:
                    if (checkStat(eventDefs[index].conditions[i][1], eventDefs[index].conditions[i][2], eventDefs[index].conditions[i][3])) {
                        met++;
                    }
                    break;
                case 3:
                    if (hasItemCount(eventDefs[index].conditions[i][1], eventDefs[index].conditions[i][2])) {
                        met++;
                    }
                    break;
                default:
                    break;
            }
        }
        if (met >= eventDefs[index].conditions.length) {
            // Firing stores the event, sets processEvent to stage 0 and switches to mode 1.
            pendingEvent = (short) index;
            setEventState((byte) 0);
            setState(screenMode, (byte) 1);
            return true;
        }
        // A failed direct interaction falls back to the actor's own script, so talking still runs
        // something.
        if (direct && characters[leaderIndex].interactState >= 1 && focusActor != null) {
            restartScript(sprites[focusActor.npcId].scriptId(), sprites[focusActor.npcId].scriptFile());
        }
        // Clearing triggerIndex here means events tested after a failed one in the same
        // checkEvents(-1) scan no longer see the area as current.
        if (triggerIndex >= 0) {
            triggerIndex = -1;
        }
        return false;
    }

    /**
     * Applies an event's branches by calling advanceEvent on each chosen branch's target in column
     * 0. Returns true when a chosen target is the event itself. branchMode 0 takes every branch, 1
     * the player's choice, 2 every branch whose condition holds, and 3 only the last branch whose
     * condition holds. Any other mode applies nothing.
     */
    private boolean applyBranches(int index) {
        boolean finished = false;
        switch (eventDefs[index].branchMode) {
            case 0:
                for (int i = 0; i < eventDefs[index].branches.length; i++) {
                    // branchIndex ends on the last branch, and stage 3 runs that branch's script.
                    branchIndex = (byte) i;
                    if (advanceEvent(index, eventDefs[index].branches[i][0])) {
                        finished = true;
                    }
                }
                break;
            case 1:
                // scrollIndex is the row picked in mode 2. It is reset for the next list.
                branchIndex = (byte) scrollIndex;
                if (advanceEvent(index, eventDefs[index].branches[scrollIndex][0])) {
                    finished = true;
                }
                scrollIndex = 0;
                break;
            case 2:
                for (int i = 0; i < eventDefs[index].branchConditions.length; i++) {
                    switch (eventDefs[index].branchConditions[i][0]) {
                        // Condition kind 0 is an item count test. Any other kind k tests stat [1]
                        // >= [2] on character k - 1, so kind 1 means characters[0].
                        case 0:
                            if (hasItemCount(eventDefs[index].branchConditions[i][1], eventDefs[index].branchConditions[i][2])) {
                                branchIndex = (byte) i;
                                if (advanceEvent(index, eventDefs[index].branches[i][0])) {
                                    finished = true;
                                }
                            }
                            break;
                        default:
                            if (checkStat(eventDefs[index].branchConditions[i][0] - 1, eventDefs[index].branchConditions[i][1], eventDefs[index].branchConditions[i][2])) {
                                branchIndex = (byte) i;
                                if (advanceEvent(index, eventDefs[index].branches[i][0])) {
                                    finished = true;
                                }
                            }
                            break;
                    }
                }
                break;
            case 3:
                {
                    int matched = 0;
                    // Scanning from the end picks the highest-index match: with branches 0 and 2
                    // both true, only 2 applies.
                    for (int i = eventDefs[index].branchConditions.length - 1; i >= 0; i--) {
                        switch (eventDefs[index].branchConditions[i][0]) {
                            case 0:
                                if (hasItemCount(eventDefs[index].branchConditions[i][1], eventDefs[index].branchConditions[i][2])) {
                                    matched = 1;
                                    branchIndex = (byte) i;
                                    if (advanceEvent(index, eventDefs[index].branches[i][0])) {
                                        finished = true;
                                    }
                                }
                                break;
                            default:
                                if (checkStat(eventDefs[index].branchConditions[i][0] - 1, eventDefs[index].branchConditions[i][1], eventDefs[index].branchConditions[i][2])) {
                                    matched = 1;
                                    branchIndex = (byte) i;
                                    if (advanceEvent(index, eventDefs[index].branches[i][0])) {
                                        finished = true;
                                    }
                                }
                                break;
                        }
                        if (matched != 0) {
                            return finished;
                        }
                    }
                    return finished;
                }
            default:
                break;
        }
        return finished;
    }

    /**
     * Ends an event. If no branch pointed back at it, the method deactivates the event, unbinds
     * its actor and balloon, drops it from activeEvents, rebinds the actor to another active event
     * of the same actor and map, and applies its links. Otherwise it only clears triggerIndex and
     * the event stays active.
     */
    private void finishEvent(int index) {
        if (!repeatEvent) {
            eventDefs[index].active = 0;
            if (eventDefs[index].npcId >= 0) {
                // Event index -1 and balloon -1 unbind the actor's record.
                sprites[eventDefs[index].npcId].bindEvent(eventDefs[index].npcId, eventDefs[index].mapId, (short) -1, (byte) -1);
                // The live actor object is changed only on the current map.
                if (camera.mapId == eventDefs[index].mapId) {
                    for (int i = 0; i < camera.currentMap.actors.length; i++) {
                        if (camera.currentMap.actors[i].npcId == eventDefs[index].npcId) {
                            camera.currentMap.actors[i].balloon = -1;
                            camera.currentMap.actors[i].balloonFrame = 0;
                            break;
                        }
                    }
                }
            }
            int i = 0;
            // Removes the first entry equal to index. The only trigger area removed with it is the
            // one at triggerIndex.
            while (i < activeEvents.size()) {
                if (((Integer) activeEvents.elementAt(i)).intValue() != index) {
                    i++;
                    continue;
                }
                activeEvents.removeElementAt(i);
                if (triggerIndex >= 0) {
                    triggerRects.removeElementAt(triggerIndex);
                    triggerIndex = -1;
                }
                break;
            }
            // rebind the sprite to the newest remaining event of the same actor
            int j = activeEvents.size() - 1;
            while (j >= 0) {
                int other = (Integer) activeEvents.elementAt(j);
                if (eventDefs[other].npcId < 0 || eventDefs[other].mapId != eventDefs[index].mapId || eventDefs[other].npcId != eventDefs[index].npcId) {
                    j--;
                    continue;
                }
                sprites[eventDefs[other].npcId]
                        .bindEvent(eventDefs[other].npcId, eventDefs[other].mapId, (short) other, (byte) (eventDefs[other].balloon - 1));
                if (camera.mapId == eventDefs[other].mapId) {
                    for (int k = 0; k < camera.currentMap.actors.length; k++) {
                        if (camera.currentMap.actors[k].npcId == eventDefs[other].npcId) {
                            camera.currentMap.actors[k].balloon = (byte) (eventDefs[other].balloon - 1);
                            camera.currentMap.actors[k].balloonFrame = 0;
                            break;
                        }
                    }
                }
                break;
            }
            // Each link row whose column 1 is not -1 calls linkEvent on sprites[column 1] with
            // columns 0, 2 and 3.
            for (int k = 0; k < eventDefs[index].links.length; k++) {
                if (eventDefs[index].links[k][1] != -1) {
                    sprites[eventDefs[index].links[k][1]]
                            .linkEvent(eventDefs[index].links[k][1], eventDefs[index].links[k][0], eventDefs[index].links[k][2],
                            (byte) eventDefs[index].links[k][3]);
                }
            }
            return;
        }
        triggerIndex = -1;
    }

    /**
     * Moves one stage per call, driven by update in mode 1. Stage 0 starts the event script,
     * stages 1 and 2 apply branches, stage 3 starts the chosen branch's script and stage 4
     * finishes. A started script switches to mode 3, and updateScript returns to mode 1, or to
     * mode 2 for a choice, so each script completes before the next stage.
     */
    public void processEvent(int index) {
        switch (eventState) {
            case 0:
                startScript(eventDefs[index].scriptId, eventDefs[index].scriptFile);
                if (eventDefs[index].branchMode != 1) {
                    setEventState((byte) 2);
                    break;
                }
                setEventState((byte) 1);
                // Still being in mode 1 means no script started because an id was -1, so the
                // choice list opens now instead of after a script.
                if (screenMode == 1) {
                    scrollIndex = 0;
                    scrollTop = 0;
                    setListBox(154, 98, 142, 32);
                    // One text slot per branch. A target of 0 or more other than this event uses
                    // spriteFrames[11][target]. This event itself uses spriteFrames[10][0]. A
                    // negative target uses spriteFrames[10][-target - 1], so -3 uses index 2.
                    allocateTextSlots(eventDefs[pendingEvent].branches.length);
                    for (int i = 0; i < eventDefs[pendingEvent].branches.length; i++) {
                        short target = eventDefs[pendingEvent].branches[i][0];
                        if (target >= 0 && target != pendingEvent) {
                            setWrappedText(spriteFrames[11][target], 142, 32, i);
                        } else {
                            setWrappedText(spriteFrames[10][target == pendingEvent ? 0 : Math.abs(target) - 1], 142, 32, i);
                        }
                    }
                    setState(screenMode, (byte) 2);
                }
                break;
            case 1:
            case 2:
                // repeatEvent is true when some branch pointed back at this event. That keeps the
                // event active in finishEvent.
                repeatEvent = applyBranches(index);
                setEventState((byte) 3);
                break;
            case 3:
                if (eventDefs[index].branches.length > 0) {
                    // branches[b][1] is the script id and [2] its file. With no branches, nothing
                    // runs.
                    startScript(eventDefs[index].branches[branchIndex][1], (byte) eventDefs[index].branches[branchIndex][2]);
                    branchIndex = 0;
                }
                setEventState((byte) 4);
                break;
            case 4:
                finishEvent(index);
                repeatEvent = false;
                pendingEvent = -1;
                eventState = -1;
                // The event state is cleared before leaving to the field, so checkEvents can fire
                // a new event.
                setState(screenMode, (byte) 0);
                break;
            default:
                break;
        }
    }

    /**
     * Counts one hit toward an inactive target and activates it once hits reach hitsNeeded. For
     * example, hitsNeeded 3 activates on the third call and resets hits to 0. A negative target
     * does nothing and an already active target is left alone. Returns true only when the target
     * is the current event.
     */
    private boolean advanceEvent(int current, int target) {
        if (target < 0) {
            return false;
        }
        if (target == current) {
            return true;
        }
        if (eventDefs[target].active == 0) {
            eventDefs[target].hits++;
            if (eventDefs[target].hits >= eventDefs[target].hitsNeeded) {
                eventDefs[target].hits = 0;
                activateEvent(target);
                if (eventDefs[target].npcId >= 0) {
                    // On activation the actor is bound to the event. The balloon is stored minus
                    // 1, so 0 in the data becomes -1, no balloon.
                    sprites[eventDefs[target].npcId].bindEvent(eventDefs[target].npcId, eventDefs[target].mapId, (short) target, (byte) (eventDefs[target].balloon - 1));
                    if (camera.mapId == eventDefs[target].mapId) {
                        for (int i = 0; i < camera.currentMap.actors.length; i++) {
                            if (camera.currentMap.actors[i].npcId == eventDefs[target].npcId) {
                                camera.currentMap.actors[i].balloon = (byte) (eventDefs[target].balloon - 1);
                                camera.currentMap.actors[i].balloonFrame = 0;
                                return false;
                            }
                        }
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sums counts across every stack with the id, so stacks of 5 and 3 satisfy needed 8. An empty
     * inventory is always false, even for needed 0. It uses the shared itemEnumerator
     * and currentItem fields and leaves currentItem null.
     */
    private boolean hasItemCount(int itemId, int needed) {
        if (items.size() != 0) {
            int total = 0;
            itemEnumerator = items.elements();
            while (itemEnumerator.hasMoreElements()) {
                currentItem = (Item) itemEnumerator.nextElement();
                if (itemId == currentItem.id) {
                    total += currentItem.count;
                }
            }
            currentItem = null;
            if (total >= needed) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stat test for characters[member]. Stat 0 needs an exact match on condition; stats 1 to 10
     * need the field to be at least value; 11 (fame) and 12 (gold) ignore member. Unknown stats
     * give false.
     */
    private boolean checkStat(int member, int stat, int value) {
        switch (stat) {
            case 0:
                if (characters[member].condition == value) {
                    return true;
                }
                break;
            case 1:
                if (characters[member].level >= value) {
                    return true;
                }
                break;
            case 2:
                if (characters[member].maxHp >= value) {
                    return true;
                }
                break;
            case 3:
                if (characters[member].maxMp >= value) {
                    return true;
                }
                break;
            case 4:
                if (characters[member].attack >= value) {
                    return true;
                }
                break;
            case 5:
                if (characters[member].defense >= value) {
                    return true;
                }
                break;
            case 6:
                if (characters[member].agility >= value) {
                    return true;
                }
                break;
            case 7:
                if (characters[member].magicAttack >= value) {
                    return true;
                }
                break;
            case 8:
                if (characters[member].luck >= value) {
                    return true;
                }
                break;
            case 9:
                if (characters[member].magicDefense >= value) {
                    return true;
                }
                break;
            case 10:
                if (characters[member].exp >= value) {
                    return true;
                }
                break;
            case 11:
                if (Hero.fame >= value) {
                    return true;
                }
                break;
            case 12:
                if (Hero.gold >= value) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Two passes over activeEvents: count, then fill arrays of exact size. Events with listed
     * other than 1 or another category are left out.
     */
    private void buildEventLists() {
        int standaloneCount = 0;
        int linkedCount = 0;
        for (int i = 0; i < activeEvents.size(); i++) {
            int index = (Integer) activeEvents.elementAt(i);
            if (eventDefs[index].category == 0 && eventDefs[index].listed == 1) {
                standaloneCount++;
            } else if (eventDefs[index].category == 1 && eventDefs[index].listed == 1) {
                linkedCount++;
            }
        }
        standaloneEvents = new short[standaloneCount];
        linkedEvents = new short[linkedCount];
        int standalonePos = 0;
        int linkedPos = 0;
        for (int i = 0; i < activeEvents.size(); i++) {
            int index = (Integer) activeEvents.elementAt(i);
            if (eventDefs[index].category == 0 && eventDefs[index].listed == 1 && standaloneEvents.length > 0) {
                standaloneEvents[standalonePos] = (short) index;
                standalonePos++;
            } else if (eventDefs[index].category == 1 && eventDefs[index].listed == 1 && linkedEvents.length > 0) {
                linkedEvents[linkedPos] = (short) index;
                linkedPos++;
            }
        }
    }

    /**
     * Loads and starts a script, then switches to mode 3. Either id at -1 means none, and then
     * nothing changes, including commands and the mode.
     */
    public void startScript(short scriptId, byte file) {
        if (scriptId != -1 && file != -1) {
            loadScript(scriptId, file);
            // A fresh script starts with a one-command group. commandIndex is not reset here;
            // resetScript sets it to 0 and must run between scripts.
            groupSize = 1;
            groupPending = false;
            setState(screenMode, (byte) 3);
            return;
        }
    }

    /**
     * Parses eventData into commands. Each record starts with a short type and a boolean chained
     * flag, followed by fields that depend on the type. Types 20 and 21 carry nothing more.
     */
    private void loadScript(short scriptId, byte file) {
        readScriptData(scriptId, file);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(eventData));
        Vector list = new Vector<>();
        int offset = 0;
        try {
            // offset advances by GameConfig.commandSizes[type] rather than by the bytes actually
            // read. Each table entry must therefore equal its record's length, or the loop ends
            // early or reads past the data.
            while (offset < eventData.length) {
                Command command = new Command();
                command.type = stream.readShort();
                command.chained = stream.readBoolean();
                switch (command.type) {
                    case 0:
                        command.targetKind = stream.readByte();
                        command.target = stream.readShort();
                        command.direction = stream.readByte();
                        command.mode = stream.readByte();
                        command.bubble = stream.readByte();
                        command.loops = stream.readShort();
                        command.bubbleEnd = stream.readByte();
                        command.holdLast = stream.readByte();
                        command.animation = stream.readByte();
                        break;
                    case 1:
                        command.targetKind = stream.readByte();
                        command.target = stream.readShort();
                        command.tileX = stream.readShort();
                        command.tileY = stream.readShort();
                        command.direction = stream.readByte();
                        command.animation = stream.readByte();
                        break;
                    case 2:
                        command.targetKind = stream.readByte();
                        command.target = stream.readShort();
                        command.tileX = stream.readShort();
                        command.tileY = stream.readShort();
                        command.bubble = stream.readByte();
                        command.loops = stream.readShort();
                        command.bubbleEnd = stream.readByte();
                        command.holdLast = stream.readByte();
                        command.keepAfter = stream.readBoolean();
                        break;
                    case 3:
                        command.target = stream.readShort();
                        break;
                    case 4:
                        command.targetKind = stream.readByte();
                        command.target = stream.readShort();
                        command.keepAfter = stream.readBoolean();
                        break;
                    case 5:
                        command.target = stream.readShort();
                        break;
                    case 6:
                        command.target = stream.readShort();
                        break;
                    case 7:
                        command.target = stream.readShort();
                        break;
                    case 8:
                        command.target = stream.readShort();
                        command.emote = stream.readByte();
                        break;
                    case 9:
                        command.dialogId = stream.readShort();
                        command.dialogFile = stream.readByte();
                        break;
                    case 10:
                        command.dialogId = stream.readShort();
                        command.cgId = stream.readByte();
                        command.dialogFile = stream.readByte();
                        command.fade = stream.readBoolean();
                        command.resume = stream.readBoolean();
                        break;
                    case 11:
                        command.dialogId = stream.readShort();
                        command.dialogFile = stream.readByte();
                        break;
                    case 12:
                        command.scrollDir = stream.readByte();
                        command.speed = stream.readByte();
                        command.steps = stream.readShort();
                        break;
                    case 13:
                        command.battleSize = stream.readByte();
                        // ids and extraIds are filled to their existing array lengths, so those
                        // lengths fix the record layout.
                        for (int i = 0; i < command.ids.length; i++) {
                            command.ids[i] = stream.readShort();
                        }
                        for (int i = 0; i < command.extraIds.length; i++) {
                            command.extraIds[i] = stream.readShort();
                        }
                        break;
                    case 14:
                        command.mapId = stream.readShort();
                        command.entryId = stream.readShort();
                        command.tileX = stream.readShort();
                        command.tileY = stream.readShort();
                        command.direction = stream.readByte();
                        command.fade = stream.readBoolean();
                        command.resume = stream.readBoolean();
                        break;
                    case 15:
                        command.shake = stream.readBoolean();
                        command.effectLevel = stream.readByte();
                        command.loops = stream.readShort();
                        break;
                    case 16:
                        command.effectX = stream.readShort();
                        command.effectY = stream.readShort();
                        command.effectSprite = stream.readShort();
                        command.bubble = stream.readByte();
                        command.loops = stream.readShort();
                        command.bubbleEnd = stream.readByte();
                        break;
                    case 17:
                        command.shopKind = stream.readByte();
                        command.shopList = stream.readByte();
                        break;
                    case 18:
                        command.sign = stream.readByte();
                        command.param = stream.readShort();
                        command.amount = stream.readInt();
                        break;
                    case 19:
                        command.sign = stream.readByte();
                        command.amount = stream.readInt();
                        break;
                    case 22:
                        command.targetKind = stream.readByte();
                        command.target = stream.readShort();
                        command.balloon = stream.readByte();
                        command.loops = stream.readShort();
                        break;
                    case 23:
                        command.sign = stream.readByte();
                        command.target = stream.readShort();
                        command.param = stream.readShort();
                        command.amount = stream.readInt();
                        break;
                    case 24:
                        command.enable = stream.readBoolean();
                        break;
                    case 25:
                        command.effectX = stream.readShort();
                        command.effectY = stream.readShort();
                        command.effectSprite = stream.readShort();
                        command.bubble = stream.readByte();
                        command.loops = stream.readShort();
                        command.bubbleEnd = stream.readByte();
                        break;
                    case 26:
                        command.target = stream.readShort();
                        for (int i = 0; i < command.ids.length; i++) {
                            command.ids[i] = stream.readShort();
                        }
                        break;
                    case 27:
                        command.tileX = stream.readShort();
                        command.tileY = stream.readShort();
                        command.speed = stream.readByte();
                        break;
                    case 28:
                        command.sign = stream.readByte();
                        command.fadeMode = stream.readByte();
                        command.fadeSteps = stream.readByte();
                        break;
                    case 29:
                        command.switchId = stream.readByte();
                        command.switchValue = stream.readBoolean();
                        break;
                    default:
                        break;
                }
                offset += GameConfig.commandSizes[command.type];
                list.addElement(command);
            }
            // Copies the parsed list into an array of exact size.
            commands = new Command[list.size()];
            for (int i = 0; i < commands.length; i++) {
                commands[i] = (Command) list.elementAt(i);
            }
            list.removeAllElements();
        } catch (Exception ex) {
            return;
        } finally {
            eventData = null;
        }
    }

    private void readScriptData(short scriptId, byte file) {
        DataInputStream stream = new DataInputStream(getClass()
                .getResourceAsStream(new StringBuffer().append("/bin/event").append(file).append(".bin").toString()));
        try {
            short count = stream.readShort();
            for (int i = 0; i < count; i++) {
                if (scriptId == stream.readShort()) {
                    eventData = new byte[stream.readInt()];
                    stream.skip(stream.readInt());
                    break;
                }
                stream.skip(8L);
            }
            stream.read(eventData);
            stream.close();
            return;
        } catch (Exception ex) {}
    }

    /**
     * Runs one tick of a command and sets command.done when it completes. Types 0, 1, 2, 12, 15,
     * 16, 22, 25 and 27 can span ticks and are called again each tick until done; the others
     * finish on their first call.
     */
    private void runCommand(Command command) {
        Unit actor = null;
        switch (command.type) {
            case 0:
                // targetKind 0 addresses characters[target]. Any other value searches the current
                // map for the actor whose npcId is target. If no actor is found, the command ends
                // at once.
                if (command.targetKind != 0) {
                    for (int i = 0; i < camera.currentMap.actors.length; i++) {
                        if (camera.currentMap.actors[i].npcId == command.target) {
                            actor = camera.currentMap.actors[i];
                            break;
                        }
                    }
                } else {
                    actor = characters[command.target];
                }
                if (actor != null) {
                    // loopCount -1 means not counting, so the first tick loads the loop count and
                    // later ticks leave it alone.
                    if (actor.loopCount == -1) {
                        actor.loopCount = command.loops;
                    }
                    actor.holdLast = command.holdLast;
                    actor.setAnimation(command.animation, false);
                    actor.setDirection(command.direction);
                    // Mode 0 plays in place. It finishes when the loop count has run down to 0 at
                    // frame 0, or at once when loops is -1. Other modes start walking if motion is
                    // not 1, and halt the actor if it is.
                    if (command.mode == 0) {
                        actor.setAction((byte) 0, false);
                        if (actor.loopCount == 0 && actor.animFrame == 0) {
                            command.done = true;
                        } else if (actor.loopCount == -1) {
                            command.done = true;
                        }
                    } else if (actor.motion != 1) {
                        actor.setAction((byte) 1, false);
                    } else {
                        actor.halt();
                    }
                    // On completion the default animation returns and counting stops. holdLast 0
                    // clears the bubble; otherwise the bubble stays and the actor rests on its
                    // last frame, frameCount - 1.
                    if (command.done) {
                        actor.setAnimation(actor.defaultAnim, false);
                        actor.loopCount = -1;
                        if (actor.holdLast == 0) {
                            actor.setBubble((byte) -1, (byte) -1);
                            break;
                        }
                        actor.setBubble(command.bubble, command.bubbleEnd);
                        actor.animFrame = SpriteCache.instance.frameCount(actor.spriteId, actor.animation) - 1;
                        break;
                    }
                    actor.setBubble(command.bubble, command.bubbleEnd);
                    break;
                }
                command.done = true;
                break;
            case 1:
                if (command.targetKind != 0) {
                    for (int i = 0; i < camera.currentMap.actors.length; i++) {
                        if (camera.currentMap.actors[i].npcId == command.target) {
                            actor = camera.currentMap.actors[i];
                            break;
                        }
                    }
                } else {
                    actor = characters[command.target];
                }
                if (actor != null) {
                    // First tick: a path is built only if the actor sits exactly on its tile grid.
                    // Otherwise the command waits for a later tick.
                    if (actor.path == null) {
                        if (actor.isAt(actor.tileX * 16, actor.tileY * 16)) {
                            actor.setAnimation(command.animation, false);
                            actor.walkTo(command.tileX, command.tileY);
                            actor.startWalk();
                            actor.setAction((byte) 1, true);
                        }
                        break;
                    }
                    // After the last path step the actor faces command.direction, goes idle and
                    // drops the path, so the next walk starts fresh.
                    if (actor.pathStep >= actor.path.length) {
                        actor.setAnimation(actor.defaultAnim, false);
                        actor.setDirection(command.direction);
                        actor.setAction((byte) 0, true);
                        actor.path = null;
                        command.done = true;
                        return;
                    }
                    // Each tick faces the direction in column 2 of the current path step and moves
                    // one step.
                    actor.setDirection((byte) actor.path[actor.pathStep][2]);
                    actor.setBubble((byte) -1, (byte) -1);
                    actor.moveStep();
                    break;
                }
                command.done = true;
                break;
            case 2:
                if (command.targetKind != 0) {
                    // Map actors are switched on, and keepAfter decides whether that lasts
                    // (persistent). Party characters are only made visible.
                    Actor.active[command.target] = true;
                    if (command.keepAfter) {
                        Actor.persistent[command.target] = true;
                    } else {
                        Actor.persistent[command.target] = false;
                    }
                    for (int i = 0; i < camera.currentMap.actors.length; i++) {
                        if (camera.currentMap.actors[i].npcId == command.target) {
                            actor = camera.currentMap.actors[i];
                            break;
                        }
                    }
                } else {
                    characters[command.target].visible = true;
                    actor = characters[command.target];
                }
                if (actor != null) {
                    // Places the actor on the tile, then uses the same loop-count completion as
                    // type 0.
                    actor.setTile(command.tileX, command.tileY);
                    if (actor.loopCount == -1) {
                        actor.loopCount = command.loops;
                    }
                    actor.holdLast = command.holdLast;
                    if (actor.loopCount == 0 && actor.animFrame == 0) {
                        command.done = true;
                    } else if (actor.loopCount == -1) {
                        command.done = true;
                    }
                    if (command.done) {
                        actor.loopCount = -1;
                        if (actor.holdLast == 0) {
                            actor.setBubble((byte) -1, (byte) -1);
                            break;
                        }
                        actor.setBubble(command.bubble, command.bubbleEnd);
                        actor.animFrame = SpriteCache.instance.frameCount(actor.spriteId, actor.animation) - 1;
                        break;
                    }
                    actor.setBubble(command.bubble, command.bubbleEnd);
                    break;
                }
                command.done = true;
                break;
            case 3:
                // Brings a character in at the leader's tile and pixel position. Its sprite loads
                // first so it can be drawn.
                SpriteCache.instance.load(new StringBuffer().append("/s/").append(characters[command.target].spriteId).append(".otr").toString(), characters[command.target].spriteId);
                characters[command.target].tileX = characters[leaderIndex].tileX;
                characters[command.target].tileY = characters[leaderIndex].tileY;
                characters[command.target].pixelX = characters[leaderIndex].pixelX;
                characters[command.target].pixelY = characters[leaderIndex].pixelY;
                characters[command.target].visible = true;
                characters[command.target].setAction((byte) 0, true);
                command.done = true;
                break;
            case 4:
                // targetKind 0 hides a party character. Otherwise the map actor is switched off,
                // with persistence set by keepAfter.
                if (command.targetKind == 0) {
                    characters[command.target].visible = false;
                } else {
                    Actor.active[command.target] = false;
                    if (command.keepAfter) {
                        Actor.persistent[command.target] = true;
                    } else {
                        Actor.persistent[command.target] = false;
                    }
                }
                command.done = true;
                break;
            case 5:
                // Hands control to another character. The old leader is hidden and loses
                // interaction and its sprite; the new one takes its position and facing and
                // becomes leaderIndex.
                characters[leaderIndex].visible = false;
                characters[leaderIndex].interactState = -1;
                SpriteCache.instance.release(characters[leaderIndex].spriteId);
                SpriteCache.instance.load(new StringBuffer().append("/s/").append(characters[command.target].spriteId).append(".otr").toString(), characters[command.target].spriteId);
                characters[command.target].tileX = characters[leaderIndex].tileX;
                characters[command.target].tileY = characters[leaderIndex].tileY;
                characters[command.target].pixelX = characters[leaderIndex].pixelX;
                characters[command.target].pixelY = characters[leaderIndex].pixelY;
                characters[command.target].visible = true;
                characters[command.target].setDirection(characters[leaderIndex].facing);
                characters[command.target].setAction((byte) 0, true);
                leaderIndex = command.target;
                command.done = true;
                break;
            case 6:
                // Appends to the party. fighterCount tracks members with fighting set and sizes the
                // hero array in startBattle.
                partyMembers[partyCount] = command.target;
                characters[partyMembers[partyCount]].fighting = true;
                partyCount++;
                fighterCount++;
                command.done = true;
                break;
            case 7:
                {
                    // Removes the member by shifting later entries left. The last slot keeps its
                    // old value, but partyCount drops below it: [2, 5, 7] without 5 gives [2, 7,
                    // 7] with partyCount 2. A target not in the party only ends the command.
                    int i = 0;
                    while (i < partyMembers.length) {
                        if (partyMembers[i] != command.target) {
                            i++;
                            continue;
                        }
                        if (i < partyMembers.length - 1) {
                            for (int j = i; j < partyMembers.length - 1; j++) {
                                partyMembers[j] = partyMembers[j + 1];
                            }
                        }
                        if (characters[command.target].fighting) {
                            fighterCount--;
                        }
                        partyCount--;
                        break;
                    }
                    command.done = true;
                    break;
                }
            case 8:
                // The emote starts at frame 6 with a timer of 100.
                characters[command.target].emoteId = command.emote;
                characters[command.target].emoteFrame = 6;
                characters[command.target].emoteTimer = 100;
                command.done = true;
                break;
            case 9:
                loadDialog(command.dialogId, new StringBuffer().append("/bin/dialog").append(command.dialogFile).append(".bin").toString());
                updateSpeaker();
                setState(screenMode, (byte) 5);
                command.done = true;
                break;
            case 10:
                // Same dialog source, shown as CG pages. With fade, mode 58's six-tick wait comes
                // first.
                loadDialog(command.dialogId, new StringBuffer().append("/bin/dialog").append(command.dialogFile).append(".bin").toString());
                spriteRenderer.setColors(16777215, 0);
                if (command.fade) {
                    setState(screenMode, (byte) 58);
                } else {
                    setState(screenMode, (byte) 55);
                }
                command.done = true;
                break;
            case 11:
                loadDialog(command.dialogId, new StringBuffer().append("/bin/dialog").append(command.dialogFile).append(".bin").toString());
                setState(screenMode, (byte) 54);
                command.done = true;
                break;
            case 12:
                // steps of 0 or less ends at once. speed of 0 or less is a pause in which steps
                // counts down by one per tick.
                if (command.steps <= 0) {
                    command.done = true;
                    break;
                }
                if (command.speed <= 0) {
                    command.steps--;
                    if (command.steps <= 0) {
                        command.done = true;
                    }
                    break;
                }
                // The first tick records the camera position and the total distance speed * steps,
                // cast to short, so products above 32767 wrap.
                if (command.firstRun) {
                    command.scrollX = Hero.cameraX;
                    command.scrollY = Hero.cameraY;
                    command.velocity = command.speed;
                    command.distance = (short) (command.velocity * command.steps);
                    command.firstRun = false;
                }
                if (command.distance <= 0) {
                    command.done = true;
                    return;
                }
                // slow down over the last stretch
                if (command.distance <= command.speed * 2) {
                    // velocity - velocity / 2 halves with rounding up: 4 becomes 2, then 1, and 1
                    // stays 1, so the scroll never stops short.
                    command.velocity -= command.velocity / 2;
                }
                switch (command.scrollDir) {
                    case 0:
                    case 2:
                        // The camera moves only while the new value stays inside 0 to height -
                        // 320, but distance shrinks either way, so the command ends on time at an
                        // edge. With a table entry of size 1, speed 4 and steps 10: distance goes
                        // 40, 36, ..., 8, then 6, 5, 4, 3, 2, 1, 0.
                        command.scrollY += command.velocity * GameConfig.scrollDy[command.scrollDir];
                        if (command.scrollY >= 0 && command.scrollY <= camera.currentMap.height - 320) {
                            Hero.cameraY = command.scrollY;
                        }
                        command.distance -= Math.abs(command.velocity * GameConfig.scrollDy[command.scrollDir]);
                        break;
                    case 1:
                    case 3:
                        command.scrollX += command.velocity * GameConfig.scrollDx[command.scrollDir];
                        if (command.scrollX >= 0 && command.scrollX <= camera.currentMap.width - 240) {
                            Hero.cameraX = command.scrollX;
                        }
                        command.distance -= Math.abs(command.velocity * GameConfig.scrollDx[command.scrollDir]);
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                // Fixed battle with the command's ids. startBattle switches to mode 6.
                startBattle(true, command.battleSize, command.ids);
                command.done = true;
                break;
            case 14:
                // With fade, the map change waits for mode 60; otherwise it happens now. resume
                // picks world state 59, which returns to the script, over state 3.
                if (command.fade) {
                    setState(screenMode, (byte) 60);
                } else {
                    loadMap(command.mapId, command.entryId);
                    characters[leaderIndex].placeAt(command.tileX, command.tileY, command.direction);
                    characters[leaderIndex].interactState = -1;
                    if (command.resume) {
                        mainGame.transition.start(this, mainGame.world, (byte) 59);
                    } else {
                        mainGame.transition.start(this, mainGame.world, (byte) 3);
                    }
                }
                command.done = true;
                break;
            case 15:
                // effectTimer -1 means idle. The first tick sets screenEffect to the level, plus 5
                // when shaking, so shaking at level 2 gives 7: shake plus flash pattern 2. loops
                // -1 ends the command at once and leaves the effect running.
                if (effectTimer == -1) {
                    screenEffect = (byte) ((command.shake ? 5 : 0) + command.effectLevel);
                    effectTimer = command.loops;
                    if (effectTimer == -1) {
                        command.done = true;
                        return;
                    }
                }
                // renderScene counts effectTimer down once per redraw. At 0 the command ends and
                // the effect is cleared.
                if (effectTimer == 0) {
                    command.done = true;
                }
                if (command.done) {
                    screenEffect = 0;
                    effectTimer = -1;
                }
                break;
            case 16:
                {
                    // The effect is tagged with this command's index, commandIndex + groupSize -
                    // 1, since runCommand only runs the group's newest member. The search below
                    // finds the effect by that tag.
                    if (!command.spawned) {
                        Effect effect = new Effect();
                        effect.commandIndex = (short) (commandIndex + groupSize - 1);
                        spawnedSprites.addElement(effect);
                        effect.x = (short) (command.effectX * 16);
                        effect.y = (short) (command.effectY * 16);
                        effect.spriteId = command.effectSprite;
                        effect.animation = command.bubble;
                        effect.loops = command.loops;
                        effect.endAnim = command.bubbleEnd;
                        SpriteCache.instance.load(new StringBuffer().append("/s/").append(effect.spriteId).append(".otr").toString(), effect.spriteId);
                        effect.active = true;
                        command.spawned = true;
                    }
                    int i = 0;
                    while (true) {
                        if (i >= spawnedSprites.size()) {
                            break;
                        }
                        Effect effect = (Effect) spawnedSprites.elementAt(i);
                        if (commandIndex + groupSize - 1 == effect.commandIndex) {
                            // Done when the effect's loops reaches 0. The effect is then switched
                            // off, and stepScript releases its sprite.
                            if (effect.loops == 0) {
                                command.done = true;
                            }
                            if (command.done) {
                                effect.active = false;
                            }
                            break;
                        }
                        i++;
                    }
                    break;
                }
            case 17:
                // previousState becomes the script mode, so leaving the shop returns to the
                // script.
                shopKind = command.shopKind;
                pendingLevel = command.shopList;
                subTab = 0;
                previousState = screenMode;
                if (shopKind == 0) {
                    setState(screenMode, (byte) 22);
                } else {
                    setState(screenMode, (byte) 23);
                }
                command.done = true;
                break;
            case 18:
                // sign 0 removes amount items of id param one at a time; any other sign adds them.
                if (command.sign == 0) {
                    for (int i = 0; i < command.amount; i++) {
                        removeItemById(command.param);
                    }
                } else {
                    for (int i = 0; i < command.amount; i++) {
                        addItem(command.param);
                    }
                }
                command.done = true;
                break;
            case 19:
                if (command.sign == 0) {
                    // Gold does not go below 0: 30 minus 50 gives 0.
                    Hero.gold = Hero.gold - command.amount < 0 ? 0 : Hero.gold - command.amount;
                } else {
                    Hero.gold += command.amount;
                }
                command.done = true;
                break;
            case 20:
                for (int i = 0; i < partyCount; i++) {
                    characters[partyMembers[i]].restore();
                }
                command.done = true;
                break;
            case 21:
                // Starts the ending mode 53 with music track 9. timer is zeroed for its wait.
                playMusic(9, -1);
                timer = 0;
                spriteRenderer.setColors(0, 16777215);
                setState(screenMode, (byte) 53);
                command.done = true;
                break;
            case 22:
                if (command.targetKind != 0) {
                    for (int i = 0; i < camera.currentMap.actors.length; i++) {
                        if (camera.currentMap.actors[i].npcId == command.target) {
                            actor = camera.currentMap.actors[i];
                            break;
                        }
                    }
                } else {
                    actor = characters[command.target];
                }
                if (actor != null) {
                    // The balloon is stored minus 1, and balloonTimer -1 means idle. loops -1 ends
                    // at once and leaves the balloon up. Otherwise the command ends when the timer
                    // reaches 0 at frame 0, and the balloon is cleared.
                    actor.balloon = (byte) (command.balloon - 1);
                    if (actor.balloonTimer == -1) {
                        actor.balloonFrame = 0;
                        actor.balloonTimer = command.loops;
                        if (actor.balloonTimer == -1) {
                            command.done = true;
                            return;
                        }
                    }
                    if (actor.balloonTimer == 0 && actor.balloonFrame == 0) {
                        command.done = true;
                    }
                    if (command.done) {
                        actor.balloon = -1;
                        actor.balloonFrame = 0;
                        actor.balloonTimer = -1;
                    }
                    break;
                }
                command.done = true;
                break;
            case 23:
                {
                    // sign 0 subtracts amount; any other value adds it.
                    int sign;
                    if (command.sign == 0) {
                        sign = -1;
                    } else {
                        sign = 1;
                    }
                    Unit member = characters[command.target];
                    switch (command.param) {
                        case 0:
                            // condition is set, not added: sign 1 gives amount, and sign 0 gives a
                            // negative number that is clamped to 0.
                            member.condition = (byte) (sign * command.amount);
                            if (member.condition < 0) {
                                member.condition = 0;
                            }
                            break;
                        case 1:
                            // level, hp and mp are clamped to 0..99, 0..maxHp and 0..maxMp. attack
                            // through magicDefense are not clamped; exp and fame stop at 0.
                            member.level += sign * command.amount;
                            member.level = (byte) Math.max(0, Math.min(member.level, 99));
                            break;
                        case 2:
                            member.hp += sign * command.amount;
                            member.hp = Math.max(0, Math.min(member.hp, member.maxHp));
                            break;
                        case 3:
                            member.mp += sign * command.amount;
                            member.mp = (short) Math.max(0, Math.min(member.mp, member.maxMp));
                            break;
                        case 4:
                            member.attack += sign * command.amount;
                            break;
                        case 5:
                            member.defense += sign * command.amount;
                            break;
                        case 6:
                            member.agility += sign * command.amount;
                            break;
                        case 7:
                            member.magicAttack += sign * command.amount;
                            break;
                        case 8:
                            member.luck += sign * command.amount;
                            break;
                        case 9:
                            member.magicDefense += sign * command.amount;
                            break;
                        case 10:
                            member.exp += sign * command.amount;
                            if (member.exp < 0) {
                                member.exp = 0;
                            }
                            break;
                        case 11:
                            Hero.fame += sign * command.amount;
                            if (Hero.fame < 0) {
                                Hero.fame = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    ((Hero) member).recalcStats();
                    command.done = true;
                    break;
                }
            case 24:
                // Switches every kind-1 actor on the current map on or off, and sets persistent to
                // match.
                if (command.enable) {
                    for (int i = 0; i < camera.currentMap.actors.length; i++) {
                        if (camera.currentMap.actors[i].kind == 1) {
                            Actor.active[camera.currentMap.actors[i].npcId] = true;
                            Actor.persistent[camera.currentMap.actors[i].npcId] = true;
                        }
                    }
                } else {
                    for (int i = 0; i < camera.currentMap.actors.length; i++) {
                        if (camera.currentMap.actors[i].kind == 1) {
                            Actor.active[camera.currentMap.actors[i].npcId] = false;
                            Actor.persistent[camera.currentMap.actors[i].npcId] = false;
                        }
                    }
                }
                command.done = true;
                break;
            case 25:
                {
                    // Same as type 16, but kept in spawnedEffects, which renderScene draws after
                    // everything else.
                    if (!command.spawned) {
                        Effect effect = new Effect();
                        effect.commandIndex = (short) (commandIndex + groupSize - 1);
                        spawnedEffects.addElement(effect);
                        effect.x = (short) (command.effectX * 16);
                        effect.y = (short) (command.effectY * 16);
                        effect.spriteId = command.effectSprite;
                        effect.animation = command.bubble;
                        effect.loops = command.loops;
                        effect.endAnim = command.bubbleEnd;
                        SpriteCache.instance.load(new StringBuffer().append("/s/").append(effect.spriteId).append(".otr").toString(), effect.spriteId);
                        effect.active = true;
                        command.spawned = true;
                    }
                    int i = 0;
                    while (true) {
                        if (i >= spawnedEffects.size()) {
                            break;
                        }
                        Effect effect = (Effect) spawnedEffects.elementAt(i);
                        if (commandIndex + groupSize - 1 == effect.commandIndex) {
                            if (effect.loops == 0) {
                                command.done = true;
                            }
                            if (command.done) {
                                effect.active = false;
                            }
                            break;
                        }
                        i++;
                    }
                    break;
                }
            case 26:
                // Copies ids into the route row of actor target.
                for (int i = 0; i < command.ids.length; i++) {
                    Actor.routes[command.target][i] = command.ids[i];
                }
                command.done = true;
                break;
            case 27:
                {
                    // The first tick computes a camera position that centers the tile: the tile
                    // center minus half the 240x320 screen, clamped to 0 and to the map size minus
                    // the screen. Maps smaller than the screen use 0. Tile (20, 5) on a 480x640
                    // map has center (328, 88), giving target (208, 0).
                    if (command.firstRun) {
                        command.scrollX = Hero.cameraX;
                        command.scrollY = Hero.cameraY;
                        command.velocity = command.speed;
                        int centerX = command.tileX * 16 + 8;
                        int centerY = command.tileY * 16 + 8;
                        command.targetX = (short) (centerX - 120 < 0 ? 0 : centerX - 120);
                        command.targetY = (short) (centerY - 160 < 0 ? 0 : centerY - 160);
                        if (camera.currentMap.width >= 240) {
                            command.targetX = (short) (command.targetX + 240 > camera.currentMap.width ? camera.currentMap.width - 240 : command.targetX);
                        } else {
                            command.targetX = command.targetX + 240 > camera.currentMap.width ? 0 : command.targetX;
                        }
                        if (camera.currentMap.height >= 320) {
                            command.targetY = (short) (command.targetY + 320 > camera.currentMap.height ? camera.currentMap.height - 320 : command.targetY);
                        } else {
                            command.targetY = command.targetY + 320 > camera.currentMap.height ? 0 : command.targetY;
                        }
                        command.firstRun = false;
                    }
                    int dx = command.scrollX - command.targetX;
                    int dy = command.scrollY - command.targetY;
                    if (dx == 0 && dy == 0) {
                        Hero.cameraX = command.targetX;
                        Hero.cameraY = command.targetY;
                        command.done = true;
                        break;
                    }
                    int signX = dx < 0 ? 1 : -1;
                    int signY = dy < 0 ? 1 : -1;
                    // Steps follow the straight line to the target: velocity times each axis's
                    // share of the distance, at least 1 on an axis that still moves and never more
                    // than what remains. dx -30, dy -40, velocity 5 and sqrt(2500) = 50 give steps
                    // of 3 and 4.
                    int stepX = signX * command.velocity * Math.abs(dx) / sqrt(dx * dx + dy * dy);
                    int stepY = signY * command.velocity * Math.abs(dy) / sqrt(dx * dx + dy * dy);
                    if (dx != 0) {
                        stepX = signX * Math.max(1, Math.abs(stepX));
                    }
                    if (dy != 0) {
                        stepY = signY * Math.max(1, Math.abs(stepY));
                    }
                    int moveX = signX * Math.min(Math.abs(stepX), Math.abs(dx));
                    int moveY = signY * Math.min(Math.abs(stepY), Math.abs(dy));
                    if (dx != 0) {
                        command.scrollX += moveX;
                        command.scrollX = command.scrollX < 0 ? 0 : command.scrollX;
                        // The camera is clamped to the map's right and bottom edges, while scrollX
                        // and scrollY keep their own value, so the target is still reached.
                        Hero.cameraX = (short) (command.scrollX + 240 > camera.currentMap.width ? camera.currentMap.width - 240 : command.scrollX);
                    }
                    if (dy != 0) {
                        command.scrollY += moveY;
                        command.scrollY = command.scrollY < 0 ? 0 : command.scrollY;
                        Hero.cameraY = (short) (command.scrollY + 320 > camera.currentMap.height ? camera.currentMap.height - 320 : command.scrollY);
                    }
                    break;
                }
            case 28:
                // fadeMode 0 sets the bars directly: sign 0 shows them and other values hide them.
                // Other modes animate through mode 56, fading out from level 0 or in from 11.
                // fadeSteps must not be 0, since 320 is divided by it.
                if (command.fadeMode == 0) {
                    fading = command.sign == 0;
                    if (fading) {
                        fadeStep = (short) (320 / command.fadeSteps);
                    }
                } else {
                    fadeOut = command.sign == 0;
                    fadeLevel = (byte) (fadeOut ? 0 : 11);
                    fadeStep = (short) (320 / command.fadeSteps);
                    setState(screenMode, (byte) 56);
                }
                command.done = true;
                break;
            case 29:
                // Sets a global switch. Switch 0 gates equipping in handleEquipKeys.
                GameConfig.switches[command.switchId] = command.switchValue;
                command.done = true;
                break;
            default:
                break;
        }
    }

    /**
     * Moves the script on by one tick. It first checks whether the current command, or the whole
     * chained group, is done; if so it releases effect sprites and moves past it. Then it runs the
     * current command and each chained follower once. For A, B chained and C chained, then D: one
     * tick runs A, B and C with groupSize 3, and D starts only after all three are done.
     */
    private void stepScript() {
        if (commands != null) {
            if (groupPending) {
                boolean allDone = true;
                // If any member is unfinished, groupSize still returns to 1. The loop below then
                // rebuilds the group and runs only the unfinished members again.
                for (int i = 0; i < groupSize; i++) {
                    allDone &= commands[commandIndex + i].done;
                }
                if (allDone) {
                    for (int i = 0; i < spawnedSprites.size(); i++) {
                        Effect effect = (Effect) spawnedSprites.elementAt(i);
                        SpriteCache.instance.release(effect.spriteId);
                    }
                    for (int i = 0; i < spawnedEffects.size(); i++) {
                        Effect effect = (Effect) spawnedEffects.elementAt(i);
                        SpriteCache.instance.release(effect.spriteId);
                    }
                    spawnedSprites.removeAllElements();
                    spawnedEffects.removeAllElements();
                    commandIndex += groupSize;
                }
                groupSize = 1;
                groupPending = false;
            } else if (commands[commandIndex].done) {
                for (int i = 0; i < spawnedSprites.size(); i++) {
                    Effect effect = (Effect) spawnedSprites.elementAt(i);
                    SpriteCache.instance.release(effect.spriteId);
                }
                for (int i = 0; i < spawnedEffects.size(); i++) {
                    Effect effect = (Effect) spawnedEffects.elementAt(i);
                    SpriteCache.instance.release(effect.spriteId);
                }
                spawnedSprites.removeAllElements();
                spawnedEffects.removeAllElements();
                commandIndex++;
            }
            // Past the end, the script is marked done, and updateScript does the cleanup.
            if (commandIndex >= commands.length) {
                scriptDone = true;
                return;
            }
            // run the current command and every following command chained to it
            while (commandIndex < commands.length) {
                // Only the newest member runs in each pass; the earlier members ran in earlier
                // passes of this loop.
                if (!commands[commandIndex + groupSize - 1].done) {
                    runCommand(commands[commandIndex + groupSize - 1]);
                }
                if (commandIndex + groupSize == commands.length || !commands[commandIndex + groupSize].chained) {
                    return;
                }
                groupSize++;
                groupPending = true;
            }
            return;
        }
    }

    /**
     * Mode 3 tick. When the script ends it is cleared. Control then returns to processEvent in
     * mode 1, to the choice list in mode 2 when stage 1 waits for a choice, or to the field when
     * no event is running.
     */
    public void updateScript() {
        stepScript();
        // The ending command switches to mode 53. Returning here keeps that mode from being
        // overwritten while the script stays loaded.
        if (screenMode == 53) {
            return;
        }
        if (scriptDone) {
            resetScript();
            if (eventState != -1) {
                switch (eventState) {
                    case 1:
                        scrollIndex = 0;
                        scrollTop = 0;
                        setListBox(154, 98, 142, 32);
                        allocateTextSlots(eventDefs[pendingEvent].branches.length);
                        for (int i = 0; i < eventDefs[pendingEvent].branches.length; i++) {
                            short target = eventDefs[pendingEvent].branches[i][0];
                            if (target >= 0 && target != pendingEvent) {
                                setWrappedText(spriteFrames[11][target], 142, 32, i);
                            } else {
                                setWrappedText(spriteFrames[10][target == pendingEvent ? 0 : Math.abs(target) - 1], 142, 32, i);
                            }
                        }
                        setState(screenMode, (byte) 2);
                        break;
                    default:
                        setState(screenMode, (byte) 1);
                        break;
                }
            } else {
                setState(screenMode, (byte) 0);
            }
        }
    }

    /**
     * Reads one dialog from a file laid out as: a short count, count ids, count int end offsets,
     * then the dialog bodies. The matching id's position i picks its body, which starts at end
     * offset i - 1, or at 0 for the first. A body has a short page count, a page offset table that
     * is skipped, and pages of seven header shorts followed by lines. Each line holds glyph ints,
     * then a byte length halved into char codes.
     */
    private void loadDialog(short dialogId, String path) {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            int found = 0;
            int start = 0;
            short count = stream.readShort();
            for (short i = 0; i < count; i++) {
                if (dialogId == stream.readShort()) {
                    found = 1;
                    // From here dialogId holds the position, not the id.
                    dialogId = i;
                    stream.skip((count - 1 - i) * 2);
                    break;
                }
            }
            // An id not in the file leaves mapState as it was.
            if (found == 0) {
                return;
            }
            if (dialogId != 0) {
                stream.skip((dialogId - 1) * 4);
                start = stream.readInt();
            }
            stream.readInt();
            stream.skip((count - dialogId - 1) * 4);
            stream.skip(start);
            short pageCount = stream.readShort();
            mapState.mapPages = new int[pageCount][][][];
            mapState.headers = new short[pageCount][7];
            stream.readInt();
            stream.skip((pageCount - 1) * 4);
            for (int page = 0; page < pageCount; page++) {
                for (int i = 0; i < 7; i++) {
                    mapState.headers[page][i] = stream.readShort();
                }
                short lineCount = stream.readShort();
                mapState.mapPages[page] = new int[lineCount][2][];
                for (int line = 0; line < lineCount; line++) {
                    short glyphCount = stream.readShort();
                    mapState.mapPages[page][line][0] = new int[glyphCount];
                    for (int i = 0; i < glyphCount; i++) {
                        mapState.mapPages[page][line][0][i] = stream.readInt();
                    }
                    // The stored length is in bytes at two per char, so 10 gives 5 chars.
                    short charCount = (short) (stream.readShort() / 2);
                    mapState.mapPages[page][line][1] = new int[charCount];
                    for (int i = 0; i < charCount; i++) {
                        mapState.mapPages[page][line][1][i] = stream.readUnsignedShort() & 0xffff;
                    }
                }
            }
            stream.close();
            return;
        } catch (Exception ex) {}
    }

    /**
     * Clears the old speaker's balloon, then takes the page's speaker. Header column 5 is its id,
     * below 0 for none. Column 4 nonzero means a map actor found by npcId, and 0 a party
     * character. Column 6 minus 1 is its balloon. If no map actor matches, the old speaker
     * reference stays with its balloon off.
     */
    private void updateSpeaker() {
        if (mapState.speaker != null) {
            mapState.speaker.balloon = -1;
            mapState.speaker.balloonFrame = 0;
        }
        if (mapState.headers[mapState.mapIndex][5] >= 0) {
            if (mapState.headers[mapState.mapIndex][4] != 0) {
                for (int i = 0; i < camera.currentMap.actors.length; i++) {
                    if (camera.currentMap.actors[i].npcId == mapState.headers[mapState.mapIndex][5]) {
                        mapState.speaker = camera.currentMap.actors[i];
                        mapState.speaker.balloon = (byte) (mapState.headers[mapState.mapIndex][6] - 1);
                        mapState.speaker.balloonFrame = 0;
                        return;
                    }
                }
                return;
            }
            mapState.speaker = characters[mapState.headers[mapState.mapIndex][5]];
            mapState.speaker.balloon = (byte) (mapState.headers[mapState.mapIndex][6] - 1);
            mapState.speaker.balloonFrame = 0;
        }
    }

    /**
     * Releases the current portrait first, then loads the new one only for ids 302 to 308. Any
     * other id leaves portraitId at -1.
     */
    private void loadPortrait(short portraitId) {
        SpriteCache.instance.release(mapState.portraitId);
        mapState.portraitId = -1;
        if (portraitId > 301 && portraitId <= 308) {
            mapState.portraitId = portraitId;
            SpriteCache.instance.load(new StringBuffer().append("/s/").append(mapState.portraitId).append(".otr").toString(), mapState.portraitId);
        }
    }

    /**
     * Keeps the old map in previousMap so dispose can release its actor sprites, then enters the
     * new map and stops the leader.
     */
    public void loadMap(short mapId, short entryId) {
        if (camera.currentMap != null) {
            camera.previousMap = camera.currentMap;
        }
        camera.currentMap = null;
        camera.enter(mapId, entryId);
        characters[leaderIndex].setAction((byte) 0, true);
    }

    public void restartScript(short scriptId, byte file) {
        characters[leaderIndex].setAction((byte) 0, true);
        startScript(scriptId, file);
    }

    /**
     * Fills battleScreen's enemies and heroes and switches to mode 6, whose countdown starts the
     * battle. fixed false builds a random encounter from the given ids; true places them in order.
     */
    public void startBattle(boolean fixed, int count, short[] enemyIds) {
        int length = enemyIds.length;
        if (!fixed) {
            // The count comes from Game.random(1, 3), and shuffle gives the slot order, used
            // one-based (slot = order - 1).
            mainGame.battleScreen.enemies = new Enemy[Game.random(1, 3)];
            int[] order = Game.shuffle(mainGame.battleScreen.enemies.length);
            // Sorts enemyIds in descending order in place, which changes the caller's array.
            // Negative entries move to the end, so the first length entries are usable. [4, -1, 7]
            // becomes [7, 4, -1] with length 2, and each enemy picks 7 or 4.
            for (int i = 0; i < enemyIds.length - 1; i++) {
                for (int j = 0; j < enemyIds.length - 1 - i; j++) {
                    if (enemyIds[j] < enemyIds[j + 1]) {
                        short swap = enemyIds[j];
                        enemyIds[j] = enemyIds[j + 1];
                        enemyIds[j + 1] = swap;
                    }
                }
            }
            for (int i = 0; i < enemyIds.length; i++) {
                if (enemyIds[i] < 0) {
                    length--;
                }
            }
            for (int i = 0; i < mainGame.battleScreen.enemies.length; i++) {
                mainGame.battleScreen.enemies[i] = new Enemy();
                mainGame.battleScreen.enemies[i].slot = (byte) (order[i] - 1);
                mainGame.battleScreen.enemies[i]
                        .setBattlePosition(BattleScreen.enemyLayouts[mainGame.battleScreen.enemies.length - 1][mainGame.battleScreen.enemies[i].slot][0],
                        BattleScreen.enemyLayouts[mainGame.battleScreen.enemies.length - 1][mainGame.battleScreen.enemies[i].slot][1]);
                mainGame.battleScreen.enemies[i].homeX = mainGame.battleScreen.enemies[i].posX;
                mainGame.battleScreen.enemies[i].homeY = mainGame.battleScreen.enemies[i].posY;
                mainGame.battleScreen.enemies[i].npcId = enemyIds[Game.random(0, length - 1)];
            }
            // Sorts enemies by slot so array order matches positions.
            for (int i = 0; i < mainGame.battleScreen.enemies.length - 1; i++) {
                for (int j = 0; j < mainGame.battleScreen.enemies.length - 1 - i; j++) {
                    if (mainGame.battleScreen.enemies[j].slot > mainGame.battleScreen.enemies[j + 1].slot) {
                        Enemy swap = mainGame.battleScreen.enemies[j];
                        mainGame.battleScreen.enemies[j] = mainGame.battleScreen.enemies[j + 1];
                        mainGame.battleScreen.enemies[j + 1] = swap;
                    }
                }
            }
            BattleScreen.randomEncounter = true;
        } else {
            // Fixed battles need count to equal the number of ids that are not -1. Each such id
            // fills the next slot.
            mainGame.battleScreen.enemies = new Enemy[count];
            int slot = 0;
            for (int i = 0; i < enemyIds.length; i++) {
                if (enemyIds[i] != -1) {
                    mainGame.battleScreen.enemies[slot] = new Enemy();
                    mainGame.battleScreen.enemies[slot].slot = (byte) slot;
                    mainGame.battleScreen.enemies[slot].setBattlePosition(BattleScreen.enemyLayouts[mainGame.battleScreen.enemies.length - 1][slot][0], BattleScreen.enemyLayouts[mainGame.battleScreen.enemies.length - 1][slot][1]);
                    mainGame.battleScreen.enemies[slot].homeX = mainGame.battleScreen.enemies[slot].posX;
                    mainGame.battleScreen.enemies[slot].homeY = mainGame.battleScreen.enemies[slot].posY;
                    mainGame.battleScreen.enemies[slot].npcId = enemyIds[i];
                    slot++;
                }
            }
            BattleScreen.randomEncounter = false;
        }
        // The heroes array holds fighterCount entries taken from fighting party members. With
        // exactly three, party position i goes to (i + 2) % 3: slot 0 gets position 2, slot 1
        // position 0, slot 2 position 1.
        mainGame.battleScreen.heroes = new Hero[fighterCount];
        int slot = 0;
        for (int i = 0; i < partyCount; i++) {
            if (characters[partyMembers[i]].fighting) {
                if (mainGame.battleScreen.heroes.length == 3) {
                    mainGame.battleScreen.heroes[slot] = characters[partyMembers[(i + 2) % 3]];
                } else {
                    mainGame.battleScreen.heroes[slot] = characters[partyMembers[i]];
                }
                mainGame.battleScreen.heroes[slot].slot = (byte) slot;
                mainGame.battleScreen.heroes[slot].setBattlePosition(BattleScreen.heroLayouts[fighterCount - 1][slot][0], BattleScreen.heroLayouts[fighterCount - 1][slot][1]);
                mainGame.battleScreen.heroes[slot].homeX = mainGame.battleScreen.heroes[slot].posX;
                mainGame.battleScreen.heroes[slot].homeY = mainGame.battleScreen.heroes[slot].posY;
                slot++;
            }
        }
        // The current map becomes previousMap so dispose can release its actors before battle.
        camera.previousMap = camera.currentMap;
        setState(screenMode, (byte) 6);
    }

    /**
     * Updates only map actors that are active and have maxHp and exp above 0. Kind-1 actors must
     * also be triggered.
     */
    private void updateActors() {
        for (int i = 0; i < camera.currentMap.actors.length; i++) {
            if ((camera.currentMap.actors[i].kind == 0 && Actor.active[camera.currentMap.actors[i].npcId]
                    || camera.currentMap.actors[i].kind == 1 && Actor.active[camera.currentMap.actors[i].npcId] && camera.currentMap.actors[i].triggered)
                    && camera.currentMap.actors[i].maxHp > 0 && camera.currentMap.actors[i].exp > 0) {
                camera.currentMap.actors[i].update();
            }
        }
    }

    /**
     * Draws the map in layers: background, ground objects (layer 0), then actors, party, type-16
     * effects and upper objects sorted by depth, then type-25 effects, flashes and fade bars.
     * Shaking offsets only the world part.
     */
    private void renderScene() {
        Vector nearby = new Vector<>();
        for (int i = 0; i < camera.currentMap.actors.length; i++) {
            // Actors within one tile (16 px) of the 240x320 view count as visible, so partly
            // visible ones still draw.
            if (camera.currentMap.actors[i].pixelX >= Hero.cameraX - 16 && camera.currentMap.actors[i].pixelX < Hero.cameraX + 240 + 16
                    && camera.currentMap.actors[i].pixelY >= Hero.cameraY - 16 && camera.currentMap.actors[i].pixelY < Hero.cameraY + 320 + 16) {
                nearby.addElement(camera.currentMap.actors[i]);
            }
        }
        Actor[] visibleActors = new Actor[nearby.size()];
        nearby.copyInto(visibleActors);
        nearby.removeAllElements();
        Vector upperObjects = new Vector<>();
        Vector groundObjects = new Vector<>();
        for (int i = 0; i < camera.currentMap.objects.length; i++) {
            for (int j = 0; j < camera.currentMap.objects[i].length; j++) {
                if (isVisible(camera.currentMap.objects[i][j])) {
                    if (i == 0) {
                        groundObjects.addElement(camera.currentMap.objects[i][j]);
                    } else {
                        upperObjects.addElement(camera.currentMap.objects[i][j]);
                    }
                }
            }
        }
        MapObject[] visibleObjects = new MapObject[upperObjects.size()];
        upperObjects.copyInto(visibleObjects);
        upperObjects.removeAllElements();
        // each entry packs index + kind * 1000 + x * 10000 + y * 1000000 so that sorting orders by depth
        drawOrder = new int[visibleActors.length + visibleObjects.length + characters.length + spawnedSprites.size()];
        int pos = 0;
        int i = 0;
        while (i < visibleActors.length) {
            // Actor 2 at (100, 50) gives 2 + 1000000 + 50000000 = 51000002. Indexes must stay
            // below 1000, and x and y add multiples of 10000, so drawOrder / 1000 % 10 still
            // yields the kind and drawOrder % 1000 the index.
            drawOrder[pos] = i + visibleActors[i].pixelX * 10000 + visibleActors[i].pixelY * 1000000;
            i++;
            pos++;
        }
        int j = 0;
        while (j < characters.length) {
            drawOrder[pos] = j + 1000 + characters[j].pixelX * 10000 + characters[j].pixelY * 1000000;
            j++;
            pos++;
        }
        int k = 0;
        while (k < spawnedSprites.size()) {
            drawOrder[pos] = k + 2000 + ((Effect) spawnedSprites.elementAt(k)).x * 10000 + ((Effect) spawnedSprites.elementAt(k)).y * 1000000;
            k++;
            pos++;
        }
        int m = 0;
        while (m < visibleObjects.length) {
            // Objects use their tile position times 16 as depth.
            drawOrder[pos] = m + 3000 + visibleObjects[m].tileX * 16 * 10000 + visibleObjects[m].tileY * 16 * 1000000;
            m++;
            pos++;
        }
        sortDrawOrder(drawOrder);
        // Shaking moves the frame 2 pixels in one of four diagonals chosen by frameCount % 4. The
        // same offset is undone after the sorted pass.
        if (screenEffect >= 5) {
            if (mainGame.frameCount % 4 == 0) {
                graphics.translate(-2, -2);
            } else if (mainGame.frameCount % 4 == 1) {
                graphics.translate(2, 2);
            } else if (mainGame.frameCount % 4 == 2) {
                graphics.translate(2, -2);
            } else {
                graphics.translate(-2, 2);
            }
        }
        if (camera.background != null) {
            // Negative camera values are clamped before the background draws.
            Hero.cameraX = (short) Math.max(0, Hero.cameraX);
            Hero.cameraY = (short) Math.max(0, Hero.cameraY);
            camera.drawBackground(Hero.cameraX, Hero.cameraY);
        }
        for (int n = 0; n < groundObjects.size(); n++) {
            ((MapObject) groundObjects.elementAt(n)).draw();
        }
        groundObjects.removeAllElements();
        for (int n = 0; n < drawOrder.length; n++) {
            if (drawOrder[n] / 1000 % 10 == 3) {
                visibleObjects[drawOrder[n] % 1000].draw();
            } else if (drawOrder[n] / 1000 % 10 == 2) {
                ((Effect) spawnedSprites.elementAt(drawOrder[n] % 1000)).draw(false);
            } else if (drawOrder[n] / 1000 % 10 == 1) {
                characters[drawOrder[n] % 1000].draw();
            } else if (drawOrder[n] / 1000 % 10 == 0) {
                visibleActors[drawOrder[n] % 1000].draw();
            }
        }
        if (screenEffect >= 5) {
            if (mainGame.frameCount % 4 == 0) {
                graphics.translate(2, 2);
            } else if (mainGame.frameCount % 4 == 1) {
                graphics.translate(-2, -2);
            } else if (mainGame.frameCount % 4 == 2) {
                graphics.translate(-2, 2);
            } else {
                graphics.translate(2, -2);
            }
        }
        for (int n = 0; n < spawnedEffects.size(); n++) {
            ((Effect) spawnedEffects.elementAt(n)).draw(true);
        }
        // screenEffect % 5 picks the flash. Values 1 to 3 flash color [n - 1] on frames where
        // frameCount % 5 is 0 or 2; value 4 shows colors 1 and 2 on frames 0 and 1.
        switch (screenEffect % 5) {
            case 1:
            case 2:
            case 3:
                if (mainGame.frameCount % 5 != 0 && mainGame.frameCount % 5 != 2) {
                    break;
                }
                fillRectangle(GameConfig.flashColors[screenEffect % 5 - 1], 0, 0, 240, 320, 0);
                break;
            case 4:
                if (mainGame.frameCount % 5 < 2) {
                    fillRectangle(GameConfig.flashColors[1 + mainGame.frameCount % 5], 0, 0, 240, 320, 0);
                }
                break;
            default:
                break;
        }
        if (fading) {
            fillRectangle(0, 0, 0, 240, fadeStep, 0);
            fillRectangle(0, 0, 320 - fadeStep, 240, fadeStep, 0);
        }
        // A type-15 command's duration is counted in redraws of the scene.
        if (effectTimer > 0) {
            effectTimer--;
        }
        drawOrder = null;
    }

    /**
     * Tests each part of the object's current frame, where a frame row holds triples of part, x
     * offset and y offset. Each part is centered on the tile center plus its offset, and the
     * method returns true for the first part that overlaps the view. The part, clip and draw
     * fields are left on the object, set to the visible part or to the last one tested.
     */
    private boolean isVisible(MapObject object) {
        for (int i = 0; i < MapObject.animations[object.anim][object.frame].length / 3; i++) {
            object.part = MapObject.animations[object.anim][object.frame][i * 3];
            object.offsetX = MapObject.animations[object.anim][object.frame][i * 3 + 1] * 1;
            object.offsetY = MapObject.animations[object.anim][object.frame][i * 3 + 2] * 1;
            object.image = MapObject.parts[object.part][0];
            object.clipX = MapObject.parts[object.part][1] * 1;
            object.clipY = MapObject.parts[object.part][2] * 1;
            object.width = MapObject.parts[object.part][3] * 1;
            object.height = MapObject.parts[object.part][4] * 1;
            object.drawX = object.tileX * 16 - object.width / 2 + object.offsetX + 8;
            object.drawY = object.tileY * 16 - object.height / 2 + object.offsetY + 8;
            if (object.drawX > Hero.cameraX - object.width && object.drawX < Hero.cameraX + 240 && object.drawY > Hero.cameraY - object.height && object.drawY < Hero.cameraY + 320) {
                return true;
            }
        }
        return false;
    }

    /**
     * Insertion sort in ascending order; equal keys keep their order.
     */
    public void sortDrawOrder(int[] values) {
        for (int i = 1; i < values.length; i++) {
            int value = values[i];
            for (int j = i - 1; j >= 0; j--) {
                if (value >= values[j]) {
                    values[j + 1] = value;
                    break;
                }
                values[j + 1] = values[j];
                if (j == 0) {
                    values[0] = value;
                }
            }
        }
    }

    private void handleFieldKeyReleased(int key) {
        switch (key) {
            case -4:
            case -3:
            case -2:
            case -1:
                characters[leaderIndex].setAction((byte) 0, true);
                break;
            default:
                break;
        }
    }

    /**
     * Field keys. Direction keys set the leader's facing (-4 to 1, -3 to 3, -2 to 2, -1 to 0) and
     * start walking. -7 opens the menu on tab 0 with previousState -128. NUM1 and NUM3 open tabs 5
     * and 4 directly, with the panel focused.
     */
    private void handleFieldKeys(int key) {
        switch (key) {
            case -7:
                previousState = -128;
                subMenuIndex = 0;
                tabCell = 0;
                openMenuTab();
                break;
            case -6:
                // -6 talks to the focus actor when interactState is 1. Otherwise, when
                // mainGame.lastKey is also -6, it opens the system menu.
                if (characters[leaderIndex].interactState == 1 && focusActor != null) {
                    focusActor.balloon = -1;
                    focusActor.balloonFrame = 0;
                    if (sprites[focusActor.npcId].eventIndex() >= 0) {
                        checkEvents(sprites[focusActor.npcId].eventIndex());
                        break;
                    }
                    restartScript(sprites[focusActor.npcId].scriptId(), sprites[focusActor.npcId].scriptFile());
                    break;
                }
                if (mainGame.lastKey == -6) {
                    systemOption = 0;
                    setState(screenMode, (byte) 50);
                }
                break;
            case -4:
                characters[leaderIndex].setDirection((byte) 1);
                characters[leaderIndex].setAction((byte) 1, true);
                break;
            case -3:
                characters[leaderIndex].setDirection((byte) 3);
                characters[leaderIndex].setAction((byte) 1, true);
                break;
            case -2:
                characters[leaderIndex].setDirection((byte) 2);
                characters[leaderIndex].setAction((byte) 1, true);
                break;
            case -1:
                characters[leaderIndex].setDirection((byte) 0);
                characters[leaderIndex].setAction((byte) 1, true);
                break;
            case Canvas.KEY_NUM1:
                previousState = screenMode;
                tabCell = 0;
                subMenuIndex = 5;
                openMenuTab();
                leftPressed = true;
                break;
            case Canvas.KEY_NUM3:
                previousState = screenMode;
                tabCell = 0;
                subMenuIndex = 4;
                openMenuTab();
                leftPressed = true;
                break;
            default:
                break;
        }
    }

    /**
     * Any key except -2 ends the notice and resumes the script.
     */
    private void handleNoticeKeys(int key) {
        if (key != -2) {
            mapState.clear();
            setState(screenMode, (byte) 3);
        }
    }

    /**
     * Each key except -2 scrolls textLineCounts[0] rows. A finished line moves to the next line,
     * then to the next page with a new speaker and portrait, and after the last page the script
     * resumes.
     */
    private void advanceMapText(int key) {
        if (key != -2) {
            textScrollOffsets[0] += textLineCounts[0];
            if (textScrollOffsets[0] >= textLines[0].length) {
                if (mapState.lineIndex >= mapState.mapPages[mapState.mapIndex].length - 1) {
                    if (mapState.mapIndex >= mapState.mapPages.length - 1) {
                        if (mapState.speaker != null) {
                            mapState.speaker.balloon = -1;
                            mapState.speaker.balloonFrame = 0;
                        }
                        mapState.clear();
                        textLines = null;
                        setState(screenMode, (byte) 3);
                        return;
                    }
                    mapState.mapIndex++;
                    mapState.lineIndex = 0;
                    updateSpeaker();
                    loadPortrait((short) (301 + mapState.headers[mapState.mapIndex][1]));
                } else {
                    mapState.lineIndex++;
                }
                setWrappedText(mapState.mapPages[mapState.mapIndex][mapState.lineIndex], 226 - (mapState.portraitId != -1 ? 86 : 0), 32, 0);
            }
        }
    }

    /**
     * Shop menu (mode 22). -7 returns to previousState; coming from the quest screen, that
     * screen's panel is refocused at row 0. Confirm opens the buy list (subTab 0) or the sell list
     * (1), and -2 and -1 both toggle between the two.
     */
    private void handleShopKeys(int key) {
        switch (key) {
            case -7:
                if (previousState == 73) {
                    leftPressed = true;
                    scrollIndex = 0;
                }
                setState(screenMode, previousState);
                break;
            case -6:
            case -5:
                // shopReturnState remembers this menu, so -7 in the lists returns here.
                shopReturnState = screenMode;
                leftPressed = true;
                listFocused = false;
                switch (subTab) {
                    case 0:
                        itemList.removeAllElements();
                        // The buy list comes from GameConfig.shopItems[pendingLevel], and the
                        // level picks the list call: 0 listThrowables, 1, 4 and 6 listPotions, 2
                        // listMaterials, 3 listWeapons, 5 listArmors. Any other level leaves the
                        // list empty.
                        switch (pendingLevel) {
                            case 0:
                                itemCategory = 5;
                                for (int i = 0; i < GameConfig.shopItems[pendingLevel].length; i++) {
                                    listThrowables(GameConfig.shopItems[pendingLevel][i]);
                                }
                                break;
                            case 1:
                                itemCategory = 4;
                                for (int i = 0; i < GameConfig.shopItems[pendingLevel].length; i++) {
                                    listPotions(GameConfig.shopItems[pendingLevel][i]);
                                }
                                break;
                            case 2:
                                itemCategory = 6;
                                for (int i = 0; i < GameConfig.shopItems[pendingLevel].length; i++) {
                                    listMaterials(GameConfig.shopItems[pendingLevel][i]);
                                }
                                break;
                            case 3:
                                itemCategory = 0;
                                for (int i = 0; i < GameConfig.shopItems[pendingLevel].length; i++) {
                                    listWeapons(GameConfig.shopItems[pendingLevel][i]);
                                }
                                break;
                            case 4:
                                itemCategory = 4;
                                for (int i = 0; i < GameConfig.shopItems[pendingLevel].length; i++) {
                                    listPotions(GameConfig.shopItems[pendingLevel][i]);
                                }
                                break;
                            case 5:
                                itemCategory = 1;
                                for (int i = 0; i < GameConfig.shopItems[pendingLevel].length; i++) {
                                    listArmors(GameConfig.shopItems[pendingLevel][i]);
                                }
                                break;
                            case 6:
                                itemCategory = 4;
                                for (int i = 0; i < GameConfig.shopItems[pendingLevel].length; i++) {
                                    listPotions(GameConfig.shopItems[pendingLevel][i]);
                                }
                                break;
                            default:
                                break;
                        }
                        scrollIndex = 0;
                        scrollTop = 0;
                        if (!itemList.isEmpty()) {
                            hoveredItem = (Item) itemList.elementAt(0);
                        } else {
                            hoveredItem = null;
                        }
                        allocateTextSlots(1);
                        setListBox(135, 138, 127, 16);
                        setState(screenMode, (byte) 24);
                        return;
                    case 1:
                        itemCategory = 0;
                        scrollIndex = 0;
                        scrollTop = 0;
                        // The sell list starts on weapons with the filter characters.length + 1.
                        listWeapons(characters.length + 1);
                        if (!itemList.isEmpty()) {
                            hoveredItem = (Item) itemList.elementAt(0);
                        } else {
                            hoveredItem = null;
                        }
                        allocateTextSlots(1);
                        setListBox(135, 138, 127, 16);
                        setState(screenMode, (byte) 25);
                        return;
                    default:
                        return;
                }
            case -2:
            case -1:
                subTab = (byte) (++subTab % 2);
                break;
            default:
                break;
        }
    }

    /**
     * Smith menu (mode 23). It has the same buy and sell tabs plus forge (2, mode 36) and detach
     * (3, mode 44). -2 moves forward and -1 back over the four tabs.
     */
    private void handleSmithKeys(int key) {
        switch (key) {
            case -7:
                if (previousState == 73) {
                    leftPressed = true;
                    scrollIndex = 0;
                }
                setState(screenMode, previousState);
                break;
            case -6:
            case -5:
                shopReturnState = screenMode;
                leftPressed = true;
                listFocused = false;
                switch (subTab) {
                    case 0:
                        itemList.removeAllElements();
                        switch (pendingLevel) {
                            case 0:
                                itemCategory = 5;
                                for (int i = 0; i < GameConfig.shopItems[pendingLevel].length; i++) {
                                    listThrowables(GameConfig.shopItems[pendingLevel][i]);
                                }
                                break;
                            case 1:
                                itemCategory = 4;
                                for (int i = 0; i < GameConfig.shopItems[pendingLevel].length; i++) {
                                    listPotions(GameConfig.shopItems[pendingLevel][i]);
                                }
                                break;
                            case 2:
                                itemCategory = 6;
                                for (int i = 0; i < GameConfig.shopItems[pendingLevel].length; i++) {
                                    listMaterials(GameConfig.shopItems[pendingLevel][i]);
                                }
                                break;
                            case 3:
                                itemCategory = 0;
                                for (int i = 0; i < GameConfig.shopItems[pendingLevel].length; i++) {
                                    listWeapons(GameConfig.shopItems[pendingLevel][i]);
                                }
                                break;
                            case 4:
                                itemCategory = 4;
                                for (int i = 0; i < GameConfig.shopItems[pendingLevel].length; i++) {
                                    listPotions(GameConfig.shopItems[pendingLevel][i]);
                                }
                                break;
                            case 5:
                                itemCategory = 1;
                                for (int i = 0; i < GameConfig.shopItems[pendingLevel].length; i++) {
                                    listArmors(GameConfig.shopItems[pendingLevel][i]);
                                }
                                break;
                            case 6:
                                itemCategory = 4;
                                for (int i = 0; i < GameConfig.shopItems[pendingLevel].length; i++) {
                                    listPotions(GameConfig.shopItems[pendingLevel][i]);
                                }
                                break;
                            default:
                                break;
                        }
                        scrollIndex = 0;
                        scrollTop = 0;
                        if (!itemList.isEmpty()) {
                            hoveredItem = (Item) itemList.elementAt(0);
                        } else {
                            hoveredItem = null;
                        }
                        allocateTextSlots(1);
                        setListBox(135, 138, 127, 16);
                        setState(screenMode, (byte) 24);
                        break;
                    case 1:
                        itemCategory = 0;
                        scrollIndex = 0;
                        scrollTop = 0;
                        listWeapons(characters.length + 1);
                        if (!itemList.isEmpty()) {
                            hoveredItem = (Item) itemList.elementAt(0);
                        } else {
                            hoveredItem = null;
                        }
                        allocateTextSlots(1);
                        setListBox(135, 138, 127, 16);
                        setState(screenMode, (byte) 25);
                        break;
                    case 2:
                        itemCategory = 0;
                        scrollIndex = 0;
                        scrollTop = 0;
                        itemSlot = 0;
                        allocateTextSlots(1);
                        setListBox(135, 138, 127, 16);
                        // Forge uses the filter characters.length + 2 and detach characters.length
                        // + 3. The first item becomes both the hovered and the base item.
                        listWeapons(characters.length + 2);
                        if (!itemList.isEmpty()) {
                            baseItem = hoveredItem = (Item) itemList.elementAt(0);
                        } else {
                            hoveredItem = null;
                            baseItem = null;
                        }
                        setState(screenMode, (byte) 36);
                        break;
                    case 3:
                        itemCategory = 0;
                        scrollIndex = 0;
                        scrollTop = 0;
                        itemSlot = 0;
                        allocateTextSlots(1);
                        setListBox(135, 138, 127, 16);
                        listWeapons(characters.length + 3);
                        if (!itemList.isEmpty()) {
                            baseItem = hoveredItem = (Item) itemList.elementAt(0);
                        } else {
                            hoveredItem = null;
                            baseItem = null;
                        }
                        setState(screenMode, (byte) 44);
                        break;
                    default:
                        break;
                }
                break;
            case -2:
                subTab = (byte) (++subTab % 4);
                break;
            case -1:
                // (subTab + 3) % 4 steps back with wrap: 0 becomes 3.
                subTab = (byte) ((subTab + 3) % 4);
                break;
            default:
                break;
        }
    }

    /**
     * Each key except -2 shows the next CG page. After the last page, the command's resume flag
     * picks mode 57 (a six-tick wait) or mode 3.
     */
    private void handleCgKeys(int key) {
        if (key != -2) {
            if (mapState.mapIndex >= mapState.mapPages.length - 1) {
                mapState.clear();
                if (commands[commandIndex].resume) {
                    setState(screenMode, (byte) 57);
                } else {
                    setState(screenMode, (byte) 3);
                }
            } else {
                mapState.mapIndex++;
            }
        }
    }

    /**
     * The seven tabs wrap both ways. tabCell follows the move but stops at 0 and 3.
     */
    private void switchMenuTab(int key) {
        switch (key) {
            case -4:
            case -2:
                if (tabCell < 3) {
                    tabCell++;
                }
                subMenuIndex = (byte) (++subMenuIndex % 7);
                break;
            case -3:
            case -1:
                if (tabCell > 0) {
                    tabCell--;
                }
                // (subMenuIndex + 6) % 7 steps back with wrap: tab 0 becomes 6.
                subMenuIndex = (byte) ((subMenuIndex + 6) % 7);
                break;
            default:
                break;
        }
        openMenuTab();
    }

    /**
     * Opens tab subMenuIndex: 0 status (mode 11), 1 equipment (12), 2 skills (31), 3 bag (15), 4
     * event list (49), 5 save (7), 6 quests (73). Each first resets the cursor state that screen
     * needs.
     */
    private void openMenuTab() {
        switch (subMenuIndex) {
            case 0:
                leftPressed = false;
                prevSelectedIndex = 0;
                selectedIndex = 0;
                setState(screenMode, (byte) 11);
                break;
            case 1:
                leftPressed = false;
                prevSelectedIndex = 0;
                tabSelection = 0;
                selectedUnit = characters[partyMembers[0]];
                // Leaving mode 11 releases the sprite of the member at selectedIndex, so the
                // index is reset only after the switch.
                setState(screenMode, (byte) 12);
                selectedIndex = 0;
                break;
            case 2:
                leftPressed = false;
                selectedIndex = 0;
                scrollIndex = 0;
                scrollTop = 0;
                allocateTextSlots(1);
                setListBox(135, 75, 127, 16);
                setState(screenMode, (byte) 31);
                break;
            case 3:
                listFocused = false;
                leftPressed = false;
                itemCategory = 0;
                scrollIndex = 0;
                scrollTop = 0;
                itemSlot = 0;
                allocateTextSlots(1);
                setListBox(135, 138, 127, 16);
                // The bag opens on weapons with the filter characters.length.
                listWeapons(characters.length);
                if (!itemList.isEmpty()) {
                    hoveredItem = (Item) itemList.elementAt(0);
                } else {
                    hoveredItem = null;
                }
                setState(screenMode, (byte) 15);
                break;
            case 4:
                leftPressed = false;
                listSide = 0;
                scrollIndex = 0;
                scrollTop = 0;
                allocateTextSlots(1);
                setListBox(168, 50, 160, 16);
                // The event lists are rebuilt from activeEvents on each visit, and the first
                // standalone event's text is prepared.
                buildEventLists();
                if (standaloneEvents.length > 0) {
                    setWrappedText(spriteFrames[18][standaloneEvents[scrollIndex]], 152, 90, 0);
                }
                setState(screenMode, (byte) 49);
                break;
            case 5:
                leftPressed = false;
                refreshSaveSlots();
                saveSlot = 0;
                setState(screenMode, (byte) 7);
                break;
            case 6:
                leftPressed = false;
                scrollIndex = 0;
                buildQuestList();
                setState(screenMode, (byte) 73);
                break;
            default:
                break;
        }
    }

    /**
     * Save screen (mode 7). leftPressed false means the tab bar has focus, and true the slot
     * panel. Confirm on the panel goes to mode 9, which saves after 22 ticks. -4 and -3 on the
     * panel switch to the load screen. Slots 0 to 2 wrap.
     */
    private void handleSaveKeys(int key) {
        switch (key) {
            case -7:
                // When opened by NUM1 from the field, previousState is 0, so -7 leaves straight to
                // the field instead of going back to the tabs.
                if (leftPressed && previousState != 0) {
                    leftPressed = false;
                    break;
                }
                setState(screenMode, (byte) 0);
                break;
            case -6:
            case -5:
                if (!leftPressed) {
                    leftPressed = true;
                    break;
                }
                messageId = 6;
                setState(screenMode, (byte) 9);
                break;
            case -4:
            case -3:
                if (leftPressed) {
                    refreshSaveSlots();
                    saveSlot = 0;
                    setState(screenMode, (byte) 8);
                    break;
                }
                switchMenuTab(key);
                break;
            case -2:
                if (!leftPressed) {
                    leftPressed = true;
                    break;
                }
                saveSlot++;
                if (saveSlot > 2) {
                    saveSlot = 0;
                }
                break;
            case -1:
                if (leftPressed) {
                    saveSlot--;
                    if (saveSlot < 0) {
                        saveSlot = 2;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Load screen (mode 8). Only a slot whose savedLevels entry is above -1 can be loaded.
     */
    private void handleLoadKeys(int key) {
        switch (key) {
            case -7:
                if (leftPressed && previousState != 0) {
                    leftPressed = false;
                    break;
                }
                setState(screenMode, (byte) 0);
                break;
            case -6:
            case -5:
                if (!leftPressed) {
                    leftPressed = true;
                    break;
                }
                // Mode 63 loads the slot after six ticks.
                if (savedLevels[saveSlot] > -1) {
                    leftPressed = false;
                    setState(screenMode, (byte) 63);
                }
                break;
            case -4:
            case -3:
                if (leftPressed) {
                    refreshSaveSlots();
                    saveSlot = 0;
                    setState(screenMode, (byte) 7);
                    break;
                }
                switchMenuTab(key);
                break;
            case -2:
                if (!leftPressed) {
                    leftPressed = true;
                    break;
                }
                saveSlot++;
                if (saveSlot > 2) {
                    saveSlot = 0;
                }
                break;
            case -1:
                if (leftPressed) {
                    saveSlot--;
                    if (saveSlot < 0) {
                        saveSlot = 2;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Quest screen (mode 73). Row 0 opens shop list 6 with previousState 73, so leaving that shop
     * returns here with the panel focused. Other rows do nothing.
     */
    private void handleQuestKeys(int key) {
        switch (key) {
            case -7:
                if (leftPressed) {
                    leftPressed = false;
                    break;
                }
                setState(screenMode, (byte) 0);
                break;
            case -6:
            case -5:
                if (!leftPressed) {
                    leftPressed = true;
                    break;
                }
                switch (scrollIndex) {
                    case 0:
                        shopKind = 0;
                        pendingLevel = 6;
                        subTab = 0;
                        previousState = screenMode;
                        setState(screenMode, (byte) 22);
                        return;
                    default:
                        return;
                }
            case -4:
            case -3:
                if (!leftPressed) {
                    switchMenuTab(key);
                }
                break;
            case -2:
                if (!leftPressed) {
                    leftPressed = true;
                    break;
                }
                // menuItems must not be empty, since its length is the modulus.
                scrollIndex = (short) (++scrollIndex % menuItems.length);
                break;
            case -1:
                if (leftPressed) {
                    scrollIndex = (short) ((scrollIndex + menuItems.length - 1) % menuItems.length);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The bag (mode 15) has three focus levels: the tab bar (leftPressed and listFocused both
     * false), the category row (leftPressed), and the item list (listFocused). -7 goes up a level
     * and leaves from the tab bar, and confirm goes down. In the list, confirm on item types 8, 10
     * or 11 opens member selection (mode 18).
     */
    private void handleBagKeys(int key) {
        switch (key) {
            case -7:
                if (leftPressed && !listFocused) {
                    leftPressed = false;
                    break;
                }
                if (!leftPressed && listFocused) {
                    leftPressed = true;
                    listFocused = false;
                    break;
                }
                if (!leftPressed && !listFocused) {
                    hoveredItem = null;
                    setState(screenMode, (byte) 0);
                }
                break;
            case -6:
            case -5:
                if (!leftPressed && !listFocused) {
                    leftPressed = true;
                    break;
                }
                if (leftPressed && !listFocused) {
                    leftPressed = false;
                    listFocused = true;
                    break;
                }
                if (!leftPressed && listFocused && hoveredItem != null) {
                    switch (hoveredItem.type) {
                        case 8:
                        case 10:
                        case 11:
                            targetItem = hoveredItem;
                            prevSelectedIndex = 0;
                            selectedIndex = 0;
                            setState(screenMode, (byte) 18);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case -4:
                if (leftPressed && !listFocused) {
                    leftPressed = false;
                    listFocused = true;
                    break;
                }
                if (!leftPressed && !listFocused) {
                    switchMenuTab(key);
                }
                break;
            case -3:
                if (!leftPressed && listFocused) {
                    leftPressed = true;
                    listFocused = false;
                    break;
                }
                if (!leftPressed && !listFocused) {
                    switchMenuTab(key);
                }
                break;
            case -2:
                if (!leftPressed && !listFocused) {
                    leftPressed = true;
                    break;
                }
                if (leftPressed && !listFocused) {
                    // The eight categories wrap, and each change rebuilds the list and puts the
                    // cursor at the top.
                    itemCategory++;
                    itemCategory %= 8;
                    switch (itemCategory) {
                        case 0:
                            listWeapons(characters.length);
                            break;
                        case 1:
                            listArmors(characters.length);
                            break;
                        case 2:
                            listHeadgear(characters.length);
                            break;
                        case 3:
                            listAccessories(characters.length);
                            break;
                        case 4:
                            listPotions();
                            break;
                        case 5:
                            listThrowables();
                            break;
                        case 6:
                            listMaterials(0);
                            break;
                        case 7:
                            listKeyItems();
                            break;
                        default:
                            break;
                    }
                    scrollIndex = 0;
                    scrollTop = 0;
                    if (!itemList.isEmpty()) {
                        hoveredItem = (Item) itemList.elementAt(0);
                        break;
                    }
                    hoveredItem = null;
                    break;
                }
                if (!leftPressed && listFocused && hoveredItem != null) {
                    // moveCursor takes the key, the list size and the visible row count, and
                    // returns the new index.
                    scrollIndex = moveCursor(-2, itemList.size(), visibleRows, scrollIndex);
                    hoveredItem = (Item) itemList.elementAt(scrollIndex);
                }
                break;
            case -1:
                if (leftPressed && !listFocused) {
                    itemCategory += 7;
                    itemCategory %= 8;
                    switch (itemCategory) {
                        case 0:
                            listWeapons(characters.length);
                            break;
                        case 1:
                            listArmors(characters.length);
                            break;
                        case 2:
                            listHeadgear(characters.length);
                            break;
                        case 3:
                            listAccessories(characters.length);
                            break;
                        case 4:
                            listPotions();
                            break;
                        case 5:
                            listThrowables();
                            break;
                        case 6:
                            listMaterials(0);
                            break;
                        case 7:
                            listKeyItems();
                            break;
                        default:
                            break;
                    }
                    scrollIndex = 0;
                    scrollTop = 0;
                    if (!itemList.isEmpty()) {
                        hoveredItem = (Item) itemList.elementAt(0);
                        break;
                    }
                    hoveredItem = null;
                    break;
                }
                if (!leftPressed && listFocused && hoveredItem != null) {
                    scrollIndex = moveCursor(-1, itemList.size(), visibleRows, scrollIndex);
                    hoveredItem = (Item) itemList.elementAt(scrollIndex);
                }
                break;
            case Canvas.KEY_NUM3:
                if (!leftPressed && listFocused && hoveredItem != null) {
                    // The detail text is spriteFrames[5] at the item's id, wrapped to 152 pixels.
                    setWrappedText(spriteFrames[5][hoveredItem.id], 152, 64, 0);
                    setState(screenMode, (byte) 66);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Detail view of the hovered bag item; -7, -6 or -5 returns to the bag.
     */
    private void handleBagDetailKeys(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                setState(screenMode, (byte) 15);
                break;
            default:
                break;
        }
    }

    /**
     * Item use (mode 18). Confirm refuses items that would be wasted: with HP and MP both full,
     * any item with an HP or MP bonus; with only HP full, an HP-only item; with only MP full, an
     * MP-only item. Type 10 items skip these checks. With no item selected, message 9 shows in
     * mode 21.
     */
    private void handleUseItemKeys(int key) {
        switch (key) {
            case -7:
                setState(screenMode, (byte) 15);
                break;
            case -6:
            case -5:
                if (targetItem != null) {
                    if (characters[partyMembers[selectedIndex]].hp == characters[partyMembers[selectedIndex]].maxHp && characters[partyMembers[selectedIndex]].mp == characters[partyMembers[selectedIndex]].maxMp) {
                        if (targetItem.hpBonus != 0 && targetItem.type != 10) {
                            messageId = 2;
                            timer = 0;
                            setState(screenMode, (byte) 19);
                            return;
                        }
                        if (targetItem.mpBonus != 0 && targetItem.type != 10) {
                            messageId = 2;
                            timer = 0;
                            setState(screenMode, (byte) 20);
                            return;
                        }
                    } else if (characters[partyMembers[selectedIndex]].hp == characters[partyMembers[selectedIndex]].maxHp) {
                        if (targetItem.hpBonus != 0 && targetItem.mpBonus == 0 && targetItem.type != 10) {
                            messageId = 2;
                            timer = 0;
                            setState(screenMode, (byte) 19);
                            return;
                        }
                    } else if (characters[partyMembers[selectedIndex]].mp == characters[partyMembers[selectedIndex]].maxMp && targetItem.mpBonus != 0 && targetItem.hpBonus == 0 && targetItem.type != 10) {
                        messageId = 2;
                        timer = 0;
                        setState(screenMode, (byte) 20);
                        return;
                    }
                    Vector targets = new Vector<>();
                    targets.addElement(characters[partyMembers[selectedIndex]]);
                    // The item used is hoveredItem, which still equals targetItem since mode 15
                    // set both. Afterwards the list is rebuilt with listPotions, and when the
                    // stack is gone the cursor returns to the top.
                    useItem(targets, hoveredItem);
                    listPotions();
                    if (!hasItem(targetItem)) {
                        targetItem = null;
                        if (!itemList.isEmpty()) {
                            scrollIndex = 0;
                            scrollTop = 0;
                            hoveredItem = (Item) itemList.elementAt(scrollIndex);
                            break;
                        }
                        hoveredItem = null;
                    }
                    break;
                }
                messageId = 9;
                timer = 0;
                setState(screenMode, (byte) 21);
                break;
            case -4:
                prevSelectedIndex = selectedIndex;
                // (selectedIndex + 1) % partyCount wraps forward: with 3 members, 2 becomes 0. The
                // -3 case adds partyCount - 1 to stay non-negative, so 0 becomes 2.
                selectedIndex = (byte) ((selectedIndex + 1) % partyCount);
                // The new member's sprite loads before the old one is released.
                SpriteCache.instance.load(new StringBuffer().append("/s/").append(characters[partyMembers[selectedIndex]].spriteId).append(".otr").toString(),
                        characters[partyMembers[selectedIndex]].spriteId);
                SpriteCache.instance.release(characters[partyMembers[prevSelectedIndex]].spriteId);
                break;
            case -3:
                prevSelectedIndex = selectedIndex;
                selectedIndex = (byte) ((selectedIndex + partyCount - 1) % partyCount);
                SpriteCache.instance.load(new StringBuffer().append("/s/").append(characters[partyMembers[selectedIndex]].spriteId).append(".otr").toString(),
                        characters[partyMembers[selectedIndex]].spriteId);
                SpriteCache.instance.release(characters[partyMembers[prevSelectedIndex]].spriteId);
                break;
            default:
                break;
        }
    }

    /**
     * Message modes like this one also take -7, -6 or -5 to return early. They zero timer so the
     * next message waits the full 41 ticks.
     */
    private void handleSkillNoMpKeys(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                timer = 0;
                setState(screenMode, (byte) 31);
                break;
            default:
                break;
        }
    }

    private void handleTargetNoMpKeys(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                timer = 0;
                setState(screenMode, (byte) 32);
                break;
            default:
                break;
        }
    }

    private void handleTargetFullKeys(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                timer = 0;
                setState(screenMode, (byte) 32);
                break;
            default:
                break;
        }
    }

    private void handleHpFullKeys(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                timer = 0;
                setState(screenMode, (byte) 18);
                break;
            default:
                break;
        }
    }

    private void handleMpFullKeys(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                timer = 0;
                setState(screenMode, (byte) 18);
                break;
            default:
                break;
        }
    }

    private void handleNoItemKeys(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                timer = 0;
                setState(screenMode, (byte) 18);
                break;
            default:
                break;
        }
    }

    /**
     * Skill target (mode 32). Confirm needs the caster's MP to be at least the skill's cost and
     * the target to be below max HP. The failures show message 1 in mode 35 or message 2 in mode
     * 33.
     */
    private void handleSkillTargetKeys(int key) {
        switch (key) {
            case -7:
                setState(screenMode, (byte) 31);
                break;
            case -6:
            case -5:
                if (characters[partyMembers[selectedIndex]].mp >= GameConfig.skills[characters[partyMembers[selectedIndex]].skills[scrollIndex][0]].cost) {
                    if (characters[partyMembers[selectedTarget]].hp >= characters[partyMembers[selectedTarget]].maxHp) {
                        messageId = 2;
                        timer = 0;
                        setState(screenMode, (byte) 33);
                        break;
                    }
                    castSkill(characters[partyMembers[selectedIndex]], characters[partyMembers[selectedTarget]], characters[partyMembers[selectedIndex]].skills[scrollIndex][0]);
                    break;
                }
                messageId = 1;
                timer = 0;
                setState(screenMode, (byte) 35);
                break;
            case -4:
                prevTarget = selectedTarget;
                selectedTarget = (byte) ((selectedTarget + 1) % partyCount);
                SpriteCache.instance.load(new StringBuffer().append("/s/").append(characters[partyMembers[selectedTarget]].spriteId).append(".otr").toString(),
                        characters[partyMembers[selectedTarget]].spriteId);
                SpriteCache.instance.release(characters[partyMembers[prevTarget]].spriteId);
                break;
            case -3:
                prevTarget = selectedTarget;
                selectedTarget = (byte) ((selectedTarget + partyCount - 1) % partyCount);
                SpriteCache.instance.load(new StringBuffer().append("/s/").append(characters[partyMembers[selectedTarget]].spriteId).append(".otr").toString(),
                        characters[partyMembers[selectedTarget]].spriteId);
                SpriteCache.instance.release(characters[partyMembers[prevTarget]].spriteId);
                break;
            default:
                break;
        }
    }

    /**
     * Skills (mode 31). Only skills with targetType 1 and kind 0 open a target choice; for others,
     * confirm does nothing. Too little MP shows message 1 in mode 34.
     */
    private void handleSkillKeys(int key) {
        switch (key) {
            case -7:
                if (leftPressed) {
                    leftPressed = false;
                    break;
                }
                setState(screenMode, (byte) 0);
                break;
            case -6:
            case -5:
                if (!leftPressed) {
                    leftPressed = true;
                    break;
                }
                if (GameConfig.skills[characters[partyMembers[selectedIndex]].skills[scrollIndex][0]].targetType == 1 && GameConfig.skills[characters[partyMembers[selectedIndex]].skills[scrollIndex][0]].kind == 0) {
                    if (characters[partyMembers[selectedIndex]].mp < GameConfig.skills[characters[partyMembers[selectedIndex]].skills[scrollIndex][0]].cost) {
                        messageId = 1;
                        timer = 0;
                        setState(screenMode, (byte) 34);
                        break;
                    }
                    prevTarget = 0;
                    selectedTarget = 0;
                    setState(screenMode, (byte) 32);
                }
                break;
            case -4:
                if (leftPressed) {
                    scrollIndex = 0;
                    scrollTop = 0;
                    // Changing member resets the cursor, because skill counts differ between
                    // members.
                    selectedIndex = (byte) ((selectedIndex + 1) % partyCount);
                    break;
                }
                switchMenuTab(key);
                break;
            case -3:
                if (leftPressed) {
                    scrollIndex = 0;
                    scrollTop = 0;
                    selectedIndex = (byte) ((selectedIndex + partyCount - 1) % partyCount);
                    break;
                }
                switchMenuTab(key);
                break;
            case -2:
                if (!leftPressed) {
                    leftPressed = true;
                    break;
                }
                scrollIndex = moveCursor(-2, characters[partyMembers[selectedIndex]].skillCount, visibleRows, scrollIndex);
                break;
            case -1:
                if (leftPressed) {
                    scrollIndex = moveCursor(-1, characters[partyMembers[selectedIndex]].skillCount, visibleRows, scrollIndex);
                }
                break;
            case Canvas.KEY_NUM3:
                if (leftPressed) {
                    setWrappedText(spriteFrames[3][characters[partyMembers[selectedIndex]].skills[scrollIndex][0]], 152, 64, 0);
                    setState(screenMode, (byte) 65);
                }
                break;
            default:
                break;
        }
    }

    private void handleSkillDetailKeys(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                setState(screenMode, (byte) 31);
                break;
            default:
                break;
        }
    }

    /**
     * Forge list (mode 36), with the same three focus levels as the bag but over four equipment
     * categories. Confirm on an item whose socket itemSlot is empty saves the list position, makes
     * the item baseItem and opens matching materials in mode 38: listMaterials 1 for types 0 to 2,
     * 2 for 3 and 4, 3 for 5 and 6, 4 for 7.
     */
    private void handleForgeKeys(int key) {
        switch (key) {
            case -7:
                if (leftPressed && !listFocused) {
                    hoveredItem = null;
                    itemList.removeAllElements();
                    setState(screenMode, (byte) 23);
                    break;
                }
                if (!leftPressed && listFocused) {
                    leftPressed = true;
                    listFocused = false;
                }
                break;
            case -6:
            case -5:
                if (leftPressed && !listFocused) {
                    leftPressed = false;
                    listFocused = true;
                    break;
                }
                if (!leftPressed && listFocused && hoveredItem != null) {
                    savedScrollIndex = scrollIndex;
                    savedScrollTop = scrollTop;
                    savedCategory = itemCategory;
                    baseItem = hoveredItem;
                    if (baseItem.sockets[itemSlot] == null) {
                        itemCategory = 6;
                        scrollIndex = 0;
                        scrollTop = 0;
                        switch (baseItem.type) {
                            case 0:
                            case 1:
                            case 2:
                                listMaterials(1);
                                break;
                            case 3:
                            case 4:
                                listMaterials(2);
                                break;
                            case 5:
                            case 6:
                                listMaterials(3);
                                break;
                            case 7:
                                listMaterials(4);
                                break;
                            default:
                                break;
                        }
                        if (!itemList.isEmpty()) {
                            hoveredItem = (Item) itemList.elementAt(0);
                        } else {
                            hoveredItem = null;
                        }
                        setState(screenMode, (byte) 38);
                    }
                }
                break;
            case -4:
                if (leftPressed && !listFocused) {
                    leftPressed = false;
                    listFocused = true;
                }
                break;
            case -3:
                if (!leftPressed && listFocused) {
                    leftPressed = true;
                    listFocused = false;
                }
                break;
            case -2:
                if (leftPressed && !listFocused) {
                    // The four categories wrap: 3 becomes 0 forward, and (0 + 3) % 4 gives 3
                    // backward.
                    itemCategory = (byte) (++itemCategory % 4);
                    switch (itemCategory) {
                        case 0:
                            listWeapons(characters.length + 2);
                            break;
                        case 1:
                            listArmors(characters.length + 2);
                            break;
                        case 2:
                            listHeadgear(characters.length + 2);
                            break;
                        case 3:
                            listAccessories(characters.length + 2);
                            break;
                        default:
                            break;
                    }
                    scrollIndex = 0;
                    scrollTop = 0;
                    if (!itemList.isEmpty()) {
                        hoveredItem = (Item) itemList.elementAt(0);
                        break;
                    }
                    hoveredItem = null;
                    break;
                }
                if (!leftPressed && listFocused && hoveredItem != null) {
                    scrollIndex = moveCursor(-2, itemList.size(), visibleRows, scrollIndex);
                    hoveredItem = (Item) itemList.elementAt(scrollIndex);
                }
                break;
            case -1:
                if (leftPressed && !listFocused) {
                    itemCategory = (byte) ((itemCategory + 3) % 4);
                    switch (itemCategory) {
                        case 0:
                            listWeapons(characters.length + 2);
                            break;
                        case 1:
                            listArmors(characters.length + 2);
                            break;
                        case 2:
                            listHeadgear(characters.length + 2);
                            break;
                        case 3:
                            listAccessories(characters.length + 2);
                            break;
                        default:
                            break;
                    }
                    scrollIndex = 0;
                    scrollTop = 0;
                    if (!itemList.isEmpty()) {
                        hoveredItem = (Item) itemList.elementAt(0);
                        break;
                    }
                    hoveredItem = null;
                    break;
                }
                if (!leftPressed && listFocused && hoveredItem != null) {
                    scrollIndex = moveCursor(-1, itemList.size(), visibleRows, scrollIndex);
                    hoveredItem = (Item) itemList.elementAt(scrollIndex);
                }
                break;
            case Canvas.KEY_NUM3:
                if (!leftPressed && listFocused && hoveredItem != null) {
                    setWrappedText(spriteFrames[5][hoveredItem.id], 152, 64, 0);
                    setState(screenMode, (byte) 70);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Forge detail returns to the forge list.
     */
    private void handleForgeDetailKeys(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                setState(screenMode, (byte) 36);
                break;
            default:
                break;
        }
    }

    /**
     * Materials (mode 38). -7 restores the saved base list, category and position. Confirm refuses
     * a material that differs from a base with materialLock set (message 24, mode 40); otherwise
     * it asks for confirmation (mode 41).
     */
    private void handleMaterialKeys(int key) {
        switch (key) {
            case -7:
                scrollIndex = savedScrollIndex;
                scrollTop = savedScrollTop;
                itemCategory = savedCategory;
                switch (itemCategory) {
                    case 0:
                        listWeapons(characters.length + 2);
                        break;
                    case 1:
                        listArmors(characters.length + 2);
                        break;
                    case 2:
                        listHeadgear(characters.length + 2);
                        break;
                    case 3:
                        listAccessories(characters.length + 2);
                        break;
                    default:
                        break;
                }
                hoveredItem = baseItem;
                setState(screenMode, (byte) 36);
                break;
            case -6:
            case -5:
                if (hoveredItem != null) {
                    if (hoveredItem.material != baseItem.material && baseItem.materialLock != 0) {
                        messageId = 24;
                        timer = 0;
                        setState(screenMode, (byte) 40);
                        break;
                    }
                    targetItem = hoveredItem;
                    messageId = 14;
                    setState(screenMode, (byte) 41);
                }
                break;
            case -2:
                if (hoveredItem != null) {
                    scrollIndex = moveCursor(-2, itemList.size(), visibleRows, scrollIndex);
                    hoveredItem = (Item) itemList.elementAt(scrollIndex);
                }
                break;
            case -1:
                if (hoveredItem != null) {
                    scrollIndex = moveCursor(-1, itemList.size(), visibleRows, scrollIndex);
                    hoveredItem = (Item) itemList.elementAt(scrollIndex);
                }
                break;
            case Canvas.KEY_NUM3:
                if (hoveredItem != null) {
                    setWrappedText(spriteFrames[5][hoveredItem.id], 152, 64, 0);
                    setState(screenMode, (byte) 71);
                }
                break;
            default:
                break;
        }
    }

    private void handleMaterialDetailKeys(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                setState(screenMode, (byte) 38);
                break;
            default:
                break;
        }
    }

    private void handleMaterialMismatchKeys(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                timer = 0;
                setState(screenMode, (byte) 38);
                break;
            default:
                break;
        }
    }

    private void handleForgeNoGoldKeys(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                timer = 0;
                setState(screenMode, (byte) 38);
                break;
            default:
                break;
        }
    }

    /**
     * Confirm checks gold against the base's forgeCost before anything else; too little shows
     * message 10 in mode 39. Otherwise it pays, calls forgeItem and rebuilds the materials list,
     * and if the used material is gone the first remaining one becomes the target.
     */
    private void handleForgeConfirmKeys(int key) {
        switch (key) {
            case -7:
                setState(screenMode, (byte) 38);
                break;
            case -6:
            case -5:
                if (Hero.gold < baseItem.forgeCost) {
                    messageId = 10;
                    timer = 0;
                    setState(screenMode, (byte) 39);
                    break;
                }
                if (targetItem != null) {
                    Hero.gold -= baseItem.forgeCost;
                    forgeItem(baseItem, itemSlot, targetItem);
                    switch (baseItem.type) {
                        case 0:
                        case 1:
                        case 2:
                            listMaterials(1);
                            break;
                        case 3:
                        case 4:
                            listMaterials(2);
                            break;
                        case 5:
                        case 6:
                            listMaterials(3);
                            break;
                        case 7:
                            listMaterials(4);
                            break;
                        default:
                            break;
                    }
                    if (!hasItem(targetItem)) {
                        if (!itemList.isEmpty()) {
                            scrollIndex = 0;
                            scrollTop = 0;
                            targetItem = hoveredItem = (Item) itemList.elementAt(scrollIndex);
                        } else {
                            hoveredItem = null;
                            targetItem = null;
                        }
                    }
                    // Message 16 shows in mode 43, which after 41 ticks rebuilds the base list the
                    // same way handleForgeDoneKeys does at once.
                    itemSlot = 0;
                    messageId = 16;
                    timer = 0;
                    setState(screenMode, (byte) 43);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Leaving the forge message early rebuilds the base item's category with the filter
     * characters.length + 2 and returns to mode 36.
     */
    private void handleForgeDoneKeys(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                scrollIndex = 0;
                scrollTop = 0;
                switch (baseItem.type) {
                    case 0:
                    case 1:
                    case 2:
                        listWeapons(characters.length + 2);
                        itemCategory = 0;
                        break;
                    case 3:
                    case 4:
                        listArmors(characters.length + 2);
                        itemCategory = 1;
                        break;
                    case 5:
                    case 6:
                        listHeadgear(characters.length + 2);
                        itemCategory = 2;
                        break;
                    case 7:
                        listAccessories(characters.length + 2);
                        itemCategory = 3;
                        break;
                    default:
                        break;
                }
                if (!itemList.isEmpty()) {
                    hoveredItem = (Item) itemList.elementAt(0);
                } else {
                    hoveredItem = null;
                }
                timer = 0;
                setState(screenMode, (byte) 36);
                break;
            default:
                break;
        }
    }

    /**
     * Detach list (mode 44), laid out like the forge list. Confirm on an item whose socket
     * itemSlot is filled shows message 19 and asks for confirmation (mode 46).
     */
    private void handleDetachKeys(int key) {
        switch (key) {
            case -7:
                if (leftPressed && !listFocused) {
                    hoveredItem = null;
                    itemList.removeAllElements();
                    setState(screenMode, (byte) 23);
                    break;
                }
                if (!leftPressed && listFocused) {
                    leftPressed = true;
                    listFocused = false;
                }
                break;
            case -6:
            case -5:
                if (leftPressed && !listFocused) {
                    leftPressed = false;
                    listFocused = true;
                    break;
                }
                if (!leftPressed && listFocused && hoveredItem != null) {
                    baseItem = hoveredItem;
                    if (baseItem.sockets[itemSlot] != null) {
                        messageId = 19;
                        setState(screenMode, (byte) 46);
                    }
                }
                break;
            case -4:
                if (leftPressed && !listFocused) {
                    leftPressed = false;
                    listFocused = true;
                }
                break;
            case -3:
                if (!leftPressed && listFocused) {
                    leftPressed = true;
                    listFocused = false;
                }
                break;
            case -2:
                if (leftPressed && !listFocused) {
                    itemCategory = (byte) (++itemCategory % 4);
                    switch (itemCategory) {
                        case 0:
                            listWeapons(characters.length + 3);
                            break;
                        case 1:
                            listArmors(characters.length + 3);
                            break;
                        case 2:
                            listHeadgear(characters.length + 3);
                            break;
                        case 3:
                            listAccessories(characters.length + 3);
                            break;
                        default:
                            break;
                    }
                    scrollIndex = 0;
                    scrollTop = 0;
                    if (!itemList.isEmpty()) {
                        hoveredItem = (Item) itemList.elementAt(0);
                        break;
                    }
                    hoveredItem = null;
                    break;
                }
                if (!leftPressed && listFocused && hoveredItem != null) {
                    scrollIndex = moveCursor(-2, itemList.size(), visibleRows, scrollIndex);
                    hoveredItem = (Item) itemList.elementAt(scrollIndex);
                }
                break;
            case -1:
                if (leftPressed && !listFocused) {
                    itemCategory = (byte) ((itemCategory + 3) % 4);
                    switch (itemCategory) {
                        case 0:
                            listWeapons(characters.length + 3);
                            break;
                        case 1:
                            listArmors(characters.length + 3);
                            break;
                        case 2:
                            listHeadgear(characters.length + 3);
                            break;
                        case 3:
                            listAccessories(characters.length + 3);
                            break;
                        default:
                            break;
                    }
                    scrollIndex = 0;
                    scrollTop = 0;
                    if (!itemList.isEmpty()) {
                        hoveredItem = (Item) itemList.elementAt(0);
                        break;
                    }
                    hoveredItem = null;
                    break;
                }
                if (!leftPressed && listFocused && hoveredItem != null) {
                    scrollIndex = moveCursor(-1, itemList.size(), visibleRows, scrollIndex);
                    hoveredItem = (Item) itemList.elementAt(scrollIndex);
                }
                break;
            case Canvas.KEY_NUM3:
                if (!leftPressed && listFocused && hoveredItem != null) {
                    setWrappedText(spriteFrames[5][hoveredItem.id], 152, 64, 0);
                    setState(screenMode, (byte) 72);
                }
                break;
            default:
                break;
        }
    }

    private void handleDetachDetailKeys(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                setState(screenMode, (byte) 44);
                break;
            default:
                break;
        }
    }

    /**
     * Confirm detaches socket itemSlot from baseItem and shows message 21 in mode 48. -7 cancels
     * back to the list.
     */
    private void handleDetachConfirmKeys(int key) {
        switch (key) {
            case -7:
                setState(screenMode, (byte) 44);
                break;
            case -6:
            case -5:
                detachItem(baseItem, itemSlot);
                messageId = 21;
                timer = 0;
                setState(screenMode, (byte) 48);
                break;
            default:
                break;
        }
    }

    /**
     * Leaving the detach message early rebuilds the base item's category with the filter
     * characters.length + 3.
     */
    private void handleDetachDoneKeys(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                itemSlot = 0;
                scrollIndex = 0;
                scrollTop = 0;
                switch (baseItem.type) {
                    case 0:
                    case 1:
                    case 2:
                        listWeapons(characters.length + 3);
                        itemCategory = 0;
                        break;
                    case 3:
                    case 4:
                        listArmors(characters.length + 3);
                        itemCategory = 1;
                        break;
                    case 5:
                    case 6:
                        listHeadgear(characters.length + 3);
                        itemCategory = 2;
                        break;
                    case 7:
                        listAccessories(characters.length + 3);
                        itemCategory = 3;
                        break;
                    default:
                        break;
                }
                if (!itemList.isEmpty()) {
                    hoveredItem = (Item) itemList.elementAt(0);
                } else {
                    hoveredItem = null;
                }
                timer = 0;
                setState(screenMode, (byte) 44);
                break;
            default:
                break;
        }
    }

    /**
     * Status (mode 11). -6, -5 and -2 focus the panel; after that, -4 and -3 cycle through party
     * members, loading the new sprite before releasing the old one.
     */
    private void handlePartyStatusKeys(int key) {
        switch (key) {
            case -7:
                if (leftPressed) {
                    leftPressed = false;
                    break;
                }
                setState(screenMode, (byte) 0);
                break;
            case -6:
            case -5:
            case -2:
                if (!leftPressed) {
                    leftPressed = true;
                }
                break;
            case -4:
                if (leftPressed) {
                    prevSelectedIndex = selectedIndex;
                    selectedIndex = (byte) ((selectedIndex + 1) % partyCount);
                    SpriteCache.instance.load(new StringBuffer().append("/s/").append(characters[partyMembers[selectedIndex]].spriteId).append(".otr").toString(),
                            characters[partyMembers[selectedIndex]].spriteId);
                    SpriteCache.instance.release(characters[partyMembers[prevSelectedIndex]].spriteId);
                    break;
                }
                switchMenuTab(key);
                break;
            case -3:
                if (leftPressed) {
                    prevSelectedIndex = selectedIndex;
                    selectedIndex = (byte) ((selectedIndex + partyCount - 1) % partyCount);
                    SpriteCache.instance.load(new StringBuffer().append("/s/").append(characters[partyMembers[selectedIndex]].spriteId).append(".otr").toString(),
                            characters[partyMembers[selectedIndex]].spriteId);
                    SpriteCache.instance.release(characters[partyMembers[prevSelectedIndex]].spriteId);
                    break;
                }
                switchMenuTab(key);
                break;
            default:
                break;
        }
    }

    /**
     * Equipment (mode 12). With switch 0 off, confirm shows message 25 instead of the list.
     * Otherwise tabSelection picks the category listed for the member's character id and opens
     * mode 14. Changing member resets tabSelection and swaps selectedUnit and its sprite.
     */
    private void handleEquipKeys(int key) {
        switch (key) {
            case -7:
                if (leftPressed) {
                    leftPressed = false;
                    break;
                }
                setState(screenMode, (byte) 0);
                break;
            case -6:
            case -5:
                if (!leftPressed) {
                    leftPressed = true;
                    break;
                }
                if (!GameConfig.switches[0]) {
                    messageId = 25;
                    timer = 0;
                    setState(screenMode, (byte) 13);
                    break;
                }
                switch (tabSelection) {
                    case 0:
                        GameView.listWeapons(partyMembers[selectedIndex]);
                        itemCategory = 0;
                        break;
                    case 1:
                        GameView.listArmors(partyMembers[selectedIndex]);
                        itemCategory = 1;
                        break;
                    case 2:
                        GameView.listHeadgear(partyMembers[selectedIndex]);
                        itemCategory = 2;
                        break;
                    case 3:
                        GameView.listAccessories(partyMembers[selectedIndex]);
                        itemCategory = 3;
                        break;
                    default:
                        break;
                }
                scrollIndex = 0;
                scrollTop = 0;
                if (!itemList.isEmpty()) {
                    hoveredItem = (Item) itemList.elementAt(0);
                } else {
                    hoveredItem = null;
                }
                allocateTextSlots(1);
                setListBox(135, 140, 127, 16);
                setState(screenMode, (byte) 14);
                break;
            case -4:
                if (leftPressed) {
                    tabSelection = 0;
                    prevSelectedIndex = selectedIndex;
                    selectedIndex = (byte) ((selectedIndex + 1) % partyCount);
                    selectedUnit = characters[partyMembers[selectedIndex]];
                    SpriteCache.instance.load(new StringBuffer().append("/s/").append(selectedUnit.spriteId).append(".otr").toString(), selectedUnit.spriteId);
                    SpriteCache.instance.release(characters[partyMembers[prevSelectedIndex]].spriteId);
                    break;
                }
                switchMenuTab(key);
                break;
            case -3:
                if (leftPressed) {
                    tabSelection = 0;
                    prevSelectedIndex = selectedIndex;
                    selectedIndex = (byte) ((selectedIndex + partyCount - 1) % partyCount);
                    selectedUnit = characters[partyMembers[selectedIndex]];
                    SpriteCache.instance.load(new StringBuffer().append("/s/").append(selectedUnit.spriteId).append(".otr").toString(), selectedUnit.spriteId);
                    SpriteCache.instance.release(characters[partyMembers[prevSelectedIndex]].spriteId);
                    break;
                }
                switchMenuTab(key);
                break;
            case -2:
                if (!leftPressed) {
                    leftPressed = true;
                    break;
                }
                tabSelection++;
                tabSelection %= 4;
                break;
            case -1:
                if (leftPressed) {
                    tabSelection += 3;
                    tabSelection %= 4;
                }
                break;
            default:
                break;
        }
    }

    private void handleEquipLockedKeys(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                timer = 0;
                setState(screenMode, (byte) 12);
                break;
            default:
                break;
        }
    }

    /**
     * Confirm equips the hovered item unless it is already in one of the unit's four slots, then
     * returns to mode 12 either way.
     */
    private void handleEquipListKeys(int key) {
        switch (key) {
            case -7:
                setState(screenMode, (byte) 12);
                break;
            case -6:
            case -5:
                if (hoveredItem != selectedUnit.slot1Item && hoveredItem != selectedUnit.slot2Item && hoveredItem != selectedUnit.slot3Item && hoveredItem != selectedUnit.slot4Item) {
                    equipItem(hoveredItem);
                }
                setState(screenMode, (byte) 12);
                break;
            case -2:
                if (hoveredItem != null) {
                    scrollIndex = moveCursor(-2, itemList.size(), visibleRows, scrollIndex);
                    hoveredItem = (Item) itemList.elementAt(scrollIndex);
                }
                break;
            case -1:
                if (hoveredItem != null) {
                    scrollIndex = moveCursor(-1, itemList.size(), visibleRows, scrollIndex);
                    hoveredItem = (Item) itemList.elementAt(scrollIndex);
                }
                break;
            case Canvas.KEY_NUM3:
                if (hoveredItem != null) {
                    setWrappedText(spriteFrames[5][hoveredItem.id], 152, 64, 0);
                    setState(screenMode, (byte) 67);
                }
                break;
            default:
                break;
        }
    }

    private void handleEquipDetailKeys(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                setState(screenMode, (byte) 14);
                break;
            default:
                break;
        }
    }

    /**
     * Buy box (mode 26). Quantity runs from 1 to 99 and cost is price * quantity, so price 30 and
     * 3 units cost 90. Confirm with enough gold pays and adds each unit (message 11, mode 29);
     * otherwise message 10 shows in mode 28.
     */
    private void handleBuyKeys(int key) {
        switch (key) {
            case -7:
                setState(screenMode, (byte) 24);
                break;
            case -6:
            case -5:
                if (Hero.gold >= purchaseCost) {
                    Hero.gold -= purchaseCost;
                    for (int i = 0; i < purchaseQty; i++) {
                        addItem(hoveredItem.id);
                    }
                    messageId = 11;
                    timer = 0;
                    setState(screenMode, (byte) 29);
                    break;
                }
                messageId = 10;
                timer = 0;
                setState(screenMode, (byte) 28);
                break;
            case -4:
                if (purchaseQty < 99) {
                    purchaseQty++;
                    purchaseCost = hoveredItem.price * purchaseQty;
                }
                break;
            case -3:
                if (purchaseQty > 1) {
                    purchaseQty--;
                    purchaseCost = hoveredItem.price * purchaseQty;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sell box (mode 27). Each unit earns price / 4 rounded down, so price 30 and 3 units earn 7 *
     * 3 = 21. Quantity stops at the stack's count. Selling the whole stack rebuilds the category
     * and resets the cursor.
     */
    private void handleSellKeys(int key) {
        switch (key) {
            case -7:
                setState(screenMode, (byte) 25);
                break;
            case -6:
            case -5:
                messageId = 11;
                Hero.gold += purchaseCost;
                for (int i = 0; i < purchaseQty; i++) {
                    removeItem(hoveredItem);
                }
                if (!hasItem(hoveredItem)) {
                    switch (itemCategory) {
                        case 0:
                            listWeapons(characters.length + 1);
                            break;
                        case 1:
                            listArmors(characters.length + 1);
                            break;
                        case 2:
                            listHeadgear(characters.length + 1);
                            break;
                        case 3:
                            listAccessories(characters.length + 1);
                            break;
                        case 4:
                            listPotions();
                            break;
                        case 5:
                            listThrowables();
                            break;
                        case 6:
                            listMaterials(0);
                            break;
                        default:
                            break;
                    }
                    if (!itemList.isEmpty()) {
                        scrollIndex = 0;
                        scrollTop = 0;
                        hoveredItem = (Item) itemList.elementAt(scrollIndex);
                    } else {
                        hoveredItem = null;
                    }
                }
                setState(screenMode, (byte) 30);
                break;
            case -4:
                if (hoveredItem.count > purchaseQty) {
                    purchaseQty++;
                    purchaseCost = hoveredItem.price / 4 * purchaseQty;
                }
                break;
            case -3:
                if (purchaseQty > 1) {
                    purchaseQty--;
                    purchaseCost = hoveredItem.price / 4 * purchaseQty;
                }
                break;
            default:
                break;
        }
    }

    private void handleBuyNoGoldKeys(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                timer = 0;
                setState(screenMode, (byte) 24);
                break;
            default:
                break;
        }
    }

    private void handleBuyDoneKeys(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                timer = 0;
                setState(screenMode, (byte) 24);
                break;
            default:
                break;
        }
    }

    private void handleSellDoneKeys(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                timer = 0;
                setState(screenMode, (byte) 25);
                break;
            default:
                break;
        }
    }

    /**
     * Buy list (mode 24). Seven categories are built from the shop's id list; confirm in the list
     * opens the buy box with one unit.
     */
    private void handleBuyListKeys(int key) {
        switch (key) {
            case -7:
                if (leftPressed && !listFocused) {
                    hoveredItem = null;
                    itemList.removeAllElements();
                    setState(screenMode, shopReturnState);
                    break;
                }
                if (!leftPressed && listFocused) {
                    leftPressed = true;
                    listFocused = false;
                }
                break;
            case -6:
            case -5:
                if (leftPressed && !listFocused) {
                    leftPressed = false;
                    listFocused = true;
                    break;
                }
                if (!leftPressed && listFocused && hoveredItem != null) {
                    purchaseQty = 1;
                    purchaseCost = hoveredItem.price;
                    setState(screenMode, (byte) 26);
                }
                break;
            case -4:
                if (leftPressed && !listFocused) {
                    leftPressed = false;
                    listFocused = true;
                }
                break;
            case -3:
                if (!leftPressed && listFocused) {
                    leftPressed = true;
                    listFocused = false;
                }
                break;
            case -2:
                if (leftPressed && !listFocused) {
                    itemCategory++;
                    itemCategory %= 7;
                    switch (itemCategory) {
                        case 0:
                            // The list is emptied, then each id of the shop's list is passed to
                            // that category's list call.
                            if (!itemList.isEmpty()) {
                                itemList.removeAllElements();
                            }
                            for (int i = 0; i < GameConfig.shopItems[pendingLevel].length; i++) {
                                listWeapons(GameConfig.shopItems[pendingLevel][i]);
                            }
                            break;
                        case 1:
                            if (!itemList.isEmpty()) {
                                itemList.removeAllElements();
                            }
                            for (int i = 0; i < GameConfig.shopItems[pendingLevel].length; i++) {
                                listArmors(GameConfig.shopItems[pendingLevel][i]);
                            }
                            break;
                        case 2:
                            if (!itemList.isEmpty()) {
                                itemList.removeAllElements();
                            }
                            for (int i = 0; i < GameConfig.shopItems[pendingLevel].length; i++) {
                                listHeadgear(GameConfig.shopItems[pendingLevel][i]);
                            }
                            break;
                        case 3:
                            if (!itemList.isEmpty()) {
                                itemList.removeAllElements();
                            }
                            for (int i = 0; i < GameConfig.shopItems[pendingLevel].length; i++) {
                                listAccessories(GameConfig.shopItems[pendingLevel][i]);
                            }
                            break;
                        case 4:
                            if (!itemList.isEmpty()) {
                                itemList.removeAllElements();
                            }
                            for (int i = 0; i < GameConfig.shopItems[pendingLevel].length; i++) {
                                listPotions(GameConfig.shopItems[pendingLevel][i]);
                            }
                            break;
                        case 5:
                            if (!itemList.isEmpty()) {
                                itemList.removeAllElements();
                            }
                            for (int i = 0; i < GameConfig.shopItems[pendingLevel].length; i++) {
                                listThrowables(GameConfig.shopItems[pendingLevel][i]);
                            }
                            break;
                        case 6:
                            if (!itemList.isEmpty()) {
                                itemList.removeAllElements();
                            }
                            for (int i = 0; i < GameConfig.shopItems[pendingLevel].length; i++) {
                                listMaterials(GameConfig.shopItems[pendingLevel][i]);
                            }
                            break;
                        default:
                            break;
                    }
                    scrollIndex = 0;
                    scrollTop = 0;
                    if (!itemList.isEmpty()) {
                        hoveredItem = (Item) itemList.elementAt(0);
                        break;
                    }
                    hoveredItem = null;
                    break;
                }
                if (!leftPressed && listFocused && hoveredItem != null) {
                    scrollIndex = moveCursor(-2, itemList.size(), visibleRows, scrollIndex);
                    hoveredItem = (Item) itemList.elementAt(scrollIndex);
                }
                break;
            case -1:
                if (leftPressed && !listFocused) {
                    itemCategory += 6;
                    itemCategory %= 7;
                    switch (itemCategory) {
                        case 0:
                            if (!itemList.isEmpty()) {
                                itemList.removeAllElements();
                            }
                            for (int i = 0; i < GameConfig.shopItems[pendingLevel].length; i++) {
                                listWeapons(GameConfig.shopItems[pendingLevel][i]);
                            }
                            break;
                        case 1:
                            if (!itemList.isEmpty()) {
                                itemList.removeAllElements();
                            }
                            for (int i = 0; i < GameConfig.shopItems[pendingLevel].length; i++) {
                                listArmors(GameConfig.shopItems[pendingLevel][i]);
                            }
                            break;
                        case 2:
                            if (!itemList.isEmpty()) {
                                itemList.removeAllElements();
                            }
                            for (int i = 0; i < GameConfig.shopItems[pendingLevel].length; i++) {
                                listHeadgear(GameConfig.shopItems[pendingLevel][i]);
                            }
                            break;
                        case 3:
                            if (!itemList.isEmpty()) {
                                itemList.removeAllElements();
                            }
                            for (int i = 0; i < GameConfig.shopItems[pendingLevel].length; i++) {
                                listAccessories(GameConfig.shopItems[pendingLevel][i]);
                            }
                            break;
                        case 4:
                            if (!itemList.isEmpty()) {
                                itemList.removeAllElements();
                            }
                            for (int i = 0; i < GameConfig.shopItems[pendingLevel].length; i++) {
                                listPotions(GameConfig.shopItems[pendingLevel][i]);
                            }
                            break;
                        case 5:
                            if (!itemList.isEmpty()) {
                                itemList.removeAllElements();
                            }
                            for (int i = 0; i < GameConfig.shopItems[pendingLevel].length; i++) {
                                listThrowables(GameConfig.shopItems[pendingLevel][i]);
                            }
                            break;
                        case 6:
                            if (!itemList.isEmpty()) {
                                itemList.removeAllElements();
                            }
                            for (int i = 0; i < GameConfig.shopItems[pendingLevel].length; i++) {
                                listMaterials(GameConfig.shopItems[pendingLevel][i]);
                            }
                            break;
                        default:
                            break;
                    }
                    scrollIndex = 0;
                    scrollTop = 0;
                    if (!itemList.isEmpty()) {
                        hoveredItem = (Item) itemList.elementAt(0);
                        break;
                    }
                    hoveredItem = null;
                    break;
                }
                if (!leftPressed && listFocused && hoveredItem != null) {
                    scrollIndex = moveCursor(-1, itemList.size(), visibleRows, scrollIndex);
                    hoveredItem = (Item) itemList.elementAt(scrollIndex);
                }
                break;
            case Canvas.KEY_NUM3:
                if (!leftPressed && listFocused && hoveredItem != null) {
                    setWrappedText(spriteFrames[5][hoveredItem.id], 152, 64, 0);
                    setState(screenMode, (byte) 68);
                }
                break;
            default:
                break;
        }
    }

    private void handleBuyDetailKeys(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                setState(screenMode, (byte) 24);
                break;
            default:
                break;
        }
    }

    /**
     * Sell list (mode 25) over seven categories of owned items, with equipment filtered by
     * characters.length + 1. Category 7, which the bag lists with listKeyItems, cannot be reached
     * here.
     */
    private void handleSellListKeys(int key) {
        switch (key) {
            case -7:
                if (leftPressed && !listFocused) {
                    hoveredItem = null;
                    itemList.removeAllElements();
                    setState(screenMode, shopReturnState);
                    break;
                }
                if (!leftPressed && listFocused) {
                    leftPressed = true;
                    listFocused = false;
                }
                break;
            case -6:
            case -5:
                if (leftPressed && !listFocused) {
                    leftPressed = false;
                    listFocused = true;
                    break;
                }
                if (!leftPressed && listFocused && hoveredItem != null) {
                    purchaseQty = 1;
                    // The sell price starts at price / 4 for one unit.
                    purchaseCost = hoveredItem.price / 4;
                    setState(screenMode, (byte) 27);
                }
                break;
            case -4:
                if (leftPressed && !listFocused) {
                    leftPressed = false;
                    listFocused = true;
                }
                break;
            case -3:
                if (!leftPressed && listFocused) {
                    leftPressed = true;
                    listFocused = false;
                }
                break;
            case -2:
                if (leftPressed && !listFocused) {
                    itemCategory++;
                    itemCategory %= 7;
                    switch (itemCategory) {
                        case 0:
                            listWeapons(characters.length + 1);
                            break;
                        case 1:
                            listArmors(characters.length + 1);
                            break;
                        case 2:
                            listHeadgear(characters.length + 1);
                            break;
                        case 3:
                            listAccessories(characters.length + 1);
                            break;
                        case 4:
                            listPotions();
                            break;
                        case 5:
                            listThrowables();
                            break;
                        case 6:
                            listMaterials(0);
                            break;
                        default:
                            break;
                    }
                    scrollIndex = 0;
                    scrollTop = 0;
                    if (!itemList.isEmpty()) {
                        hoveredItem = (Item) itemList.elementAt(0);
                        break;
                    }
                    hoveredItem = null;
                    break;
                }
                if (!leftPressed && listFocused && hoveredItem != null) {
                    scrollIndex = moveCursor(-2, itemList.size(), visibleRows, scrollIndex);
                    hoveredItem = (Item) itemList.elementAt(scrollIndex);
                }
                break;
            case -1:
                if (leftPressed && !listFocused) {
                    itemCategory += 6;
                    itemCategory %= 7;
                    switch (itemCategory) {
                        case 0:
                            listWeapons(characters.length + 1);
                            break;
                        case 1:
                            listArmors(characters.length + 1);
                            break;
                        case 2:
                            listHeadgear(characters.length + 1);
                            break;
                        case 3:
                            listAccessories(characters.length + 1);
                            break;
                        case 4:
                            listPotions();
                            break;
                        case 5:
                            listThrowables();
                            break;
                        case 6:
                            listMaterials(0);
                            break;
                        default:
                            break;
                    }
                    scrollIndex = 0;
                    scrollTop = 0;
                    if (!itemList.isEmpty()) {
                        hoveredItem = (Item) itemList.elementAt(0);
                        break;
                    }
                    hoveredItem = null;
                    break;
                }
                if (!leftPressed && listFocused && hoveredItem != null) {
                    scrollIndex = moveCursor(-1, itemList.size(), visibleRows, scrollIndex);
                    hoveredItem = (Item) itemList.elementAt(scrollIndex);
                }
                break;
            case Canvas.KEY_NUM3:
                if (!leftPressed && listFocused && hoveredItem != null) {
                    setWrappedText(spriteFrames[5][hoveredItem.id], 152, 64, 0);
                    setState(screenMode, (byte) 69);
                }
                break;
            default:
                break;
        }
    }

    private void handleSellDetailKeys(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                setState(screenMode, (byte) 25);
                break;
            default:
                break;
        }
    }

    /**
     * Event list (mode 49). On the panel, -4 and -3 swap between standalone and linked events and
     * reset the cursor, while -2 and -1 move within the current side and refresh its text. An
     * empty side ignores moves.
     */
    private void handleEventListKeys(int key) {
        switch (key) {
            case -7:
                if (leftPressed && previousState != 0) {
                    leftPressed = false;
                    break;
                }
                setState(screenMode, (byte) 0);
                break;
            case -6:
            case -5:
                if (!leftPressed) {
                    leftPressed = true;
                }
                break;
            case -4:
            case -3:
                if (leftPressed) {
                    scrollIndex = 0;
                    scrollTop = 0;
                    if (listSide == 0) {
                        listSide = 1;
                        if (linkedEvents.length > 0) {
                            setWrappedText(spriteFrames[18][linkedEvents[scrollIndex]], 152, 90, 0);
                        }
                        break;
                    }
                    listSide = 0;
                    if (standaloneEvents.length > 0) {
                        setWrappedText(spriteFrames[18][standaloneEvents[scrollIndex]], 152, 90, 0);
                    }
                    break;
                }
                switchMenuTab(key);
                break;
            case -2:
                if (!leftPressed) {
                    leftPressed = true;
                    break;
                }
                if (listSide == 0 && standaloneEvents.length > 0) {
                    scrollIndex = moveCursor(-2, standaloneEvents.length, visibleRows, scrollIndex);
                    setWrappedText(spriteFrames[18][standaloneEvents[scrollIndex]], 152, 90, 0);
                    break;
                }
                if (listSide == 1 && linkedEvents.length > 0) {
                    scrollIndex = moveCursor(-2, linkedEvents.length, visibleRows, scrollIndex);
                    setWrappedText(spriteFrames[18][linkedEvents[scrollIndex]], 152, 90, 0);
                }
                break;
            case -1:
                if (leftPressed) {
                    if (listSide == 0 && standaloneEvents.length > 0) {
                        scrollIndex = moveCursor(-1, standaloneEvents.length, visibleRows, scrollIndex);
                        setWrappedText(spriteFrames[18][standaloneEvents[scrollIndex]], 152, 90, 0);
                        break;
                    }
                    if (listSide == 1 && linkedEvents.length > 0) {
                        scrollIndex = moveCursor(-1, linkedEvents.length, visibleRows, scrollIndex);
                        setWrappedText(spriteFrames[18][linkedEvents[scrollIndex]], 152, 90, 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * System menu (mode 50): four rows that wrap both ways, and confirm acts on the current row.
     */
    private void handleSystemMenuKeys(int key) {
        switch (key) {
            case -7:
                setState(screenMode, (byte) 0);
                break;
            case -6:
            case -5:
                openSystemOption();
                break;
            case -2:
                systemOption++;
                systemOption %= 4;
                break;
            case -1:
                systemOption += 3;
                systemOption %= 4;
                break;
            default:
                break;
        }
    }

    /**
     * Row 0 resumes the field. Row 1 opens help with limits[14] pages, whose text is every second
     * entry of spriteFrames[16] from index 1. Row 2 opens sound settings and row 3 the
     * return-to-title prompt.
     */
    private void openSystemOption() {
        switch (systemOption) {
            case 0:
                setState(screenMode, (byte) 0);
                break;
            case 1:
                pageIndex = 0;
                allocateTextSlots(GameConfig.limits[14]);
                for (int i = 0; i < GameConfig.limits[14]; i++) {
                    setWrappedText(spriteFrames[16][i * 2 + 1], 152, 130, i);
                }
                setState(screenMode, (byte) 52);
                break;
            case 2:
                pageIndex = 0;
                setState(screenMode, (byte) 51);
                break;
            case 3:
                setState(screenMode, (byte) 75);
                break;
            default:
                break;
        }
    }

    /**
     * Row 0 turns sound on and restarts the current map's track if sound was off. Row 1 turns it
     * off and stops all sounds. -2 and -1 both toggle the row.
     */
    private void handleSoundKeys(int key) {
        switch (key) {
            case -7:
                setState(screenMode, (byte) 50);
                break;
            case -6:
            case -5:
                if (pageIndex == 0) {
                    if (!soundEnabled) {
                        soundEnabled = true;
                        prepareTrack(camera.mapId);
                        playMusic(musicTrack, -1);
                    }
                    break;
                }
                soundEnabled = false;
                stopAllSounds();
                break;
            case -2:
            case -1:
                pageIndex++;
                pageIndex %= 2;
                break;
            default:
                break;
        }
    }

    private void handleHelpKeys(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                setState(screenMode, (byte) 50);
                break;
            case -4:
                // Pages wrap over limits[14]; going back adds limits[14] - 1 to stay non-negative.
                pageIndex = (byte) (++pageIndex % GameConfig.limits[14]);
                break;
            case -3:
                pageIndex = (byte) ((pageIndex + (GameConfig.limits[14] - 1)) % GameConfig.limits[14]);
                break;
            default:
                break;
        }
    }

    /**
     * Once finishReady is set, any key except -2 resets the world and moves to the title screen in
     * state 1.
     */
    private void handleEndingKeys(int key) {
        if (key != -2 && finishReady) {
            finishReady = false;
            timer = 0;
            // The current map becomes previousMap so dispose can release its actors.
            camera.previousMap = camera.currentMap;
            mainGame.world.resetScript();
            mainGame.world.resetGame();
            mainGame.transition.start(this, mainGame.titleScreen, (byte) 1);
        }
    }

    /**
     * Confirm returns to mode 1, where processEvent stage 1 applies the row at scrollIndex. There
     * is no cancel key here.
     */
    private void handleChoiceKeys(int key) {
        switch (key) {
            case -6:
            case -5:
                setState(screenMode, (byte) 1);
                break;
            case -2:
                scrollIndex = moveCursor(-2, eventDefs[pendingEvent].branches.length, visibleRows, scrollIndex);
                break;
            case -1:
                scrollIndex = moveCursor(-1, eventDefs[pendingEvent].branches.length, visibleRows, scrollIndex);
                break;
            default:
                break;
        }
    }

    /**
     * -7 returns to the system menu. Confirm enters mode 64, which after six ticks resets and
     * opens the title screen in state 13.
     */
    private void handleReturnMenuKeys(int key) {
        switch (key) {
            case -7:
                setState(screenMode, (byte) 50);
                break;
            case -6:
            case -5:
                setState(screenMode, (byte) 64);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the running script and the interaction so the field is free, and puts commandIndex
     * back to 0 for the next startScript.
     */
    public void resetScript() {
        characters[leaderIndex].interactState = -1;
        commandIndex = 0;
        scriptDone = false;
        commands = null;
        focusActor = null;
    }

    /**
     * Clears party, money, inventory, the enemy pool and fade state for a new game. The pool's
     * entries are nulled before the array itself is dropped.
     */
    public void resetGame() {
        eventState = -1;
        partyCount = 0;
        fighterCount = 0;
        Hero.gold = 0;
        Hero.fame = 0;
        items.removeAllElements();
        itemList.removeAllElements();
        if (Enemy.pool != null) {
            for (int i = 0; i < Enemy.pool.length; i++) {
                Enemy.pool[i] = null;
            }
            Enemy.pool = null;
        }
        Enemy.cameraY = 0;
        Enemy.cameraX = 0;
        fading = false;
        fadeStep = 0;
    }

    /**
     * Focuses the map actor of that index, or clears the focus for -1.
     */
    public void focusActor(int index) {
        focusActor = index < 0 ? null : camera.currentMap.actors[index];
    }
}
