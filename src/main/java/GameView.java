/*
 * Provides the abstract base for the game's screens and the static state they share: the heroes
 * and party, the item bag, loaded images, wrapped text slots, save-slot summaries and music
 * players. Subclasses implement enter, update, key handling, render and dispose, and switch
 * sub-screens through setState, which calls transition before storing the new screenMode. The
 * inventory helpers keep the bag in items and rebuild the filtered itemList, which the list
 * drawers page through with scrollIndex and scrollTop, the two values moveCursor keeps in range.
 * Drawing goes onto a 240 by 320 screen through the static graphics field, the spriteRenderer
 * TextRenderer and SpriteCache, mostly by clipping fixed cells out of the imageBank sheets.
 * saveToSlot and loadRecord write and read one record store in a fixed field order, and
 * refreshSaveSlots reads the short summary at the head of each record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Much of the drawing code branches on viewId together with screenMode. Views with id 0 get the
 * rotating side tab menu and the shop and forge columns. Other views mostly get a plain filled
 * header strip in the same place, so a new view id falls into those plain branches unless the
 * checks are extended.
 */
abstract class GameView {
    /**
     * Set before any view runs. setState, drawTransition, the list markers and the dialog and
     * event screens reach the world, the frame counter and the battle screen through it, so none
     * of those methods can run while it is null.
     */
    static Game mainGame;
    /**
     * Every primitive helper draws through this Graphics, so it must hold the current paint target
     * before any draw call. fillRectangle, drawText and several others reset the clip to the full
     * 240 by 320 screen first, while drawClipped narrows it to its target box and leaves it
     * narrowed. A caller can therefore not count on the clip staying the same across a helper
     * call.
     */
    static Graphics graphics;
    /**
     * Cleared by setState on each state change, whatever the old and new ids are.
     */
    static boolean repaintPending;
    static boolean redrawScene;
    /**
     * Renders the glyph-line data kept in spriteFrames and textLines, and also wraps text for
     * setWrappedText and reports the line limit stored with each text slot.
     */
    static TextRenderer spriteRenderer;
    /**
     * Current sub-screen id. It changes only through setState within this class, and drawing code
     * compares it with fixed ids, for example mode 14 for the equip marks in drawVectorList and
     * modes 24 to 30 for the shop columns and prices in drawItemList.
     */
    byte screenMode;
    byte previousState;
    byte shopReturnState;
    byte focusIndex;
    /**
     * Tick counter that drawLoading advances once per call. It drives the reveal there, one new
     * line every 12 ticks.
     */
    int timer;
    /**
     * drawTransition fills the screen only on even values while view 0 is in mode 6, so the fill
     * is drawn on every other tick.
     */
    int transitionTicks;
    int itemCount;
    /**
     * Shared image sheets indexed by number. Helpers clip fixed cells out of them, such as the 9
     * by 11 selection marker at 12, the digit strip at 16 and the bar pieces at 0 and 17.
     * loadImages and unloadImages fill and clear arrays like these by index.
     */
    static Image[] imageBank;
    static Image[] buttonImages;
    static Image[] iconImages;
    static Image[] numberImages;
    static Image[] cgImages;
    static Image[] panelImages;
    /**
     * Pre-built glyph lines indexed by table and entry: table 4 is read by item id, table 2 by
     * skill id, tables 0 and 1 by unit nameId, and table 20 holds fixed labels used by many
     * screens.
     */
    static int[][][][] spriteFrames;
    /**
     * Wrapped text per slot, created by allocateTextSlots and filled by setWrappedText.
     * textLineCounts holds each slot's visible line limit and textScrollOffsets its scroll
     * position, and the three arrays are always indexed by the same slot number.
     */
    static int[][][][] textLines;
    static int[] textLineCounts;
    static int[] textScrollOffsets;
    int messageId;
    /**
     * Counted in twenty-fifths of a second, going by how drawSaveMenu divides it by 25, 1500 and
     * 90000 for seconds, minutes and hours.
     */
    static long playTime;
    /**
     * When false, playMusic returns at once, without stopping or changing whatever is already
     * playing.
     */
    public static boolean soundEnabled;
    static byte lastMusicId = -1;
    static byte musicTrack;
    public byte viewId;
    /**
     * Horizontal sway for menu markers. Indexed by frameCount / 4 % 4, it shifts the marker by -1,
     * 0, +1 and 0 pixels, one full cycle every 16 frames.
     */
    public byte[] cursorOffsets;
    /**
     * Summaries of the three save slots. savedLevels holds the first byte of each record, -1 for a
     * one-byte empty record, and drawSaveMenu shows a slot's level and map name only when that
     * byte is above 0.
     */
    public static byte[] savedLevels;
    public static long[] savedPlayTimes;
    public static short[] savedMapIds;
    /**
     * Slot under the save-menu cursor, 0 to 2. It indexes all three summary arrays and places the
     * highlight and the marker in drawSaveMenu.
     */
    public static byte saveSlot;
    public static boolean leftPressed;
    public static boolean listFocused;
    /**
     * Cursor index and first visible row of the current list. moveCursor returns the new index and
     * adjusts scrollTop, and the list drawers take the two as their selected and offset arguments.
     */
    public short scrollIndex;
    public short scrollTop;
    public byte itemCategory;
    public short savedScrollIndex;
    public short savedScrollTop;
    public byte savedCategory;
    public byte screenEffect;
    public int effectTimer;
    /**
     * Set by setListBox: the number of whole rows that fit and the pixel offsets that centre the
     * content inside the box. Every list drawer stops after visibleRows rows and adds both offsets
     * to each row position.
     */
    int visibleRows;
    int cellOriginX;
    int cellOriginY;
    static int animationPhase;
    /**
     * One player per music id, sized by GameConfig.limits[13] and created only when first needed.
     * currentPlayerIndex is the id last started by playMusic, -1 when there is none.
     */
    public static Player[] players;
    public static int currentPlayerIndex;
    public static int currentLoopCount;
    /**
     * All heroes, indexed by hero id. partyMembers holds hero ids, of which the first partyCount
     * entries are in use, and leaderIndex picks the hero whose level, position and facing go into
     * a save.
     */
    public static Hero[] characters;
    public static short[] partyMembers;
    public static int partyCount;
    public static int fighterCount;
    public static short leaderIndex;
    /**
     * The item the shop list cursor is on. drawItemList shows its full price in modes 24, 26, 28
     * and 29 and a quarter of it in modes 25, 27 and 30.
     */
    public static Item hoveredItem;
    /**
     * The bag. Entries with the same id stack through count, capped at 99, except gear of types 0
     * to 7 that is no hero's starting gear; each such piece keeps its own entry and so its own
     * socket and bonus values.
     */
    public static Vector items;
    /**
     * Filtered view of the bag. Each list* method with an int or no argument clears and refills
     * it, while the short[] variants only append, and drawEquipList, drawItemList and
     * drawForgeScreen page through it.
     */
    public static Vector itemList;
    /**
     * Scratch state shared by the static inventory helpers. Each helper overwrites these fields
     * and sets currentItem back to null before returning, so a caller cannot keep a value in them
     * across a helper call.
     */
    public static Enumeration itemEnumerator;
    public static Item currentItem;
    public static Item targetItem;
    public static Item baseItem;

    public GameView() {
        this.cursorOffsets = new byte[]{-1, 0, 1, 0};
        this.screenEffect = 0;
        this.effectTimer = -1;
    }

    public abstract void enter(Game game);

    public abstract void update();

    public abstract void transition(byte fromState, byte toState);

    /**
     * Returns null when the resource can't be read, so an image array filled this way may hold
     * null entries that a later draw call would receive.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * Drops the references at the listed indices so the images can be collected. Negative entries
     * are skipped, which lets one index table with -1 padding serve both this method and
     * loadImages.
     */
    public void unloadImages(Image[] images, int[] indices) {
        int i = 0;
        while (i < indices.length) {
            if (indices[i] >= 0) {
                images[indices[i]] = null;
            }
            ++i;
        }
    }

    /**
     * Loads /folder/index.png for each non-negative index whose entry is still null, so images
     * already present are reused. For folder "ui" and indices {3, -1, 3}, only /ui/3.png is read,
     * and only once. A failed load leaves null in place, and the next call tries that index again.
     */
    public void loadImages(Image[] images, int[] indices, String folder) {
        int i = 0;
        while (i < indices.length) {
            if (indices[i] >= 0 && images[indices[i]] == null) {
                images[indices[i]] = GameView.loadImage(new StringBuffer().append("/").append(folder).append("/").append(indices[i]).append(".png").toString());
            }
            ++i;
        }
    }

    public abstract void handleKey(int key);

    public abstract void handleKeyReleased(int key);

    public abstract void render();

    public abstract void dispose();

    /**
     * transition runs before screenMode changes, so it still sees the old id. Entering state 0 on
     * view 0 also clears the world's focused actor.
     */
    public void setState(byte fromState, byte toState) {
        this.transition(fromState, toState);
        this.screenMode = toState;
        repaintPending = false;
        if (this.viewId == 0 && toState == 0) {
            GameView.mainGame.world.focusActor(-1);
        }
    }

    /**
     * Moves a list cursor for the four direction keys and updates scrollTop so the cursor
     * stays inside a window of `visible` rows. The index wraps at both ends. With count 0 or less,
     * or any other key, the index is returned unchanged.
     */
    public short moveCursor(int key, int count, int visible, short index) {
        switch (key) {
            case -1: 
            case -3: {
                if (count <= 0) break;
                // Steps back with wrap-around by adding count - 1 instead of subtracting 1, which
                // keeps the remainder non-negative: count 10 from index 0 gives (0 + 9) % 10 = 9.
                index = (short)((index + count - 1) % count);
                // Reaching the first entry snaps the window back to the top.
                if (index == 0) {
                    this.scrollTop = 0;
                    break;
                }
                // Wrapping to the last entry shows the final page: count 10 and visible 5 give
                // scrollTop 5. A list shorter than the window keeps scrollTop 0, since count -
                // visible would be negative.
                if (index == count - 1) {
                    this.scrollTop = (short)(count - visible);
                    if (count >= visible) break;
                    this.scrollTop = 0;
                    break;
                }
                // Otherwise the window scrolls up one row when the cursor lands on the top visible
                // row, or on the row just above it when fewer than 3 rows are visible. With
                // visible 5 and scrollTop 3, moving from 4 to 3 gives scrollTop 2, so one row
                // above the cursor stays in view.
                if (index != (visible < 3 ? this.scrollTop - 1 : this.scrollTop) || this.scrollTop <= 0) break;
                --this.scrollTop;
                break;
            }
            case -2: 
            case -4: {
                if (count <= 0) break;
                // Steps forward with wrap-around: index 9 of 10 returns to 0.
                index = (short)((index + 1) % count);
                if (index == count - 1) {
                    this.scrollTop = (short)(count - visible);
                    if (count >= visible) break;
                    this.scrollTop = 0;
                    break;
                }
                if (index == 0) {
                    this.scrollTop = 0;
                    break;
                }
                // Scrolls down one row once the cursor passes the second-to-last visible row, but
                // never beyond the last page. With visible 5 and scrollTop 0, moving from 3 to 4
                // gives 4 - 0 > 3, so scrollTop becomes 1; once scrollTop is count - visible it no
                // longer moves.
                if (index - this.scrollTop <= visible - 2 || this.scrollTop >= count - visible) break;
                ++this.scrollTop;
            }
        }
        return index;
    }

    public static void addItem(short itemId) {
        boolean added = true;
        // An empty bag skips the search and adds a fresh entry straight away.
        if (items.size() != 0) {
            GameView.itemEnumerator = items.elements();
            while (GameView.itemEnumerator.hasMoreElements()) {
                GameView.currentItem = (Item)GameView.itemEnumerator.nextElement();
                // Only the first entry with this id is examined, since the loop breaks after it
                // whether it stacked or not.
                if (itemId != GameView.currentItem.id) continue;
                // gear that is no hero's starting gear gets its own entry, everything else stacks
                boolean found = true;
                if (GameView.currentItem.type == 0 || GameView.currentItem.type == 1 || GameView.currentItem.type == 2 || GameView.currentItem.type == 3 || GameView.currentItem.type == 4 || GameView.currentItem.type == 5 || GameView.currentItem.type == 6 || GameView.currentItem.type == 7) {
                    for (int i = 0; i < characters.length; ++i) {
                        if (GameView.currentItem.id != characters[i].slot1DefaultId && GameView.currentItem.id != characters[i].slot2DefaultId && GameView.currentItem.id != characters[i].slot3DefaultId && GameView.currentItem.id != characters[i].slot4DefaultId) continue;
                        found = false;
                        break;
                    }
                } else {
                    found = false;
                }
                if (!found) {
                    added = false;
                    // A stack already at 99 takes the copy without growing: added is false by now,
                    // so no new entry is made either and the copy is lost.
                    if (GameView.currentItem.count < 99) {
                        ++GameView.currentItem.count;
                    }
                }
                break;
            }
            // Reached with added still true when no entry had this id or the match was gear that
            // doesn't stack; the new Item is filled by load(itemId).
            if (added) {
                GameView.currentItem = new Item();
                GameView.currentItem.load(itemId);
                items.addElement(GameView.currentItem);
            }
        } else {
            GameView.currentItem = new Item();
            GameView.currentItem.load(itemId);
            items.addElement(GameView.currentItem);
        }
        GameView.currentItem = null;
    }

    /**
     * Works like addItem(short), but the object itself becomes the new entry, so later changes
     * to it show in the bag. When it stacks, only the existing entry's count changes and the
     * object is not kept.
     */
    public static void addItem(Item item) {
        boolean added = true;
        if (items.size() != 0) {
            GameView.itemEnumerator = items.elements();
            while (GameView.itemEnumerator.hasMoreElements()) {
                GameView.currentItem = (Item)GameView.itemEnumerator.nextElement();
                // Unlike addItem(short), the gear test reads the incoming item's type, while count
                // is still raised on the matched bag entry.
                if (item.id != GameView.currentItem.id) continue;
                boolean found = true;
                if (item.type == 0 || item.type == 1 || item.type == 2 || item.type == 3 || item.type == 4 || item.type == 5 || item.type == 6 || item.type == 7) {
                    for (int i = 0; i < characters.length; ++i) {
                        if (item.id != characters[i].slot1DefaultId && item.id != characters[i].slot2DefaultId && item.id != characters[i].slot3DefaultId && item.id != characters[i].slot4DefaultId) continue;
                        found = false;
                        break;
                    }
                } else {
                    found = false;
                }
                if (!found) {
                    added = false;
                    if (GameView.currentItem.count < 99) {
                        ++GameView.currentItem.count;
                    }
                }
                break;
            }
            if (added) {
                // The caller's object is stored itself, so pieces handed back by equipItem and
                // detachItem keep their socket and bonus values in the bag.
                items.addElement(item);
            }
        } else {
            items.addElement(item);
        }
        GameView.currentItem = null;
    }

    /**
     * Takes one copy from the first entry with this id: a count above 1 is decremented, otherwise
     * the entry leaves the bag. An id that isn't present changes nothing. The loop stops right
     * after removeElement, so the enumeration is not read again once the vector has changed.
     */
    public static void removeItemById(short itemId) {
        GameView.itemEnumerator = items.elements();
        while (GameView.itemEnumerator.hasMoreElements()) {
            GameView.currentItem = (Item)GameView.itemEnumerator.nextElement();
            if (itemId != GameView.currentItem.id) continue;
            if (GameView.currentItem.count > 1) {
                --GameView.currentItem.count;
                break;
            }
            items.removeElement(GameView.currentItem);
            break;
        }
        GameView.currentItem = null;
    }

    /**
     * Works like removeItemById but matches the exact object, so among several unstacked pieces
     * sharing one id it takes the chosen one.
     */
    public static void removeItem(Item item) {
        GameView.itemEnumerator = items.elements();
        while (GameView.itemEnumerator.hasMoreElements()) {
            GameView.currentItem = (Item)GameView.itemEnumerator.nextElement();
            if (item != GameView.currentItem) continue;
            if (GameView.currentItem.count > 1) {
                --GameView.currentItem.count;
                break;
            }
            items.removeElement(GameView.currentItem);
            break;
        }
        GameView.currentItem = null;
    }

    /**
     * Tests identity, not id: a separate Item loaded with the same id is not found.
     */
    public static boolean hasItem(Item item) {
        GameView.itemEnumerator = items.elements();
        while (GameView.itemEnumerator.hasMoreElements()) {
            GameView.currentItem = (Item)GameView.itemEnumerator.nextElement();
            if (item != GameView.currentItem) continue;
            GameView.currentItem = null;
            return true;
        }
        GameView.currentItem = null;
        return false;
    }

    /**
     * Rebuilds itemList for the first equipment slot. A slot below characters.length lists that
     * hero's choices. characters.length lists each party member's equipped non-starting piece
     * followed by the bag, and characters.length + 1 lists only the bag. characters.length + 2
     * lists pieces with a free socket, and characters.length + 3 lists pieces with at least one
     * filled socket. Starting gear of any hero is never taken from the bag.
     */
    public static void listWeapons(int slot) {
        if (!itemList.isEmpty()) {
            itemList.removeAllElements();
        }
        GameView.itemEnumerator = items.elements();
        if (slot < characters.length) {
            // A hero wearing a piece other than the starting one gets a fresh copy of the starting
            // piece, loaded by id, listed first and then the worn piece. A hero in starting gear
            // gets only the worn piece before the bag entries.
            if (characters[slot] != null && characters[slot].slot1Item != null) {
                if (characters[slot].slot1Id != characters[slot].slot1DefaultId) {
                    GameView.currentItem = new Item();
                    GameView.currentItem.load(characters[slot].slot1DefaultId);
                    itemList.addElement(GameView.currentItem);
                }
                itemList.addElement(characters[slot].slot1Item);
            }
        } else if (slot == characters.length) {
            for (int i = 0; i < GameView.partyCount; ++i) {
                // Checks the first partyCount party members; heroes in their starting piece add
                // nothing. drawVectorList counts the same heroes to decide how many leading rows
                // to mark as worn.
                if (characters[GameView.partyMembers[i]] == null || characters[GameView.partyMembers[i]].slot1Id == characters[GameView.partyMembers[i]].slot1DefaultId) continue;
                itemList.addElement(characters[GameView.partyMembers[i]].slot1Item);
            }
        }
        while (GameView.itemEnumerator.hasMoreElements()) {
            GameView.currentItem = (Item)GameView.itemEnumerator.nextElement();
            if (slot < characters.length) {
                // For a single hero, a bag piece must match that hero's slot type and is never the
                // hero's own starting piece.
                if (GameView.currentItem.type != characters[slot].slot1Type || GameView.currentItem.id == characters[slot].slot1DefaultId) continue;
                itemList.addElement(GameView.currentItem);
                continue;
            }
            // Slots characters.length and characters.length + 1 share this filter: the nested test
            // admits bag types 0, 1 and 2 only, and the loop below then drops any hero's first
            // starting piece.
            if (slot <= characters.length + 1) {
                if (GameView.currentItem.type != 0 && GameView.currentItem.type != 1) {
                    if (GameView.currentItem.type != 2) continue;
                }
                boolean found = false;
                for (int i = 0; i < characters.length; ++i) {
                    if (GameView.currentItem.id != characters[i].slot1DefaultId) continue;
                    found = true;
                    break;
                }
                if (found) continue;
                itemList.addElement(GameView.currentItem);
                continue;
            }
            if (slot == characters.length + 2) {
                // Needs at least one socket with one still free: socketCount 2 with socketsUsed 2
                // is left out, and socketCount 0 is never listed.
                if ((GameView.currentItem.type != 0 && GameView.currentItem.type != 1 && GameView.currentItem.type != 2) || GameView.currentItem.socketCount <= 0 || GameView.currentItem.socketsUsed >= GameView.currentItem.socketCount) continue;
                itemList.addElement(GameView.currentItem);
                continue;
            }
            if (slot != characters.length + 3) continue;
            // Lists pieces of types 0 to 2 with one or more filled sockets, which are the ones
            // detachItem can take a socketed piece from.
            if (GameView.currentItem.type != 0 && GameView.currentItem.type != 1 && GameView.currentItem.type != 2 || GameView.currentItem.socketsUsed <= 0) continue;
            itemList.addElement(GameView.currentItem);
        }
        GameView.currentItem = null;
    }

    /**
     * Same scheme as listWeapons for the second slot, with bag types 3 and 4.
     */
    public static void listArmors(int slot) {
        if (!itemList.isEmpty()) {
            itemList.removeAllElements();
        }
        GameView.itemEnumerator = items.elements();
        if (slot < characters.length) {
            // Same order as listWeapons: the starting copy when the worn piece differs from it,
            // then the worn piece, here from the second slot fields.
            if (characters[slot] != null && characters[slot].slot2Item != null) {
                if (characters[slot].slot2Id != characters[slot].slot2DefaultId) {
                    GameView.currentItem = new Item();
                    GameView.currentItem.load(characters[slot].slot2DefaultId);
                    itemList.addElement(GameView.currentItem);
                }
                itemList.addElement(characters[slot].slot2Item);
            }
        } else if (slot == characters.length) {
            for (int i = 0; i < GameView.partyCount; ++i) {
                if (characters[GameView.partyMembers[i]] == null || characters[GameView.partyMembers[i]].slot2Id == characters[GameView.partyMembers[i]].slot2DefaultId) continue;
                itemList.addElement(characters[GameView.partyMembers[i]].slot2Item);
            }
        }
        while (GameView.itemEnumerator.hasMoreElements()) {
            GameView.currentItem = (Item)GameView.itemEnumerator.nextElement();
            if (slot < characters.length) {
                if (GameView.currentItem.type != characters[slot].slot2Type || GameView.currentItem.id == characters[slot].slot2DefaultId) continue;
                itemList.addElement(GameView.currentItem);
                continue;
            }
            if (slot <= characters.length + 1) {
                // Types 3 and 4 are this slot's bag types; the loop below leaves out any hero's
                // second starting piece.
                if (GameView.currentItem.type != 3 && GameView.currentItem.type != 4) continue;
                boolean found = false;
                for (int i = 0; i < characters.length; ++i) {
                    if (GameView.currentItem.id != characters[i].slot2DefaultId) continue;
                    found = true;
                    break;
                }
                if (found) continue;
                itemList.addElement(GameView.currentItem);
                continue;
            }
            if (slot == characters.length + 2) {
                if ((GameView.currentItem.type != 3 && GameView.currentItem.type != 4) || GameView.currentItem.socketCount <= 0 || GameView.currentItem.socketsUsed >= GameView.currentItem.socketCount) continue;
                itemList.addElement(GameView.currentItem);
                continue;
            }
            if (slot != characters.length + 3) continue;
            if (GameView.currentItem.type != 3 && GameView.currentItem.type != 4 || GameView.currentItem.socketsUsed <= 0) continue;
            itemList.addElement(GameView.currentItem);
        }
        GameView.currentItem = null;
    }

    /**
     * Same scheme as listWeapons for the third slot, with bag types 5 and 6.
     */
    public static void listHeadgear(int slot) {
        if (!itemList.isEmpty()) {
            itemList.removeAllElements();
        }
        GameView.itemEnumerator = items.elements();
        if (slot < characters.length) {
            // Same order as listWeapons, on the third slot fields.
            if (characters[slot] != null && characters[slot].slot3Item != null) {
                if (characters[slot].slot3Id != characters[slot].slot3DefaultId) {
                    GameView.currentItem = new Item();
                    GameView.currentItem.load(characters[slot].slot3DefaultId);
                    itemList.addElement(GameView.currentItem);
                }
                itemList.addElement(characters[slot].slot3Item);
            }
        } else if (slot == characters.length) {
            for (int i = 0; i < GameView.partyCount; ++i) {
                if (characters[GameView.partyMembers[i]] == null || characters[GameView.partyMembers[i]].slot3Id == characters[GameView.partyMembers[i]].slot3DefaultId) continue;
                itemList.addElement(characters[GameView.partyMembers[i]].slot3Item);
            }
        }
        while (GameView.itemEnumerator.hasMoreElements()) {
            GameView.currentItem = (Item)GameView.itemEnumerator.nextElement();
            if (slot < characters.length) {
                if (GameView.currentItem.type != characters[slot].slot3Type || GameView.currentItem.id == characters[slot].slot3DefaultId) continue;
                itemList.addElement(GameView.currentItem);
                continue;
            }
            if (slot <= characters.length + 1) {
                // Types 5 and 6 are this slot's bag types; any hero's third starting piece is left
                // out.
                if (GameView.currentItem.type != 5 && GameView.currentItem.type != 6) continue;
                boolean found = false;
                for (int i = 0; i < characters.length; ++i) {
                    if (GameView.currentItem.id != characters[i].slot3DefaultId) continue;
                    found = true;
                    break;
                }
                if (found) continue;
                itemList.addElement(GameView.currentItem);
                continue;
            }
            if (slot == characters.length + 2) {
                if ((GameView.currentItem.type != 5 && GameView.currentItem.type != 6) || GameView.currentItem.socketCount <= 0 || GameView.currentItem.socketsUsed >= GameView.currentItem.socketCount) continue;
                itemList.addElement(GameView.currentItem);
                continue;
            }
            if (slot != characters.length + 3) continue;
            if (GameView.currentItem.type != 5 && GameView.currentItem.type != 6 || GameView.currentItem.socketsUsed <= 0) continue;
            itemList.addElement(GameView.currentItem);
        }
        GameView.currentItem = null;
    }

    /**
     * Same scheme as listWeapons for the fourth slot, with bag type 7.
     */
    public static void listAccessories(int slot) {
        if (!itemList.isEmpty()) {
            itemList.removeAllElements();
        }
        GameView.itemEnumerator = items.elements();
        if (slot < characters.length) {
            // Same order as listWeapons, on the fourth slot fields.
            if (characters[slot] != null && characters[slot].slot4Item != null) {
                if (characters[slot].slot4Id != characters[slot].slot4DefaultId) {
                    GameView.currentItem = new Item();
                    GameView.currentItem.load(characters[slot].slot4DefaultId);
                    itemList.addElement(GameView.currentItem);
                }
                itemList.addElement(characters[slot].slot4Item);
            }
        } else if (slot == characters.length) {
            for (int i = 0; i < GameView.partyCount; ++i) {
                if (characters[GameView.partyMembers[i]] == null || characters[GameView.partyMembers[i]].slot4Id == characters[GameView.partyMembers[i]].slot4DefaultId) continue;
                itemList.addElement(characters[GameView.partyMembers[i]].slot4Item);
            }
        }
        while (GameView.itemEnumerator.hasMoreElements()) {
            GameView.currentItem = (Item)GameView.itemEnumerator.nextElement();
            if (slot < characters.length) {
                if (GameView.currentItem.type != characters[slot].slot4Type || GameView.currentItem.id == characters[slot].slot4DefaultId) continue;
                itemList.addElement(GameView.currentItem);
                continue;
            }
            if (slot <= characters.length + 1) {
                // Type 7 is the only bag type for this slot; any hero's fourth starting piece is
                // left out.
                if (GameView.currentItem.type != 7) continue;
                boolean found = false;
                for (int i = 0; i < characters.length; ++i) {
                    if (GameView.currentItem.id != characters[i].slot4DefaultId) continue;
                    found = true;
                    break;
                }
                if (found) continue;
                itemList.addElement(GameView.currentItem);
                continue;
            }
            if (slot == characters.length + 2) {
                if (GameView.currentItem.type != 7 || GameView.currentItem.socketCount <= 0 || GameView.currentItem.socketsUsed >= GameView.currentItem.socketCount) continue;
                itemList.addElement(GameView.currentItem);
                continue;
            }
            // Here the last mode's test is folded into one condition: anything other than a type 7
            // piece with a filled socket in mode characters.length + 3 is skipped.
            if (slot != characters.length + 3 || GameView.currentItem.type != 7 || GameView.currentItem.socketsUsed <= 0) continue;
            itemList.addElement(GameView.currentItem);
        }
        GameView.currentItem = null;
    }

    /**
     * Category 0 lists all material types 13 to 16 and categories 1 to 4 pick one type each in
     * that order; any other category leaves itemList empty.
     */
    public static void listMaterials(int category) {
        if (!itemList.isEmpty()) {
            itemList.removeAllElements();
        }
        for (int i = 0; i < items.size(); ++i) {
            GameView.currentItem = (Item)items.elementAt(i);
            switch (category) {
                case 0: {
                    // The continue here and the break statements in the other cases both just move
                    // on to the next bag entry.
                    if (GameView.currentItem.type != 13 && GameView.currentItem.type != 14 && GameView.currentItem.type != 15 && GameView.currentItem.type != 16) continue;
                    itemList.addElement(GameView.currentItem);
                    break;
                }
                case 1: {
                    if (GameView.currentItem.type != 13) break;
                    itemList.addElement(GameView.currentItem);
                    break;
                }
                case 2: {
                    if (GameView.currentItem.type != 14) break;
                    itemList.addElement(GameView.currentItem);
                    break;
                }
                case 3: {
                    if (GameView.currentItem.type != 15) break;
                    itemList.addElement(GameView.currentItem);
                    break;
                }
                case 4: {
                    if (GameView.currentItem.type != 16) break;
                    itemList.addElement(GameView.currentItem);
                    break;
                }
            }
        }
        GameView.currentItem = null;
    }

    /**
     * Rebuilds itemList with the bag entries of type 12 only, in bag order; useItem subtracts the
     * hp and mp bonuses of this type instead of adding them.
     */
    public static void listThrowables() {
        if (!itemList.isEmpty()) {
            itemList.removeAllElements();
        }
        for (int i = 0; i < items.size(); ++i) {
            GameView.currentItem = (Item)items.elementAt(i);
            switch (GameView.currentItem.type) {
                case 12: {
                    itemList.addElement(GameView.currentItem);
                    break;
                }
            }
        }
        GameView.currentItem = null;
    }

    /**
     * Rebuilds itemList with the bag entries of type 17 only, in bag order.
     */
    public static void listKeyItems() {
        if (!itemList.isEmpty()) {
            itemList.removeAllElements();
        }
        for (int i = 0; i < items.size(); ++i) {
            GameView.currentItem = (Item)items.elementAt(i);
            switch (GameView.currentItem.type) {
                case 17: {
                    itemList.addElement(GameView.currentItem);
                    break;
                }
            }
        }
        GameView.currentItem = null;
    }

    /**
     * Rebuilds itemList with types 8 to 11, in bag order; useItem treats type 10 as a lasting stat
     * raise and type 11 as setting buffed.
     */
    public static void listPotions() {
        if (!itemList.isEmpty()) {
            itemList.removeAllElements();
        }
        for (int i = 0; i < items.size(); ++i) {
            GameView.currentItem = (Item)items.elementAt(i);
            switch (GameView.currentItem.type) {
                case 8: 
                case 9: 
                case 10: 
                case 11: {
                    itemList.addElement(GameView.currentItem);
                    break;
                }
            }
        }
        GameView.currentItem = null;
    }

    /**
     * ids[0] is an item id and ids[1] its type. A new copy is appended without clearing
     * itemList, so several of these calls can build one list from a table.
     */
    public static void listWeapons(short[] ids) {
        if (ids[1] == 0 || ids[1] == 1 || ids[1] == 2) {
            GameView.currentItem = new Item();
            GameView.currentItem.load(ids[0]);
            itemList.addElement(GameView.currentItem);
        }
        GameView.currentItem = null;
    }

    /**
     * Appends a fresh copy only for types 3 and 4; any other type leaves itemList unchanged.
     */
    public static void listArmors(short[] ids) {
        if (ids[1] == 3 || ids[1] == 4) {
            GameView.currentItem = new Item();
            GameView.currentItem.load(ids[0]);
            itemList.addElement(GameView.currentItem);
        }
        GameView.currentItem = null;
    }

    /**
     * Appends a fresh copy only for types 5 and 6.
     */
    public static void listHeadgear(short[] ids) {
        if (ids[1] == 5 || ids[1] == 6) {
            GameView.currentItem = new Item();
            GameView.currentItem.load(ids[0]);
            itemList.addElement(GameView.currentItem);
        }
        GameView.currentItem = null;
    }

    /**
     * Appends a fresh copy only for type 7.
     */
    public static void listAccessories(short[] ids) {
        if (ids[1] == 7) {
            GameView.currentItem = new Item();
            GameView.currentItem.load(ids[0]);
            itemList.addElement(GameView.currentItem);
        }
        GameView.currentItem = null;
    }

    /**
     * Appends a fresh copy only for types 8 to 11.
     */
    public static void listPotions(short[] ids) {
        if (ids[1] == 8 || ids[1] == 9 || ids[1] == 10 || ids[1] == 11) {
            GameView.currentItem = new Item();
            GameView.currentItem.load(ids[0]);
            itemList.addElement(GameView.currentItem);
        }
        GameView.currentItem = null;
    }

    /**
     * Appends a fresh copy only for material types 13 to 16.
     */
    public static void listMaterials(short[] ids) {
        if (ids[1] == 13 || ids[1] == 14 || ids[1] == 15 || ids[1] == 16) {
            GameView.currentItem = new Item();
            GameView.currentItem.load(ids[0]);
            itemList.addElement(GameView.currentItem);
        }
        GameView.currentItem = null;
    }

    /**
     * Appends a fresh copy only for type 12.
     */
    public static void listThrowables(short[] ids) {
        if (ids[1] == 12) {
            GameView.currentItem = new Item();
            GameView.currentItem.load(ids[0]);
            itemList.addElement(GameView.currentItem);
        }
        GameView.currentItem = null;
    }

    /**
     * Leaves menuItems with a single 0 entry, which drawQuestScreen shows as one row.
     */
    public static void buildQuestList() {
        GameScreen.menuItems = new byte[1];
        GameScreen.menuItems[0] = 0;
    }

    public static void equipItem(Item item) {
        Item old = null;
        // The target slot is the first of the four whose slot type equals item.type, checked in
        // order 1 to 4. When none matches, old stays null and no slot changes.
        if (item.type == GameScreen.selectedUnit.slot1Type) {
            old = GameScreen.selectedUnit.slot1Item;
            GameScreen.selectedUnit.slot1Item = item;
            GameScreen.selectedUnit.slot1Id = item.id;
        } else if (item.type == GameScreen.selectedUnit.slot2Type) {
            old = GameScreen.selectedUnit.slot2Item;
            GameScreen.selectedUnit.slot2Item = item;
            GameScreen.selectedUnit.slot2Id = item.id;
        } else if (item.type == GameScreen.selectedUnit.slot3Type) {
            old = GameScreen.selectedUnit.slot3Item;
            GameScreen.selectedUnit.slot3Item = item;
            GameScreen.selectedUnit.slot3Id = item.id;
        } else if (item.type == GameScreen.selectedUnit.slot4Type) {
            old = GameScreen.selectedUnit.slot4Item;
            GameScreen.selectedUnit.slot4Item = item;
            GameScreen.selectedUnit.slot4Id = item.id;
        }
        // The replaced piece goes back to the bag with its own state, and its bonuses come off
        // before the new ones go on. For an accessory the effect is cleared and its power removed,
        // so the accessory values never hold both pieces' power at once.
        if (old != null) {
            GameView.addItem(old);
            GameScreen.selectedUnit.maxHp -= old.hpBonus;
            GameScreen.selectedUnit.maxMp -= old.mpBonus;
            GameScreen.selectedUnit.attack -= old.attackBonus;
            GameScreen.selectedUnit.defense -= old.defenseBonus;
            GameScreen.selectedUnit.magicAttack -= old.magicAttackBonus;
            GameScreen.selectedUnit.magicDefense -= old.magicDefenseBonus;
            GameScreen.selectedUnit.agility -= old.agilityBonus;
            GameScreen.selectedUnit.luck -= old.luckBonus;
            if (old.type == 7) {
                GameScreen.selectedUnit.accessoryEffect = 0;
                GameScreen.selectedUnit.accessoryPower -= old.effectPower;
            }
        }
        // The new piece leaves the bag by identity, taking one from its count or removing its
        // entry.
        GameView.removeItem(item);
        GameScreen.selectedUnit.maxHp += item.hpBonus;
        GameScreen.selectedUnit.maxMp += item.mpBonus;
        GameScreen.selectedUnit.attack += item.attackBonus;
        GameScreen.selectedUnit.defense += item.defenseBonus;
        GameScreen.selectedUnit.magicAttack += item.magicAttackBonus;
        GameScreen.selectedUnit.magicDefense += item.magicDefenseBonus;
        GameScreen.selectedUnit.agility += item.agilityBonus;
        GameScreen.selectedUnit.luck += item.luckBonus;
        if (item.type == 7) {
            GameScreen.selectedUnit.accessoryEffect = item.effect;
            GameScreen.selectedUnit.accessoryPower += item.effectPower;
        }
        // recalcStats runs after all bonus changes; then hp and mp are clamped into 0 to the new
        // maximums, so hp 120 against a new maxHp of 100 becomes 100.
        GameScreen.selectedUnit.recalcStats();
        GameScreen.selectedUnit.hp = Math.max(0, Math.min(GameScreen.selectedUnit.hp, GameScreen.selectedUnit.maxHp));
        GameScreen.selectedUnit.mp = (short)Math.max(0, Math.min(GameScreen.selectedUnit.mp, GameScreen.selectedUnit.maxMp));
    }

    public static void useItem(Vector units, Item item) {
        for (int i = 0; i < units.size(); ++i) {
            Unit unit = (Unit)units.elementAt(i);
            // Type 11 only sets buffed; its hp and mp bonuses still apply below like any other
            // type.
            if (item.type == 11) {
                unit.buffed = true;
            }
            // Type 10 raises maximums and stats for good, skipping zero bonuses, and for heroes
            // (side 0) recalcStats runs afterwards.
            if (item.type == 10) {
                if (item.hpBonus != 0) {
                    unit.maxHp += item.hpBonus;
                }
                if (item.mpBonus != 0) {
                    unit.maxMp += item.mpBonus;
                }
                if (item.attackBonus != 0) {
                    unit.attack += item.attackBonus;
                }
                if (item.defenseBonus != 0) {
                    unit.defense += item.defenseBonus;
                }
                if (item.magicAttackBonus != 0) {
                    unit.magicAttack += item.magicAttackBonus;
                }
                if (item.magicDefenseBonus != 0) {
                    unit.magicDefense += item.magicDefenseBonus;
                }
                if (item.agilityBonus != 0) {
                    unit.agility += item.agilityBonus;
                }
                if (item.luckBonus != 0) {
                    unit.luck += item.luckBonus;
                }
                if (unit.side == 0) {
                    ((Hero)unit).recalcStats();
                }
            }
            // Every type then adds its hp and mp bonus, except type 12, which subtracts them:
            // hpBonus 40 takes a unit from 100 to 60. The clamp keeps both in 0 to the maximum, so
            // a heal of 50 at 80 of 100 gives 100.
            unit.hp += (item.type != 12 ? item.hpBonus : -item.hpBonus);
            unit.mp += (item.type != 12 ? item.mpBonus : -item.mpBonus);
            unit.hp = Math.max(0, Math.min(unit.hp, unit.maxHp));
            unit.mp = (short)Math.max(0, Math.min(unit.mp, unit.maxMp));
        }
        // One copy leaves the bag however many units were affected, matched by id rather than by
        // object.
        GameView.removeItemById(item.id);
    }

    public static void forgeItem(Item item, int slot, Item source) {
        // Does nothing once every socket is filled. The socket receives a new Item loaded from
        // source's id rather than the bag entry, and one copy of source then leaves the bag.
        if (item.socketsUsed < item.socketCount) {
            ++item.socketsUsed;
            Item child = new Item();
            child.load(source.id);
            item.sockets[slot] = child;
            item.hpBonus += item.sockets[slot].hpBonus;
            item.mpBonus += item.sockets[slot].mpBonus;
            item.attackBonus += item.sockets[slot].attackBonus;
            item.defenseBonus += item.sockets[slot].defenseBonus;
            item.magicAttackBonus += item.sockets[slot].magicAttackBonus;
            item.magicDefenseBonus += item.sockets[slot].magicDefenseBonus;
            item.agilityBonus += item.sockets[slot].agilityBonus;
            item.luckBonus += item.sockets[slot].luckBonus;
            // The socketed piece's effect replaces the host's, while effectPower adds to it like
            // the stat bonuses.
            item.effect = item.sockets[slot].effect;
            item.effectPower += item.sockets[slot].effectPower;
            GameView.removeItem(source);
        }
    }

    /**
     * Unsocketing removes the bonuses of sockets[slot] from the host, each floored at 0. The piece
     * goes back to the bag, and the effect is cleared only once no socket
     * stays filled.
     */
    public static void detachItem(Item item, int slot) {
        // socketsUsed drops before the effect check, so the effect clears only when this was the
        // last filled socket. Each bonus is floored at 0: host attack 5 minus socket attack 8
        // stays 0 rather than going negative.
        if (item.socketsUsed > 0) {
            --item.socketsUsed;
            item.hpBonus = (short)Math.max(0, item.hpBonus - item.sockets[slot].hpBonus);
            item.mpBonus = (short)Math.max(0, item.mpBonus - item.sockets[slot].mpBonus);
            item.attackBonus = (short)Math.max(0, item.attackBonus - item.sockets[slot].attackBonus);
            item.defenseBonus = (short)Math.max(0, item.defenseBonus - item.sockets[slot].defenseBonus);
            item.magicAttackBonus = (short)Math.max(0, item.magicAttackBonus - item.sockets[slot].magicAttackBonus);
            item.magicDefenseBonus = (short)Math.max(0, item.magicDefenseBonus - item.sockets[slot].magicDefenseBonus);
            item.agilityBonus = (short)Math.max(0, item.agilityBonus - item.sockets[slot].agilityBonus);
            item.luckBonus = (short)Math.max(0, item.luckBonus - item.sockets[slot].luckBonus);
            if (item.socketsUsed == 0) {
                item.effect = 0;
            }
            item.effectPower = (byte)Math.max(0, item.effectPower - item.sockets[slot].effectPower);
            // The socketed copy itself goes back to the bag through addItem(Item) before the
            // socket is emptied.
            GameView.addItem(item.sockets[slot]);
            item.sockets[slot] = null;
        }
    }

    public void castSkill(Unit source, Unit target, int skillId) {
        int total = 0;
        // Only effects whose effect type has kind 1 add to the heal; each adds Formula.healAmount
        // for the caster and the effect's second value.
        for (int i = 0; i < GameConfig.skills[skillId].effectCount; ++i) {
            if (GameConfig.effectTypes[GameConfig.skills[skillId].effects[i][0]].kind != 1) continue;
            total += Formula.healAmount(source, GameConfig.skills[skillId].effects[i][1]);
        }
        // The heal is capped at maxHp, and the cost comes off the caster, floored at 0, even when
        // the heal total is 0.
        target.hp = Math.min(target.maxHp, target.hp + total);
        source.mp = (short)Math.max(0, source.mp - GameConfig.skills[skillId].cost);
    }

    /**
     * Returns floor(sqrt(value)) for value 1 and up by subtracting 3, 5, 7 and so on until value -
     * 1 goes negative. Values 1 to 3 give 1, 4 to 8 give 2 and 9 to 15 give 3. Value 0 or below
     * gives 0.
     */
    public static int sqrt(int value) {
        int steps = 0;
        int step = 3;
        --value;
        // Trace for 10: value becomes 9, minus 3 leaves 6, minus 5 leaves 1, minus 7 leaves -6,
        // giving three steps, and floor(sqrt(10)) is 3.
        while (value >= 0) {
            value -= step;
            step += 2;
            ++steps;
        }
        return steps;
    }

    /**
     * Shows the w by h cell of image whose top-left is (offsetX, offsetY) at screen position (x,
     * y): the clip limits drawing to the target box and the whole image is shifted so that cell
     * lands in it. drawClipped(img, 10, 20, 16, 17, 16, 0) puts image columns 16 to 31 at x 10 to
     * 25.
     */
    public static void drawClipped(Image image, int x, int y, int w, int h, int offsetX, int offsetY) {
        GameView.graphics.setClip(x, y, w, h);
        GameView.graphics.drawImage(image, x - offsetX, y - offsetY, 0);
    }

    public static void drawAnimatedImage(Image image, int corner, int x, int y, int extent, int flags) {
        int width = image.getWidth();
        int height = image.getHeight();
        // wobble runs 0, 1, 2, 1, 0 as frameCount / 3 % 5 goes from 0 to 4, a bounce that repeats
        // every 15 frames.
        int wobble = Math.abs(Math.abs(2 - mainGame.frameCount / 3 % 5) - 2);
        // Pairs of Sprite transform codes, two per corner: corners 0 and 1 use none and mirror,
        // corners 2 and 3 use the rotated transforms 5 and 6, then 7 and 4.
        int[] regions = new int[]{0, 2, 2, 0, 5, 6, 7, 4};
        GameView.graphics.setClip(0, 0, 240, 320);
        // Flags 4 or 16 draw the first copy moved back by wobble; flags 8 or 32 draw the second
        // one extent - width further on, moved forward. corner / 2 picks the axis, horizontal for
        // corners 0 and 1 and vertical for 2 and 3. For corner 1, x 50, extent 76 and a 9-wide
        // image, the copies sit at 50 - wobble and 117 + wobble.
        if ((flags & 4) != 0 || (flags & 0x10) != 0) {
            GameView.graphics.drawRegion(image, 0, 0, width, height, regions[corner * 2], x - wobble * (1 - corner / 2), y - wobble * (corner / 2), 0);
        }
        if ((flags & 8) != 0 || (flags & 0x20) != 0) {
            GameView.graphics.drawRegion(image, 0, 0, width, height, regions[corner * 2 + 1], x + (extent - width + wobble) * (1 - corner / 2), y + (extent - height + wobble) * (corner / 2), 0);
        }
    }

    public static void drawText(String text, int color, Font font, int x, int y, int anchor) {
        // The clip is reset first because drawClipped leaves it narrowed, which would otherwise
        // cut the text.
        GameView.graphics.setClip(0, 0, 240, 320);
        GameView.graphics.setColor(color);
        GameView.graphics.setFont(font);
        if (anchor == 0) {
            GameView.graphics.drawString(text, x, y, 0);
        } else {
            // Any anchor but 0 centres the text horizontally; 0 draws from the top left.
            GameView.graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public static void drawListPage(int x, int y, int w, int h, int index, int align, int color, int tint, int outline, boolean highlight) {
        int listHeight = 0;
        // Lines shown: 1 when wrapping gave at most one line, otherwise the smaller of the wrapped
        // line count and the slot's line limit.
        listHeight = GameView.textLines[index].length > 1 ? (GameView.textLines[index].length < GameView.textLineCounts[index] ? GameView.textLines[index].length : GameView.textLineCounts[index]) : 1;
        // Centres those 16-pixel rows in h, plus 2 pixels: h 64 with 3 lines starts at y + 10.
        // Align 0 draws from x and any other align from the box centre x + w / 2.
        int centeredY = y + (h - listHeight * 16) / 2 + 2;
        GameView.spriteRenderer.drawLines(GameView.textLines[index], GameView.textLineCounts[index], GameView.textScrollOffsets[index], align == 0 ? x : x + w / 2, centeredY, align, color, tint, outline, highlight);
    }

    /**
     * Align 0 fills from x; any other value centres the rectangle horizontally on x.
     */
    public static void fillRectangle(int color, int x, int y, int w, int h, int align) {
        GameView.graphics.setClip(0, 0, 240, 320);
        GameView.graphics.setColor(color);
        if (align == 0) {
            GameView.graphics.fillRect(x, y, w, h);
        } else {
            GameView.graphics.fillRect(x - w / 2, y, w, h);
        }
    }

    /**
     * Draws a bar as a 3-pixel left cap from imageBank[17], a body from imageBank[0] and a
     * mirrored cap (transform 2): first the empty track at sheet row 33, then the filled part at
     * row 11 for hp, 22 for mp or 0 for exp. Hero hp and mp bars are 50 pixels long and all other
     * bars 100. The fill is length * value / max, so 30 of 120 hp on a hero bar fills 12 pixels
     * and puts the end cap at x + 15; max must be non-zero.
     */
    public void drawStatRow(int x, int y, Unit unit, int row) {
        if (unit.side == 0) {
            switch (row) {
                case 0: {
                    GameView.drawClipped(GameView.imageBank[17], x, y, 3, 11, 0, 33);
                    GameView.drawClipped(GameView.imageBank[0], x + 3, y, 50, 11, 0, 33);
                    GameView.graphics.setClip(0, 0, 240, 320);
                    GameView.graphics.drawRegion(GameView.imageBank[17], 0, 33, 3, 11, 2, x + 53, y, 0);
                    // A value of 0 or below leaves only the empty track.
                    if (unit.hp <= 0) break;
                    GameView.drawClipped(GameView.imageBank[17], x, y, 3, 11, 0, 11);
                    GameView.drawClipped(GameView.imageBank[0], x + 3, y, 50 * unit.hp / unit.maxHp, 11, 0, 11);
                    GameView.graphics.setClip(0, 0, 240, 320);
                    GameView.graphics.drawRegion(GameView.imageBank[17], 0, 11, 3, 11, 2, x + 3 + 50 * unit.hp / unit.maxHp, y, 0);
                    break;
                }
                case 1: {
                    GameView.drawClipped(GameView.imageBank[17], x, y, 3, 11, 0, 33);
                    GameView.drawClipped(GameView.imageBank[0], x + 3, y, 50, 11, 0, 33);
                    GameView.graphics.setClip(0, 0, 240, 320);
                    GameView.graphics.drawRegion(GameView.imageBank[17], 0, 33, 3, 11, 2, x + 53, y, 0);
                    if (unit.mp <= 0) break;
                    GameView.drawClipped(GameView.imageBank[17], x, y, 3, 11, 0, 22);
                    GameView.drawClipped(GameView.imageBank[0], x + 3, y, 50 * unit.mp / unit.maxMp, 11, 0, 22);
                    GameView.graphics.setClip(0, 0, 240, 320);
                    GameView.graphics.drawRegion(GameView.imageBank[17], 0, 22, 3, 11, 2, x + 3 + 50 * unit.mp / unit.maxMp, y, 0);
                    break;
                }
                case 2: {
                    GameView.drawClipped(GameView.imageBank[17], x, y, 3, 11, 0, 33);
                    GameView.drawClipped(GameView.imageBank[0], x + 3, y, 100, 11, 0, 33);
                    GameView.graphics.setClip(0, 0, 240, 320);
                    GameView.graphics.drawRegion(GameView.imageBank[17], 0, 33, 3, 11, 2, x + 103, y, 0);
                    if (unit.exp <= 0) break;
                    GameView.drawClipped(GameView.imageBank[17], x, y, 3, 11, 0, 0);
                    GameView.drawClipped(GameView.imageBank[0], x + 3, y, 100 * unit.exp / unit.nextExp, 11, 0, 0);
                    GameView.graphics.setClip(0, 0, 240, 320);
                    GameView.graphics.drawRegion(GameView.imageBank[17], 0, 0, 3, 11, 2, x + 3 + 100 * unit.exp / unit.nextExp, y, 0);
                }
            }
        } else {
            switch (row) {
                case 0: {
                    GameView.drawClipped(GameView.imageBank[17], x, y, 3, 11, 0, 33);
                    GameView.drawClipped(GameView.imageBank[0], x + 3, y, 100, 11, 0, 33);
                    GameView.graphics.setClip(0, 0, 240, 320);
                    GameView.graphics.drawRegion(GameView.imageBank[17], 0, 33, 3, 11, 2, x + 103, y, 0);
                    if (unit.hp <= 0) break;
                    GameView.drawClipped(GameView.imageBank[17], x, y, 3, 11, 0, 11);
                    GameView.drawClipped(GameView.imageBank[0], x + 3, y, 100 * unit.hp / unit.maxHp, 11, 0, 11);
                    GameView.graphics.setClip(0, 0, 240, 320);
                    GameView.graphics.drawRegion(GameView.imageBank[17], 0, 11, 3, 11, 2, x + 3 + 100 * unit.hp / unit.maxHp, y, 0);
                    break;
                }
                case 1: {
                    GameView.drawClipped(GameView.imageBank[17], x, y, 3, 11, 0, 33);
                    GameView.drawClipped(GameView.imageBank[0], x + 3, y, 100, 11, 0, 33);
                    GameView.graphics.setClip(0, 0, 240, 320);
                    GameView.graphics.drawRegion(GameView.imageBank[17], 0, 33, 3, 11, 2, x + 103, y, 0);
                    if (unit.mp <= 0) break;
                    GameView.drawClipped(GameView.imageBank[17], x, y, 3, 11, 0, 22);
                    GameView.drawClipped(GameView.imageBank[0], x + 3, y, 100 * unit.mp / unit.maxMp, 11, 0, 22);
                    GameView.graphics.setClip(0, 0, 240, 320);
                    GameView.graphics.drawRegion(GameView.imageBank[17], 0, 22, 3, 11, 2, x + 3 + 100 * unit.mp / unit.maxMp, y, 0);
                    break;
                }
                case 2: {
                    GameView.drawClipped(GameView.imageBank[17], x, y, 3, 11, 0, 33);
                    GameView.drawClipped(GameView.imageBank[0], x + 3, y, 100, 11, 0, 33);
                    GameView.graphics.setClip(0, 0, 240, 320);
                    GameView.graphics.drawRegion(GameView.imageBank[17], 0, 33, 3, 11, 2, x + 103, y, 0);
                    if (unit.exp <= 0) break;
                    GameView.drawClipped(GameView.imageBank[17], x, y, 3, 11, 0, 0);
                    GameView.drawClipped(GameView.imageBank[0], x + 3, y, 100 * unit.exp / unit.nextExp, 11, 0, 0);
                    GameView.graphics.setClip(0, 0, 240, 320);
                    GameView.graphics.drawRegion(GameView.imageBank[17], 0, 0, 3, 11, 2, x + 3 + 100 * unit.exp / unit.nextExp, y, 0);
                }
            }
        }
    }

    /**
     * gauge is a strip of four equal cells and frame picks the one drawn at x. Mode 1 draws valueA
     * alone, ending at x when side is 0 and starting at the cell's right edge otherwise. Any other
     * mode draws valueA ending at x and valueB from the right edge, as drawStatValues does for a
     * value and its maximum.
     */
    public void drawGauge(int x, int y, Image digits, Image gauge, int mode, int side, int frame, int valueA, int valueB) {
        int partWidth = gauge.getWidth() / 4;
        GameView.drawClipped(gauge, x, y, partWidth, gauge.getHeight(), frame * partWidth, 0);
        if (mode == 1) {
            if (side == 0) {
                this.drawNumberLeft(valueA, x, y, 0, digits);
            } else {
                this.drawNumberCentered(valueA, x + partWidth, y, 0, digits);
            }
        } else {
            this.drawNumberLeft(valueA, x, y, 0, digits);
            this.drawNumberCentered(valueB, x + partWidth, y, 0, digits);
        }
    }

    /**
     * Row 0 pairs hp with maxHp, row 1 mp with maxMp and row 2 exp with nextExp, all in gauge cell
     * 3; any other row draws nothing.
     */
    public void drawStatValues(int x, int y, Unit unit, int row) {
        switch (row) {
            case 0: {
                this.drawGauge(x, y, GameView.imageBank[16], GameView.imageBank[5], 2, -1, 3, unit.hp, unit.maxHp);
                break;
            }
            case 1: {
                this.drawGauge(x, y, GameView.imageBank[16], GameView.imageBank[5], 2, -1, 3, unit.mp, unit.maxMp);
                break;
            }
            case 2: {
                this.drawGauge(x, y, GameView.imageBank[16], GameView.imageBank[5], 2, -1, 3, unit.exp, unit.nextExp);
            }
        }
    }

    /**
     * Builds the box from two layered rectangles, one shifted 8 pixels right and one shifted 8
     * down, which leaves 8 by 8 gaps at the top-left and bottom-right. The four 16 by 17 corner
     * pieces from the quadrants of imageBank[7] are stamped last, over those corners.
     */
    public void drawFrame(int x, int y, int w, int h) {
        GameView.fillRectangle(0, x + 8, y, w - 8, h - 8, 0);
        GameView.fillRectangle(3729663, x + 9, y + 1, w - 10, h - 10, 0);
        GameView.fillRectangle(1855886, x + 10, y + 2, w - 12, h - 12, 0);
        GameView.fillRectangle(0, x, y + 8, w - 8, h - 8, 0);
        GameView.fillRectangle(3729663, x + 1, y + 9, w - 10, h - 10, 0);
        GameView.fillRectangle(1855886, x + 2, y + 10, w - 12, h - 12, 0);
        GameView.fillRectangle(1665418, x + 11, y + 3, w - 14, h - 14, 0);
        GameView.fillRectangle(1665418, x + 3, y + 11, w - 14, h - 14, 0);
        GameView.drawClipped(GameView.imageBank[7], x, y, 16, 17, 0, 0);
        GameView.drawClipped(GameView.imageBank[7], x + w - 16, y, 16, 17, 16, 0);
        GameView.drawClipped(GameView.imageBank[7], x + w - 16, y + h - 17, 16, 17, 16, 17);
        GameView.drawClipped(GameView.imageBank[7], x, y + h - 17, 16, 17, 0, 17);
    }

    /**
     * One line centred at x 120 in a 36-high frame at y 142. In view 0 modes 41 and 46, tab icons
     * 0 and 1 are added at both ends.
     */
    public void drawMessage(int[][] lines) {
        this.drawFrame(0, 142, 240, 36);
        GameView.spriteRenderer.drawLine(lines, 120, 154, 2, 1, 1, 16309248, false);
        if (this.viewId == 0 && (this.screenMode == 41 || this.screenMode == 46)) {
            this.drawTabIcon(0, 153, 0);
            this.drawTabIcon(222, 153, 1);
            if (this.screenMode == 41) {}
        }
    }

    /**
     * Centres the frame and lines vertically: 3 lines give a 68-high frame at y 126, with rows
     * starting at y 138, 154 and 170.
     */
    public void drawPanelLines(int[][][] lines) {
        this.drawFrame(0, (320 - lines.length * 16 - 20) / 2, 240, lines.length * 16 + 20);
        for (int i = 0; i < lines.length; ++i) {
            GameView.spriteRenderer.drawLine(lines[i], 120, (320 - lines.length * 16) / 2 + 2 + i * 16, 2, 1, 1, 16309248, true);
        }
    }

    public void drawGoldBox(int x, int y) {
        GameView.spriteRenderer.drawLine(GameView.spriteFrames[20][20], x, y, 0, 1, 0, 16767280, true);
        this.drawNumberCentered(Hero.gold, x + 30, y + 2, 0, GameView.imageBank[19]);
    }

    /**
     * Heroes (side 0) take their names from table 0, every other side from table 1, both by
     * nameId.
     */
    public void drawUnitName(int x, int y, Unit unit) {
        if (unit.side == 0) {
            GameView.spriteRenderer.drawLine(GameView.spriteFrames[0][unit.nameId], x, y, 0, 1, 0, 16777215, true);
        } else {
            GameView.spriteRenderer.drawLine(GameView.spriteFrames[1][unit.nameId], x, y, 0, 1, 0, 16777215, true);
        }
    }

    public void drawLabelBox(int value, int x, int y) {
        GameView.spriteRenderer.drawLine(GameView.spriteFrames[20][0], x, y, 0, 1, 0, 16041772, true);
        GameView.drawClipped(GameView.imageBank[9], x + 30, y - 1, 38, 13, 0, 0);
        this.drawNumberCentered(value, x + 40, y, 0, GameView.imageBank[16]);
    }

    public void drawCharacterCard(int x, int y, Unit unit, boolean selected) {
        // Unselected cards show row faceIndex of the 67 by 29 face sheet. Selected ones draw a
        // live sprite: the hero card passes frame 0 each call, while an enemy's returned frame is
        // written back so its next call carries the animation on.
        if (!selected) {
            GameView.drawClipped(GameView.imageBank[1], x, y, 67, 29, 0, 29 * unit.faceIndex);
        } else if (unit.side == 0) {
            SpriteCache.instance.draw(x, y, ((Hero)unit).cardSprite, 0, 0, true);
        } else {
            ((Enemy)unit).frame = SpriteCache.instance.draw(x, y, ((Enemy)unit).sprite, 0, ((Enemy)unit).frame, false);
        }
    }

    /**
     * Two rows, hp then mp, 20 pixels apart, each with its icon from imageBank[4]. Heroes get the
     * bar at x + 35 and the numbers at x + 120, and every other side gets the bar at x + 48 and
     * the numbers at x + 98.
     */
    public void drawCharacterStats(int x, int y, Unit unit) {
        for (int row = 0; row < 2; ++row) {
            GameView.drawClipped(GameView.imageBank[15], x, y + row * 20 * 1, 168, 17, 0, 0);
            GameView.drawClipped(GameView.imageBank[4], x + 5, y + 1 + row * 20 * 1, 26, 14, 0, row * 14 * 1);
            if (unit.side == 0) {
                this.drawStatRow(x + 35, y + 4 + row * 20 * 1, unit, row);
                this.drawStatValues(x + 120, y + 5 + row * 20 * 1, unit, row);
                continue;
            }
            this.drawStatRow(x + 48, y + 4 + row * 20 * 1, unit, row);
            this.drawStatValues(x + 98, y + 5 + row * 20 * 1, unit, row);
        }
    }

    /**
     * A strip of four 28-pixel tab cells. With showTitle it adds the bouncing markers and the 32
     * by 32 selector over cell tabCell; without it the tabCell cell gets a fill as the highlight
     * instead.
     */
    public void drawSideMenu(int x, int y, boolean showTitle) {
        if (showTitle) {
            GameView.drawAnimatedImage(GameView.imageBank[13], 1, x + 8, y + 1, 156, 12);
        }
        GameView.fillRectangle(0, x + 28, y, 116, 18, 0);
        for (int i = 0; i < 4; ++i) {
            GameView.fillRectangle(0, x + 30 + i * 28 * 1, y, 28, 18, 0);
            GameView.fillRectangle(16757364, x + 31 + i * 28 * 1, y + 1, 26, 16, 0);
            if (!showTitle && i == GameScreen.tabCell) {
                GameView.fillRectangle(3384531, x + 31 + i * 28 * 1, y + 1, 26, 17, 0);
            }
            // Four of the seven tab icons are shown, rotated so the selected tab sits in cell
            // tabCell. Adding 7 keeps the remainder non-negative. subMenuIndex 5 with
            // tabCell 1 shows icons 4, 5, 6, 0.
            GameView.drawClipped(GameView.imageBank[10], x + 32 + i * 28 * 1, y + 2, 24, 14, 0, (GameScreen.subMenuIndex + 7 - GameScreen.tabCell + i) % 7 * 14 * 1);
        }
        if (showTitle) {
            GameView.drawClipped(GameView.imageBank[11], x + 28 + GameScreen.tabCell * 28 * 1, y - 2, 32, 32, 0, 0);
        }
    }

    /**
     * Height 138 with rowHeight 16 gives 8 rows and a 5-pixel top offset from the 10 spare pixels.
     * Content wider than the box gets cellOriginX 0 rather than a negative value.
     */
    public void setListBox(int width, int height, int contentWidth, int rowHeight) {
        this.visibleRows = height / rowHeight;
        this.cellOriginX = (width - contentWidth) / 2 < 0 ? 0 : (width - contentWidth) / 2;
        this.cellOriginY = height % rowHeight / 2;
    }

    /**
     * Wraps lines to wrapWidth into slot index, stores lineLimit(maxLines) as the slot's visible
     * line count and resets its scroll to 0; the slot must already exist from allocateTextSlots.
     */
    public void setWrappedText(int[][] lines, int wrapWidth, int maxLines, int index) {
        GameView.textLines[index] = GameView.spriteRenderer.wrap(lines, wrapWidth);
        GameView.textLineCounts[index] = GameView.spriteRenderer.lineLimit(maxLines);
        GameView.textScrollOffsets[index] = 0;
    }

    /**
     * Allocates `count` text slots. setWrappedText fills one slot, and the drawing helpers index
     * them by slot number.
     */
    public void allocateTextSlots(int count) {
        GameView.textLines = new int[count][][][];
        GameView.textLineCounts = new int[count];
        GameView.textScrollOffsets = new int[count];
    }

    /**
     * Each entry takes two 16-pixel rows. At most visibleRows entries are drawn for any `rows`,
     * starting with entry `offset`.
     */
    public void drawTextList(int x, int y, int rows, int selected, int offset) {
        for (int i = 0; i < rows; ++i) {
            // The selected entry, counted from offset, gets the 144 by 32 highlight, a different
            // text colour and the marker; text is centred in its 32-pixel cell by its shown line
            // count.
            if (i == selected - offset) {
                GameView.fillRectangle(523519, x + this.cellOriginX, y + this.cellOriginY + i * 2 * 16, 144, 32, 0);
                GameView.spriteRenderer.drawLines(GameView.textLines[i + offset], GameView.textLineCounts[i + offset], GameView.textScrollOffsets[i + offset], x + this.cellOriginX + 72, y + this.cellOriginY + i * 2 * 16 + (32 - (GameView.textLines[i + offset].length > 1 ? GameView.textLineCounts[i + offset] : 1) * 16) / 2 + 2, 2, -1, 0, 0, true);
                // frameCount / 3 % 2 moves the marker one pixel left on alternate 3-frame steps, a
                // small twitch next to the selection.
                GameView.drawClipped(GameView.imageBank[12], x - 3 - GameView.mainGame.frameCount / 3 % 2, y + this.cellOriginY + i * 2 * 16 + 10, 9, 11, 0, 0);
            } else {
                GameView.spriteRenderer.drawLines(GameView.textLines[i + offset], GameView.textLineCounts[i + offset], GameView.textScrollOffsets[i + offset], x + this.cellOriginX + 72, y + this.cellOriginY + i * 2 * 16 + (32 - (GameView.textLines[i + offset].length > 1 ? GameView.textLineCounts[i + offset] : 1) * 16) / 2 + 2, 2, -1, 0, 16777215, true);
            }
            if (i == this.visibleRows - 1) break;
        }
    }

    /**
     * One 16-pixel row per entry, named from table 11 by id. The selection is highlighted and
     * marked only while active; inactive, it is drawn like the other rows. ids must hold at least
     * offset plus the number of rows drawn.
     */
    public void drawIdList(int x, int y, int rows, int selected, int offset, short[] ids, boolean active) {
        for (int i = 0; i < rows; ++i) {
            short id = ids[offset + i];
            if (i == selected - offset) {
                if (active) {
                    GameView.fillRectangle(523519, x + this.cellOriginX, y + this.cellOriginY + i * 16, 160, 16, 0);
                }
                GameView.spriteRenderer.drawLine(GameView.spriteFrames[11][id], x + this.cellOriginX + 80, y + this.cellOriginY + i * 16 + 2, 2, -1, 0, active ? 0 : 16777215, true);
                if (active) {
                    GameView.drawClipped(GameView.imageBank[12], x - GameView.mainGame.frameCount / 3 % 2, y + this.cellOriginY + i * 16 + 2, 9, 11, 0, 0);
                }
            } else {
                GameView.spriteRenderer.drawLine(GameView.spriteFrames[11][id], x + this.cellOriginX + 80, y + this.cellOriginY + i * 16 + 2, 2, -1, 0, 16777215, true);
            }
            if (i == this.visibleRows - 1) break;
        }
    }

    /**
     * Each row shows the item name from table 4 and its dropCount through gauge cell 2, for at
     * most visibleRows entries from offset.
     */
    public void drawItemList(int x, int y, int rows, int selected, int offset, Item[] list) {
        for (int i = 0; i < rows; ++i) {
            if (i == selected - offset) {
                GameView.fillRectangle(523519, x + this.cellOriginX, y + this.cellOriginY + i * 16, 78, 16, 0);
            }
            int id = list[i + offset].id;
            GameView.spriteRenderer.drawLine(GameView.spriteFrames[4][id], x + this.cellOriginX + 1, y + this.cellOriginY + i * 16 + 2, 0, -1, 0, i == selected - offset ? 0 : 16777215, true);
            this.drawGauge(x + this.cellOriginX + 63, y + this.cellOriginY + i * 16 + 3, GameView.imageBank[16], GameView.imageBank[5], 1, 1, 2, list[i + offset].dropCount, -1);
            if (i == this.visibleRows - 1) break;
        }
    }

    /**
     * Each row is the skill id at skills[row][0]; its cost from GameConfig.skills is drawn ending
     * at x + 122, after the name.
     */
    public void drawSkillList(int x, int y, int rows, int selected, int offset, short[][] skills, boolean active) {
        for (int i = 0; i < rows; ++i) {
            if (i == selected - offset) {
                if (active) {
                    GameView.fillRectangle(523519, x + this.cellOriginX, y + this.cellOriginY + i * 16, 127, 16, 0);
                }
                GameView.spriteRenderer.drawLine(GameView.spriteFrames[2][skills[i + offset][0]], x + this.cellOriginX + 10, y + this.cellOriginY + i * 16 + 2, 0, -1, 0, active ? 0 : 16777215, true);
                if (active) {
                    GameView.drawClipped(GameView.imageBank[12], x + 5 - GameView.mainGame.frameCount / 3 % 2, y + this.cellOriginY + i * 16 + 2, 9, 11, 0, 0);
                }
            } else {
                GameView.spriteRenderer.drawLine(GameView.spriteFrames[2][skills[i + offset][0]], x + this.cellOriginX + 10, y + this.cellOriginY + i * 16 + 2, 0, -1, 0, 16777215, true);
            }
            this.drawNumberLeft(GameConfig.skills[skills[i + offset][0]].cost, x + this.cellOriginX + 122, y + this.cellOriginY + i * 16 + 3, 0, GameView.imageBank[16]);
            if (i == this.visibleRows - 1) break;
        }
    }

    public void drawVectorList(int x, int y, int rows, int selected, int offset, Vector vector, boolean active) {
        // An empty list still shows the highlight and marker on the first row while active, so the
        // cursor stays visible with nothing to select.
        if (rows == 0) {
            if (active) {
                GameView.fillRectangle(523519, x + this.cellOriginX, y + this.cellOriginY, 127, 16, 0);
                GameView.drawClipped(GameView.imageBank[12], x + 5 - GameView.mainGame.frameCount / 3 % 2, y + this.cellOriginY + 2, 9, 11, 0, 0);
            }
            return;
        }
        for (int i = 0; i < rows; ++i) {
            Item item = (Item)vector.elementAt(offset + i);
            if (i == selected - offset) {
                if (active) {
                    GameView.fillRectangle(523519, x + this.cellOriginX, y + this.cellOriginY + i * 16, 127, 16, 0);
                }
                GameView.spriteRenderer.drawLine(GameView.spriteFrames[4][item.id], x + this.cellOriginX + 10, y + this.cellOriginY + i * 16 + 2, 0, -1, 0, active ? 0 : 16777215, true);
                if (active) {
                    GameView.drawClipped(GameView.imageBank[12], x + 5 - GameView.mainGame.frameCount / 3 % 2, y + this.cellOriginY + i * 16 + 2, 9, 11, 0, 0);
                }
            } else {
                GameView.spriteRenderer.drawLine(GameView.spriteFrames[4][item.id], x + this.cellOriginX + 10, y + this.cellOriginY + i * 16 + 2, 0, -1, 0, 16777215, true);
            }
            // In view 0 mode 14 the right column marks the equipped piece for the slot given by
            // tabSelection; drawSlotHighlight finds that row from whether the hero wears the
            // starting piece.
            if (this.viewId == 0 && this.screenMode == 14) {
                switch (GameScreen.tabSelection) {
                    case 0: {
                        if (GameScreen.selectedUnit.slot1Id == GameScreen.selectedUnit.slot1DefaultId) {
                            this.drawSlotHighlight(i, offset, x, y, item.count, 0);
                            break;
                        }
                        this.drawSlotHighlight(i, offset, x, y, item.count, 1);
                        break;
                    }
                    case 1: {
                        if (GameScreen.selectedUnit.slot2Id == GameScreen.selectedUnit.slot2DefaultId) {
                            this.drawSlotHighlight(i, offset, x, y, item.count, 0);
                            break;
                        }
                        this.drawSlotHighlight(i, offset, x, y, item.count, 1);
                        break;
                    }
                    case 2: {
                        if (GameScreen.selectedUnit.slot3Id == GameScreen.selectedUnit.slot3DefaultId) {
                            this.drawSlotHighlight(i, offset, x, y, item.count, 0);
                            break;
                        }
                        this.drawSlotHighlight(i, offset, x, y, item.count, 1);
                        break;
                    }
                    case 3: {
                        if (GameScreen.selectedUnit.slot4Id == GameScreen.selectedUnit.slot4DefaultId) {
                            this.drawSlotHighlight(i, offset, x, y, item.count, 0);
                            break;
                        }
                        this.drawSlotHighlight(i, offset, x, y, item.count, 1);
                        break;
                    }
                }
            } else if (this.viewId == 0 && (this.screenMode == 15 || this.screenMode == 25 || this.screenMode == 27 || this.screenMode == 30 || this.screenMode == 24 || this.screenMode == 28 || this.screenMode == 26 || this.screenMode == 29)) {
                switch (this.itemCategory) {
                    case 0: {
                        if (this.screenMode != 25 && this.screenMode != 24 && this.screenMode != 28 && this.screenMode != 26 && this.screenMode != 27 && this.screenMode != 29 && this.screenMode != 30) {
                            // free counts party members not wearing their starting piece in this
                            // slot, the same heroes whose worn pieces head itemList; those first
                            // rows get the mark instead of a count.
                            int free = 0;
                            for (int j = 0; j < GameView.partyCount; ++j) {
                                if (characters[GameView.partyMembers[j]].slot1Id == characters[GameView.partyMembers[j]].slot1DefaultId) continue;
                                ++free;
                            }
                            this.drawSlotCell(i, offset, x, y, item.count, free);
                            break;
                        }
                        if (this.screenMode != 24 && this.screenMode != 28 && this.screenMode != 26 && this.screenMode != 29) {
                            this.drawGauge(x + this.cellOriginX + 100, y + this.cellOriginY + i * 16 + 3, GameView.imageBank[16], GameView.imageBank[5], 1, 1, 2, item.count, -1);
                        }
                        break;
                    }
                    case 1: {
                        if (this.screenMode != 25 && this.screenMode != 24 && this.screenMode != 28 && this.screenMode != 26 && this.screenMode != 27 && this.screenMode != 29 && this.screenMode != 30) {
                            int free = 0;
                            for (int j = 0; j < GameView.partyCount; ++j) {
                                if (characters[GameView.partyMembers[j]].slot2Id == characters[GameView.partyMembers[j]].slot2DefaultId) continue;
                                ++free;
                            }
                            this.drawSlotCell(i, offset, x, y, item.count, free);
                            break;
                        }
                        if (this.screenMode != 24 && this.screenMode != 28 && this.screenMode != 26 && this.screenMode != 29) {
                            this.drawGauge(x + this.cellOriginX + 100, y + this.cellOriginY + i * 16 + 3, GameView.imageBank[16], GameView.imageBank[5], 1, 1, 2, item.count, -1);
                        }
                        break;
                    }
                    case 2: {
                        if (this.screenMode != 25 && this.screenMode != 24 && this.screenMode != 28 && this.screenMode != 26 && this.screenMode != 27 && this.screenMode != 29 && this.screenMode != 30) {
                            int free = 0;
                            for (int j = 0; j < GameView.partyCount; ++j) {
                                if (characters[GameView.partyMembers[j]].slot3Id == characters[GameView.partyMembers[j]].slot3DefaultId) continue;
                                ++free;
                            }
                            this.drawSlotCell(i, offset, x, y, item.count, free);
                            break;
                        }
                        if (this.screenMode != 24 && this.screenMode != 28 && this.screenMode != 26 && this.screenMode != 29) {
                            this.drawGauge(x + this.cellOriginX + 100, y + this.cellOriginY + i * 16 + 3, GameView.imageBank[16], GameView.imageBank[5], 1, 1, 2, item.count, -1);
                        }
                        break;
                    }
                    case 3: {
                        if (this.screenMode != 25 && this.screenMode != 24 && this.screenMode != 28 && this.screenMode != 26 && this.screenMode != 27 && this.screenMode != 29 && this.screenMode != 30) {
                            int free = 0;
                            for (int j = 0; j < GameView.partyCount; ++j) {
                                if (characters[GameView.partyMembers[j]].slot4Id == characters[GameView.partyMembers[j]].slot4DefaultId) continue;
                                ++free;
                            }
                            this.drawSlotCell(i, offset, x, y, item.count, free);
                            break;
                        }
                        if (this.screenMode != 24 && this.screenMode != 28 && this.screenMode != 26 && this.screenMode != 29) {
                            this.drawGauge(x + this.cellOriginX + 100, y + this.cellOriginY + i * 16 + 3, GameView.imageBank[16], GameView.imageBank[5], 1, 1, 2, item.count, -1);
                        }
                        break;
                    }
                    case 4: 
                    case 5: 
                    case 6: 
                    case 7: {
                        if (this.screenMode == 24 || this.screenMode == 28 || this.screenMode == 26 || this.screenMode == 29) break;
                        this.drawGauge(x + this.cellOriginX + 100, y + this.cellOriginY + i * 16 + 3, GameView.imageBank[16], GameView.imageBank[5], 1, 1, 2, item.count, -1);
                        break;
                    }
                }
            } else {
                // Any other view or mode shows the count for every row.
                this.drawGauge(x + this.cellOriginX + 100, y + this.cellOriginY + i * 16 + 3, GameView.imageBank[16], GameView.imageBank[5], 1, 1, 2, item.count, -1);
            }
            if (i == this.visibleRows - 1) break;
        }
    }

    /**
     * state is 0 when the hero wears the starting piece and 1 when listWeapons put a starting copy
     * first. Row state is then the worn piece and gets the mark, later rows show counts, and the
     * starting copy before it shows nothing.
     */
    private void drawSlotHighlight(int i, int offset, int x, int y, byte count, int state) {
        if (i + offset == state) {
            GameView.drawClipped(GameView.imageBank[23], x + this.cellOriginX + 100, y + this.cellOriginY + i * 16 + 2, 11, 11, 0, 0);
        } else if (i + offset > state) {
            this.drawGauge(x + this.cellOriginX + 100, y + this.cellOriginY + i * 16 + 3, GameView.imageBank[16], GameView.imageBank[5], 1, 1, 2, count, -1);
        }
    }

    /**
     * Rows before state are worn pieces and get the mark; all later rows show their counts.
     */
    private void drawSlotCell(int i, int offset, int x, int y, byte count, int state) {
        if (i + offset < state) {
            GameView.drawClipped(GameView.imageBank[23], x + this.cellOriginX + 100, y + this.cellOriginY + i * 16 + 2, 11, 11, 0, 0);
        } else {
            this.drawGauge(x + this.cellOriginX + 100, y + this.cellOriginY + i * 16 + 3, GameView.imageBank[16], GameView.imageBank[5], 1, 1, 2, count, -1);
        }
    }

    /**
     * A null detail draws nothing. An Item gets a stats box, a row naming the piece in socket
     * GameScreen.itemSlot when that socket is filled, and text slot 0. A Skill gets only text slot
     * 0, so setWrappedText must fill slot 0 before either is drawn.
     */
    public void drawDetail(int x, int y, Object detail) {
        if (detail != null) {
            this.drawWindow(x, y, 3402751);
            GameView.drawClipped(GameView.imageBank[6], x + 7, y + 8, 162, 16, 0, 0);
            GameView.spriteRenderer.drawLine(GameView.spriteFrames[20][21], x + 88, y + 10, 2, 1, 0, 16041772, true);
            if (detail instanceof Item) {
                GameView.fillRectangle(3384531, x + 4, y + 26, 168, 67, 0);
                GameView.fillRectangle(1665418, x + 5, y + 27, 166, 65, 0);
                GameView.fillRectangle(3384531, x + 6, y + 28, 164, 63, 0);
                this.drawItemStats((Item)detail, x + 10, y + 30);
                GameView.fillRectangle(1665418, x + 20, y + 95, 136, 20, 0);
                GameView.fillRectangle(3483680, x + 21, y + 96, 134, 18, 0);
                if (((Item)detail).sockets != null && ((Item)detail).sockets[GameScreen.itemSlot] != null) {
                    GameView.spriteRenderer.drawLine(GameView.spriteFrames[20][16], x + 40, y + 99, 0, 1, 0, 16041772, true);
                    GameView.spriteRenderer.drawLine(GameView.spriteFrames[4][((Item)detail).sockets[GameScreen.itemSlot].id], x + 75, y + 99, 0, -1, 0, 16777215, true);
                }
                GameView.fillRectangle(1665418, x + 4, y + 117, 168, 68, 0);
                GameView.fillRectangle(3384531, x + 5, y + 118, 166, 66, 0);
                GameView.fillRectangle(1665418, x + 6, y + 119, 164, 64, 0);
                GameView.drawListPage(x + 4 + 6, y + 119, 152, 64, 0, 0, -1, 0, 16777215, true);
            } else if (detail instanceof Skill) {
                GameView.fillRectangle(1665418, x + 4, y + 70, 168, 68, 0);
                GameView.fillRectangle(3384531, x + 5, y + 71, 166, 66, 0);
                GameView.fillRectangle(1665418, x + 6, y + 72, 164, 64, 0);
                GameView.drawListPage(x + 4 + 6, y + 72, 152, 64, 0, 0, -1, 0, 16777215, true);
            }
        }
    }

    public void drawItemStats(Item item, int x, int y) {
        if (item != null) {
            // Each positive bonus takes the next cell of a two-column grid, 80 pixels across and
            // 15 down, so zero and negative bonuses leave no gap. An item with only hp and attack
            // puts hp at the left of row 0 and attack at its right. Icons are 14-pixel rows of
            // imageBank[4] in the order hp, mp, attack, defense, magic attack, magic defense,
            // agility, luck.
            int slot = 0;
            if (item.hpBonus > 0) {
                GameView.fillRectangle(1665418, x + 30 + 80 * (slot % 2), y + 15 * (slot / 2), 42, 14, 0);
                GameView.drawClipped(GameView.imageBank[4], x + 80 * (slot % 2), y + 15 * (slot / 2), 26, 14, 0, 0);
                this.drawNumberCentered(item.hpBonus, x + 37 + 80 * (slot % 2), y + 3 + 15 * (slot / 2), 0, GameView.imageBank[16]);
                ++slot;
            }
            if (item.mpBonus > 0) {
                GameView.fillRectangle(1665418, x + 30 + 80 * (slot % 2), y + 15 * (slot / 2), 42, 14, 0);
                GameView.drawClipped(GameView.imageBank[4], x + 80 * (slot % 2), y + 15 * (slot / 2), 26, 14, 0, 14);
                this.drawNumberCentered(item.mpBonus, x + 37 + 80 * (slot % 2), y + 3 + 15 * (slot / 2), 0, GameView.imageBank[16]);
                ++slot;
            }
            if (item.attackBonus > 0) {
                GameView.fillRectangle(1665418, x + 30 + 80 * (slot % 2), y + 15 * (slot / 2), 42, 14, 0);
                GameView.drawClipped(GameView.imageBank[4], x + 80 * (slot % 2), y + 15 * (slot / 2), 26, 14, 0, 28);
                this.drawNumberCentered(item.attackBonus, x + 37 + 80 * (slot % 2), y + 3 + 15 * (slot / 2), 0, GameView.imageBank[16]);
                ++slot;
            }
            if (item.defenseBonus > 0) {
                GameView.fillRectangle(1665418, x + 30 + 80 * (slot % 2), y + 15 * (slot / 2), 42, 14, 0);
                GameView.drawClipped(GameView.imageBank[4], x + 80 * (slot % 2), y + 15 * (slot / 2), 26, 14, 0, 42);
                this.drawNumberCentered(item.defenseBonus, x + 37 + 80 * (slot % 2), y + 3 + 15 * (slot / 2), 0, GameView.imageBank[16]);
                ++slot;
            }
            if (item.magicAttackBonus > 0) {
                GameView.fillRectangle(1665418, x + 30 + 80 * (slot % 2), y + 15 * (slot / 2), 42, 14, 0);
                GameView.drawClipped(GameView.imageBank[4], x + 80 * (slot % 2), y + 15 * (slot / 2), 26, 14, 0, 56);
                this.drawNumberCentered(item.magicAttackBonus, x + 37 + 80 * (slot % 2), y + 3 + 15 * (slot / 2), 0, GameView.imageBank[16]);
                ++slot;
            }
            if (item.magicDefenseBonus > 0) {
                GameView.fillRectangle(1665418, x + 30 + 80 * (slot % 2), y + 15 * (slot / 2), 42, 14, 0);
                GameView.drawClipped(GameView.imageBank[4], x + 80 * (slot % 2), y + 15 * (slot / 2), 26, 14, 0, 70);
                this.drawNumberCentered(item.magicDefenseBonus, x + 37 + 80 * (slot % 2), y + 3 + 15 * (slot / 2), 0, GameView.imageBank[16]);
                ++slot;
            }
            if (item.agilityBonus > 0) {
                GameView.fillRectangle(1665418, x + 30 + 80 * (slot % 2), y + 15 * (slot / 2), 42, 14, 0);
                GameView.drawClipped(GameView.imageBank[4], x + 80 * (slot % 2), y + 15 * (slot / 2), 26, 14, 0, 84);
                this.drawNumberCentered(item.agilityBonus, x + 37 + 80 * (slot % 2), y + 3 + 15 * (slot / 2), 0, GameView.imageBank[16]);
                ++slot;
            }
            if (item.luckBonus > 0) {
                GameView.fillRectangle(1665418, x + 30 + 80 * (slot % 2), y + 15 * (slot / 2), 42, 14, 0);
                GameView.drawClipped(GameView.imageBank[4], x + 80 * (slot % 2), y + 15 * (slot / 2), 26, 14, 0, 98);
                this.drawNumberCentered(item.luckBonus, x + 37 + 80 * (slot % 2), y + 3 + 15 * (slot / 2), 0, GameView.imageBank[16]);
                ++slot;
            }
        }
    }

    public void drawTitleBar(int x, int y) {
        GameView.drawClipped(GameView.imageBank[14], x, y, 71, 13, 0, 0);
    }

    public void drawTabIcon(int x, int y, int index) {
        GameView.drawClipped(GameView.imageBank[3], x, y, 18, 13, 0, index * 13 * 1);
    }

    /**
     * Four 28 by 28 cells of imageBank[18]: cells 2 and 3 in the bottom corners, cells 0 and 1 in
     * the top corners.
     */
    public void drawFieldHud() {
        GameView.drawClipped(GameView.imageBank[18], 5, 287, 28, 28, 56, 0);
        GameView.drawClipped(GameView.imageBank[18], 207, 287, 28, 28, 84, 0);
        GameView.drawClipped(GameView.imageBank[18], 5, 5, 28, 28, 0, 0);
        GameView.drawClipped(GameView.imageBank[18], 207, 5, 28, 28, 28, 0);
    }

    /**
     * A fixed 176 by 204 window: layered borders, color for the body, corner pieces from
     * imageBank[8] and imageBank[2], and tab icons 0 and 1 at the bottom. Screens built on it
     * place parts relative to x and y, with 204 - n measuring up from the bottom edge.
     */
    public void drawWindow(int x, int y, int color) {
        GameView.fillRectangle(0, x, y, 176, 204, 0);
        GameView.fillRectangle(8772090, x + 1, y + 1, 174, 202, 0);
        GameView.fillRectangle(0, x + 2, y + 2, 172, 200, 0);
        GameView.fillRectangle(color, x + 3, y + 3, 170, 198, 0);
        GameView.drawClipped(GameView.imageBank[8], x - 6, y - 9, 27, 22, 0, 0);
        GameView.drawClipped(GameView.imageBank[8], x + 176 - 21, y - 9, 27, 22, 27, 0);
        GameView.drawClipped(GameView.imageBank[2], x + 3, y + 204 - 17, 18, 14, 0, 0);
        GameView.drawClipped(GameView.imageBank[2], x + 176 - 21, y + 204 - 17, 18, 14, 18, 0);
        this.drawTabIcon(x, y + 204 - 13, 0);
        this.drawTabIcon(x + 176 - 18, y + 204 - 13, 1);
    }

    /**
     * showTitle marks the skill list as active: it gets the list highlight and, in view 0, the
     * markers beside the card. The side menu gets the opposite flag, so only one of the two shows
     * as active.
     */
    public void drawSkillScreen(Unit unit, int x, int y, boolean showTitle) {
        this.drawWindow(x, y, 3384531);
        this.drawCharacterCard(x + 20, y + 23, unit, false);
        if (this.viewId == 0 && showTitle) {
            GameView.drawAnimatedImage(GameView.imageBank[13], 1, x + 5, y + 28, 97, 12);
        }
        this.drawUnitName(x + 105, y + 24, unit);
        this.drawLabelBox(unit.level, x + 105, y + 40);
        this.drawCharacterStats(x + 6, y + 52, unit);
        GameView.fillRectangle(1665418, x + 4, y + 90, 168, 75, 0);
        GameView.fillRectangle(3483680, x + 5, y + 91, 166, 73, 0);
        this.drawSkillList(x + 21, y + 91, unit.skillCount, this.scrollIndex, this.scrollTop, unit.skills, showTitle);
        // These fills come after the list, so they cover its left and right margins and hide
        // anything the rows draw past them.
        GameView.fillRectangle(3384531, x + 6, y + 92, 17, 71, 0);
        GameView.fillRectangle(3384531, x + 176 - 23, y + 92, 17, 71, 0);
        GameView.fillRectangle(16757364, x + 4, y + 204 - 39, 168, 19, 0);
        GameView.fillRectangle(1665418, x + 5, y + 204 - 38, 166, 17, 0);
        GameView.fillRectangle(16757364, x + 6, y + 204 - 37, 164, 15, 0);
        this.drawTitleBar(x + 88 - 36, y + 204 - 36);
        if (this.viewId == 0) {
            this.drawSideMenu(x + 2, y + 2, !showTitle);
        } else {
            GameView.fillRectangle(3384531, x + 3, y + 3, 170, 18, 0);
        }
    }

    /**
     * Four slot rows 24 pixels apart, filled by drawEquipSlot, beside the selected unit's body
     * sprite, whose returned frame is stored back each call.
     */
    public void drawEquipScreen(int x, int y, boolean showTitle) {
        this.drawWindow(x, y, 3384531);
        this.drawCharacterCard(x + 20, y + 23, GameScreen.selectedUnit, false);
        if (showTitle) {
            GameView.drawAnimatedImage(GameView.imageBank[13], 1, x + 5, y + 28, 97, 12);
        }
        this.drawUnitName(x + 105, y + 24, GameScreen.selectedUnit);
        this.drawLabelBox(GameScreen.selectedUnit.level, x + 105, y + 40);
        this.drawCharacterStats(x + 6, y + 52, GameScreen.selectedUnit);
        for (int i = 0; i < 4; ++i) {
            GameView.fillRectangle(670544, x + 4, y + 93 + i * 24 * 1, 94, 20, 0);
            GameView.fillRectangle(3384531, x + 5, y + 94 + i * 24 * 1, 92, 18, 0);
            GameView.fillRectangle(1665418, x + 6, y + 95 + i * 24 * 1, 90, 16, 0);
            GameView.fillRectangle(3384531, x + 7, y + 96 + i * 24 * 1, 26, 14, 0);
            switch (i) {
                case 0: {
                    this.drawEquipSlot(x, y, i, GameScreen.selectedUnit.slot1Item, showTitle);
                    break;
                }
                case 1: {
                    this.drawEquipSlot(x, y, i, GameScreen.selectedUnit.slot2Item, showTitle);
                    break;
                }
                case 2: {
                    this.drawEquipSlot(x, y, i, GameScreen.selectedUnit.slot3Item, showTitle);
                    break;
                }
                case 3: {
                    this.drawEquipSlot(x, y, i, GameScreen.selectedUnit.slot4Item, showTitle);
                }
            }
        }
        GameView.fillRectangle(16757364, x + 100, y + 93, 72, 92, 0);
        GameView.fillRectangle(1665418, x + 101, y + 94, 70, 90, 0);
        GameView.fillRectangle(16757364, x + 102, y + 95, 68, 88, 0);
        // SpriteCache.draw returns the next frame, stored back so the body keeps animating.
        GameScreen.selectedUnit.bodyFrame = SpriteCache.instance.draw(x + 136, y + 164, GameScreen.selectedUnit.spriteId, 0, GameScreen.selectedUnit.bodyFrame, false);
        this.drawSideMenu(x + 2, y + 2, !showTitle);
    }

    /**
     * The slot label always shows. The item name shows only when the piece is no hero's starting
     * piece in any slot, so starting gear leaves the name blank. It is drawn in the selected
     * colour when index equals tabSelection and showTitle is set.
     */
    private void drawEquipSlot(int x, int y, int index, Item item, boolean showTitle) {
        if (index == GameScreen.tabSelection && showTitle) {
            GameView.fillRectangle(523519, x + 34, y + 96 + index * 24 * 1, 61, 14, 0);
        }
        GameView.spriteRenderer.drawLine(GameView.spriteFrames[20][10 + index], x + 8, y + 98 + index * 24 * 1, 0, 1, 0, 16777215, true);
        boolean free = true;
        for (int i = 0; i < characters.length; ++i) {
            if (item.id != characters[i].slot1DefaultId && item.id != characters[i].slot2DefaultId && item.id != characters[i].slot3DefaultId && item.id != characters[i].slot4DefaultId) continue;
            free = false;
            break;
        }
        if (free) {
            int color = index != GameScreen.tabSelection || !showTitle ? 16777215 : 0;
            GameView.spriteRenderer.drawLine(GameView.spriteFrames[4][item.id], x + 65, y + 98 + index * 24 * 1, 2, -1, 0, color, true);
        }
    }

    /**
     * Lists itemList with the right column chosen by drawVectorList. As on the skill screen, the
     * side fills drawn after the list cover its margins.
     */
    public void drawEquipList(int x, int y, boolean showTitle) {
        this.drawWindow(x, y, 3384531);
        GameView.fillRectangle(1665418, x + 4, y + 25, 168, 140, 0);
        GameView.fillRectangle(3483680, x + 5, y + 26, 166, 138, 0);
        this.drawVectorList(x + 21, y + 26, itemList.size(), this.scrollIndex, this.scrollTop, itemList, showTitle);
        GameView.fillRectangle(3384531, x + 6, y + 27, 17, 136, 0);
        GameView.fillRectangle(3384531, x + 176 - 23, y + 27, 17, 136, 0);
        GameView.fillRectangle(16757364, x + 4, y + 204 - 39, 168, 19, 0);
        GameView.fillRectangle(1665418, x + 5, y + 204 - 38, 166, 17, 0);
        GameView.fillRectangle(16757364, x + 6, y + 204 - 37, 164, 15, 0);
        this.drawTitleBar(x + 88 - 36, y + 204 - 36);
        this.drawSideMenu(x + 2, y + 2, !showTitle);
    }

    public void drawItemList(int x, int y) {
        this.drawWindow(x, y, 3384531);
        GameView.fillRectangle(1665418, x + 4, y + 25, 168, 140, 0);
        GameView.fillRectangle(16757364, x + 5, y + 26, 30, 138, 0);
        GameView.fillRectangle(3483680, x + 36, y + 26, 135, 138, 0);
        GameView.fillRectangle(16757364, x + 4, y + 204 - 39, 168, 19, 0);
        GameView.fillRectangle(1665418, x + 5, y + 204 - 38, 166, 17, 0);
        GameView.fillRectangle(16757364, x + 6, y + 204 - 37, 164, 15, 0);
        // Eight category labels, entries 10 to 17 of table 20, 17 pixels apart; the highlighted
        // one uses a different colour.
        for (int i = 0; i < 8; ++i) {
            // A category row is highlighted only while leftPressed or listFocused is set.
            int highlight = i == this.itemCategory && (GameScreen.leftPressed || GameScreen.listFocused) ? 1 : 0;
            if (highlight != 0) {
                GameView.fillRectangle(1665418, x + 5, y + 27 + 17 * i, 30, 17, 0);
                GameView.fillRectangle(3483680, x + 6, y + 28 + 17 * i, 30, 15, 0);
            }
            GameView.spriteRenderer.drawLine(GameView.spriteFrames[20][10 + i], x + 8, y + 30 + 17 * i, 0, 1, 0, highlight != 0 ? 8839700 : 16041772, true);
        }
        // The item list is active only when listFocused is set and leftPressed is not.
        boolean showTitle = !GameScreen.leftPressed && GameScreen.listFocused;
        this.drawVectorList(x + 36, y + 26, itemList.size(), this.scrollIndex, this.scrollTop, itemList, showTitle);
        this.drawTitleBar(x + 88 - 36, y + 204 - 36);
        this.drawGoldBox(x + 57, y + 204 - 17);
        if (this.viewId == 0) {
            // Shop modes 24 to 30 replace the side menu with a header. While the list is active it
            // shows the hovered item's full price in modes 24, 26, 28 and 29 and a quarter of it
            // in 25, 27 and 30, so a price of 100 shows 25.
            if (this.screenMode != 25 && this.screenMode != 27 && this.screenMode != 30 && this.screenMode != 24 && this.screenMode != 28 && this.screenMode != 26 && this.screenMode != 29) {
                this.drawSideMenu(x + 2, y + 2, !GameScreen.leftPressed && !GameScreen.listFocused);
            } else {
                GameView.fillRectangle(3384531, x + 3, y + 3, 170, 18, 0);
                GameView.drawClipped(GameView.imageBank[6], x + 7, y + 8, 162, 16, 0, 0);
                GameView.spriteRenderer.drawLine(GameView.spriteFrames[20][1], x + 88 - 32, y + 10, 0, 1, 0, 16041772, true);
                if ((!GameScreen.leftPressed && GameScreen.listFocused) && GameView.hoveredItem != null) {
                    if (this.screenMode != 25 && this.screenMode != 27 && this.screenMode != 30) {
                        if (this.screenMode == 24 || this.screenMode == 28 || this.screenMode == 26 || this.screenMode == 29) {
                            this.drawNumberCentered(GameView.hoveredItem.price, x + 88 + 8, y + 11, 0, GameView.imageBank[16]);
                        }
                    } else {
                        this.drawNumberCentered(GameView.hoveredItem.price / 4, x + 88 + 8, y + 11, 0, GameView.imageBank[16]);
                    }
                }
            }
        } else {
            GameView.fillRectangle(3384531, x + 3, y + 3, 170, 18, 0);
        }
    }

    /**
     * Shows GameScreen.purchaseQty between bouncing markers and GameScreen.purchaseCost to the
     * right; both values are only read here, not computed.
     */
    public void drawPurchaseBox(int x, int y, int w, int h) {
        this.drawFrame(x, y, w, h);
        GameView.spriteRenderer.drawLine(GameView.spriteFrames[20][23], x + 45, y + (h - 12) / 2, 0, 1, 0, 16777215, true);
        GameView.fillRectangle(6335231, x + 95, y + (h - 16) / 2, 20, 16, 0);
        GameView.drawAnimatedImage(GameView.imageBank[12], 1, x + 80, y + 15, 48, 12);
        this.drawNumberLeft(GameScreen.purchaseQty, x + 112, y + 15, 0, GameView.imageBank[16]);
        GameView.spriteRenderer.drawLine(GameView.spriteFrames[20][22], x + w - 95, y + (h - 12) / 2, 0, 1, 0, 16239656, true);
        this.drawNumberCentered(GameScreen.purchaseCost, x + w - 65, y + 15, 0, GameView.imageBank[16]);
        this.drawTabIcon(x, y + h - 13, 0);
        this.drawTabIcon(x + w - 18, y + h - 13, 1);
    }

    /**
     * Same layout as drawItemList but with no side menu; the header label is entry 12 of table 6
     * in modes 36, 44, 46 and 48, and entry 13 in any other mode.
     */
    public void drawForgeScreen(int x, int y) {
        this.drawWindow(x, y, 3384531);
        GameView.fillRectangle(1665418, x + 4, y + 25, 168, 140, 0);
        GameView.fillRectangle(16757364, x + 5, y + 26, 30, 138, 0);
        GameView.fillRectangle(3483680, x + 36, y + 26, 135, 138, 0);
        GameView.fillRectangle(16757364, x + 4, y + 204 - 39, 168, 19, 0);
        GameView.fillRectangle(1665418, x + 5, y + 204 - 38, 166, 17, 0);
        GameView.fillRectangle(16757364, x + 6, y + 204 - 37, 164, 15, 0);
        for (int i = 0; i < 8; ++i) {
            int highlight = i == this.itemCategory && (GameScreen.leftPressed || GameScreen.listFocused) ? 1 : 0;
            if (highlight != 0) {
                GameView.fillRectangle(1665418, x + 5, y + 27 + 17 * i, 30, 17, 0);
                GameView.fillRectangle(3483680, x + 6, y + 28 + 17 * i, 30, 15, 0);
            }
            GameView.spriteRenderer.drawLine(GameView.spriteFrames[20][10 + i], x + 8, y + 30 + 17 * i, 0, 1, 0, highlight != 0 ? 8839700 : 16041772, true);
        }
        boolean showTitle = !GameScreen.leftPressed && GameScreen.listFocused;
        this.drawVectorList(x + 36, y + 26, itemList.size(), this.scrollIndex, this.scrollTop, itemList, showTitle);
        this.drawTitleBar(x + 88 - 36, y + 204 - 36);
        this.drawGoldBox(x + 57, y + 204 - 17);
        GameView.drawClipped(GameView.imageBank[6], x + 7, y + 8, 162, 16, 0, 0);
        if (this.screenMode == 36 || this.screenMode == 44 || this.screenMode == 46 || this.screenMode == 48) {
            GameView.spriteRenderer.drawLine(GameView.spriteFrames[6][12], x + 88, y + 10, 2, 1, 0, 16041772, true);
        } else {
            GameView.spriteRenderer.drawLine(GameView.spriteFrames[6][13], x + 88, y + 10, 2, 1, 0, 16041772, true);
        }
    }

    /**
     * Shows Enemy.rewardExp and Enemy.rewardGold and, when BattleScreen.drops is set, the drop
     * list paged by scrollIndex and scrollTop.
     */
    public void drawBattleRewards(int x, int y, int w, int h) {
        this.drawFrame(x, y, w, h);
        GameView.spriteRenderer.drawLine(GameView.spriteFrames[20][25], x + w / 2, y + 5, 2, 1, 0, 16777215, true);
        GameView.spriteRenderer.drawLine(GameView.spriteFrames[20][24], x + 13, y + 22, 0, 1, 0, 16777215, true);
        this.drawNumberCentered(Enemy.rewardExp, x + 45, y + 23, 0, GameView.imageBank[16]);
        GameView.spriteRenderer.drawLine(GameView.spriteFrames[20][20], x + 13, y + 40, 0, 1, 0, 16777215, true);
        this.drawNumberCentered(Enemy.rewardGold, x + 45, y + 41, 0, GameView.imageBank[16]);
        if (BattleScreen.drops != null) {
            this.drawItemList(x + 12, y + 58, BattleScreen.drops.length, this.scrollIndex, this.scrollTop, BattleScreen.drops);
        }
        this.drawTabIcon(x, y + h - 13, 0);
        this.drawTabIcon(x + w - 18, y + h - 13, 1);
    }

    public void drawCharacterDetail(int x, int y, Hero character) {
        this.drawWindow(x, y, 3384531);
        this.drawCharacterCard(x + 10, y + 5, character, false);
        this.drawUnitName(x + 95, y + 6, character);
        this.drawLabelBox(character.level, x + 95, y + 22);
        GameView.spriteRenderer.drawLine(GameView.spriteFrames[20][24], x + 12, y + 38, 0, 1, 0, 16041772, true);
        this.drawStatRow(x + 88 - 43, y + 39, character, 2);
        this.drawStatValues(x + 88 + 6, y + 40, character, 2);
        this.drawCharacterStats(x + 6, y + 52, character);
        GameView.fillRectangle(16757364, x + 6, y + 90, 164, 94, 0);
        GameView.fillRectangle(1665418, x + 7, y + 91, 162, 92, 0);
        GameView.fillRectangle(16757364, x + 8, y + 92, 160, 90, 0);
        // Six stat rows 15 pixels apart, using icons 2 to 7 of imageBank[4], from attack down to
        // luck.
        for (int i = 0; i < 6; ++i) {
            GameView.drawClipped(GameView.imageBank[4], x + 12, y + 92 + i * 15 * 1, 26, 14, 0, (i + 2) * 14 * 1);
            GameView.fillRectangle(16757364, x + 40, y + 92 + i * 15 * 1, 120, 15, 0);
            GameView.fillRectangle(1665418, x + 40, y + 93 + i * 15 * 1, 120, 13, 0);
        }
        // The values shown are gains over the class base in GameConfig.baseStats (columns 2 to
        // 7, attack to luck).
        this.drawNumberLeft(character.attack - GameConfig.baseStats[character.classId][2], x + 69, y + 95, 0, GameView.imageBank[16]);
        this.drawNumberLeft(character.defense - GameConfig.baseStats[character.classId][3], x + 69, y + 110, 0, GameView.imageBank[16]);
        this.drawNumberLeft(character.magicAttack - GameConfig.baseStats[character.classId][4], x + 69, y + 125, 0, GameView.imageBank[16]);
        this.drawNumberLeft(character.magicDefense - GameConfig.baseStats[character.classId][5], x + 69, y + 140, 0, GameView.imageBank[16]);
        this.drawNumberLeft(character.agility - GameConfig.baseStats[character.classId][6], x + 69, y + 155, 0, GameView.imageBank[16]);
        this.drawNumberLeft(character.luck - GameConfig.baseStats[character.classId][7], x + 69, y + 170, 0, GameView.imageBank[16]);
        // each range falls through so that every earlier stat row is shown too
        switch (GameView.mainGame.battleScreen.levelUpTicks) {
            // levelUpTicks 15 enters at the 13 to 18 case and draws the magic attack, defense and
            // attack rows; 0 or anything above 36 draws none. Each shown row adds the class base
            // value from baseStats and a marker.
            case 31: 
            case 32: 
            case 33: 
            case 34: 
            case 35: 
            case 36: {
                this.drawGauge(x + 85, y + 170, GameView.imageBank[16], GameView.imageBank[5], 1, 1, 0, GameConfig.baseStats[character.classId][7], -1);
                GameView.drawAnimatedImage(GameView.imageBank[12], 3, x + 125, y + 171, 0, 16);
            }
            case 25: 
            case 26: 
            case 27: 
            case 28: 
            case 29: 
            case 30: {
                this.drawGauge(x + 85, y + 155, GameView.imageBank[16], GameView.imageBank[5], 1, 1, 0, GameConfig.baseStats[character.classId][6], -1);
                GameView.drawAnimatedImage(GameView.imageBank[12], 3, x + 125, y + 156, 0, 16);
            }
            case 19: 
            case 20: 
            case 21: 
            case 22: 
            case 23: 
            case 24: {
                this.drawGauge(x + 85, y + 140, GameView.imageBank[16], GameView.imageBank[5], 1, 1, 0, GameConfig.baseStats[character.classId][5], -1);
                GameView.drawAnimatedImage(GameView.imageBank[12], 3, x + 125, y + 141, 0, 16);
            }
            case 13: 
            case 14: 
            case 15: 
            case 16: 
            case 17: 
            case 18: {
                this.drawGauge(x + 85, y + 125, GameView.imageBank[16], GameView.imageBank[5], 1, 1, 0, GameConfig.baseStats[character.classId][4], -1);
                GameView.drawAnimatedImage(GameView.imageBank[12], 3, x + 125, y + 126, 0, 16);
            }
            case 7: 
            case 8: 
            case 9: 
            case 10: 
            case 11: 
            case 12: {
                this.drawGauge(x + 85, y + 110, GameView.imageBank[16], GameView.imageBank[5], 1, 1, 0, GameConfig.baseStats[character.classId][3], -1);
                GameView.drawAnimatedImage(GameView.imageBank[12], 3, x + 125, y + 111, 0, 16);
            }
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 5: 
            case 6: {
                this.drawGauge(x + 85, y + 95, GameView.imageBank[16], GameView.imageBank[5], 1, 1, 0, GameConfig.baseStats[character.classId][2], -1);
                GameView.drawAnimatedImage(GameView.imageBank[12], 3, x + 125, y + 96, 0, 16);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Names the hero's last skill entry, skills[skillCount - 1], so skillCount must be at least 1.
     */
    public void drawLevelInfo(int x, int y, int w, int h, Hero character) {
        this.drawFrame(x, y, w, h);
        GameView.spriteRenderer.drawLine(GameView.spriteFrames[20][25], x + w / 2, y + (h - 32) / 2 + 2, 2, 1, 0, 16777215, true);
        GameView.spriteRenderer.drawLine(GameView.spriteFrames[2][character.skills[character.skillCount - 1][0]], x + w / 2, y + h / 2 + 2, 2, 1, 0, 16041772, true);
    }

    /**
     * Shows the hero at partyMembers[partyIndex] with raw stat totals rather than the gains
     * drawCharacterDetail shows, plus an exp bar at the bottom. Tab 0 keeps the side menu, any
     * other tab a plain header.
     */
    public void drawPartyStatus(int x, int y, byte partyIndex, int tab, boolean showTitle) {
        this.drawWindow(x, y, 3384531);
        this.drawCharacterCard(x + 20, y + 23, characters[GameView.partyMembers[partyIndex]], false);
        if (showTitle) {
            GameView.drawAnimatedImage(GameView.imageBank[13], 1, x + 5, y + 28, 97, 12);
        }
        this.drawUnitName(x + 105, y + 24, characters[GameView.partyMembers[partyIndex]]);
        this.drawLabelBox(characters[GameView.partyMembers[partyIndex]].level, x + 105, y + 40);
        this.drawCharacterStats(x + 6, y + 52, characters[GameView.partyMembers[partyIndex]]);
        GameView.fillRectangle(16757364, x + 6, y + 90, 164, 94, 0);
        GameView.fillRectangle(1665418, x + 7, y + 91, 162, 92, 0);
        GameView.fillRectangle(16757364, x + 8, y + 92, 160, 90, 0);
        for (int i = 0; i < 6; ++i) {
            GameView.drawClipped(GameView.imageBank[4], x + 12, y + 92 + i * 15 * 1, 26, 14, 0, (i + 2) * 14 * 1);
            GameView.fillRectangle(16757364, x + 40, y + 92 + i * 15 * 1, 30, 15, 0);
            GameView.fillRectangle(1665418, x + 40, y + 93 + i * 15 * 1, 30, 13, 0);
        }
        this.drawNumberLeft(characters[GameView.partyMembers[partyIndex]].attack, x + 69, y + 95, 0, GameView.imageBank[16]);
        this.drawNumberLeft(characters[GameView.partyMembers[partyIndex]].defense, x + 69, y + 110, 0, GameView.imageBank[16]);
        this.drawNumberLeft(characters[GameView.partyMembers[partyIndex]].magicAttack, x + 69, y + 125, 0, GameView.imageBank[16]);
        this.drawNumberLeft(characters[GameView.partyMembers[partyIndex]].magicDefense, x + 69, y + 140, 0, GameView.imageBank[16]);
        this.drawNumberLeft(characters[GameView.partyMembers[partyIndex]].agility, x + 69, y + 155, 0, GameView.imageBank[16]);
        this.drawNumberLeft(characters[GameView.partyMembers[partyIndex]].luck, x + 69, y + 170, 0, GameView.imageBank[16]);
        characters[GameView.partyMembers[partyIndex]].bodyFrame = SpriteCache.instance.draw(x + 119, y + 164, characters[GameView.partyMembers[partyIndex]].spriteId, 0, characters[GameView.partyMembers[partyIndex]].bodyFrame, false);
        this.drawStatRow(x + 88 - 53, y + 204 - 17, characters[GameView.partyMembers[partyIndex]], 2);
        this.drawStatValues(x + 88 - 4, y + 204 - 16, characters[GameView.partyMembers[partyIndex]], 2);
        if (tab == 0) {
            this.drawSideMenu(x + 2, y + 2, !showTitle);
        } else {
            GameView.fillRectangle(3384531, x + 3, y + 3, 170, 18, 0);
            GameView.spriteRenderer.drawLine(GameView.spriteFrames[6][8], x + 88, y + 7, 2, 1, 0, 16041772, true);
        }
    }

    /**
     * listSide 0 lists the world's standalone events and 1 its linked events, named by id; an
     * empty side draws neither the list nor the text in slot 0.
     */
    public void drawEventList(int x, int y, boolean showTitle) {
        this.drawWindow(x, y, 3384531);
        GameView.spriteRenderer.drawLine(GameView.spriteFrames[20][GameScreen.listSide == 0 ? 8 : 9], x + 88, y + 25, 2, 1, 0, 16765702, true);
        if (showTitle) {
            GameView.drawAnimatedImage(GameView.imageBank[12], 1, x + 50, y + 25, 76, 12);
        }
        GameView.fillRectangle(1665418, x + 4, y + 44, 168, 50, 0);
        GameView.fillRectangle(3483680, x + 5, y + 45, 166, 48, 0);
        GameView.fillRectangle(16757364, x + 4, y + 97, 168, 90, 0);
        GameView.fillRectangle(1665418, x + 5, y + 98, 166, 88, 0);
        GameView.fillRectangle(16757364, x + 6, y + 99, 164, 86, 0);
        if (GameScreen.listSide == 0 && GameView.mainGame.world.standaloneEvents.length > 0 || GameScreen.listSide == 1 && GameView.mainGame.world.linkedEvents.length > 0) {
            this.drawIdList(x + 4, y + 45, GameScreen.listSide == 0 ? GameView.mainGame.world.standaloneEvents.length : GameView.mainGame.world.linkedEvents.length, this.scrollIndex, this.scrollTop, GameScreen.listSide == 0 ? GameView.mainGame.world.standaloneEvents : GameView.mainGame.world.linkedEvents, showTitle);
            GameView.drawListPage(x + 6 + 6, y + 97, 152, 90, 0, 0, -1, 0, 0, true);
        }
        this.drawSideMenu(x + 2, y + 2, !showTitle);
    }

    /**
     * Four options from table 13, with GameScreen.systemOption highlighted and the marker swaying
     * by cursorOffsets.
     */
    public void drawSystemMenu(int x, int y, int w, int h) {
        this.drawFrame(x, y, w, h);
        for (int i = 0; i < 4; ++i) {
            GameView.fillRectangle(GameScreen.systemOption == i ? 523519 : 6335231, x + 15, y + 27 + i * 17 * 1, 71, 14, 0);
            GameView.spriteRenderer.drawLine(GameView.spriteFrames[13][i], x + w / 2, y + 28 + i * 17 * 1, 2, 1, 0, 16777215, true);
        }
        GameView.drawClipped(GameView.imageBank[12], x + 18 + this.cursorOffsets[GameView.mainGame.frameCount / 4 % 4], y + 29 + GameScreen.systemOption * 17 * 1, 9, 11, 0, 0);
        this.drawTabIcon(x, y + h - 13, 0);
        this.drawTabIcon(x + w - 18, y + h - 13, 1);
    }

    /**
     * Two options from table 14, with GameScreen.pageIndex highlighted.
     */
    public void drawSoundMenu(int x, int y, int w, int h) {
        this.drawFrame(x, y, w, h);
        for (int i = 0; i < 2; ++i) {
            GameView.fillRectangle(GameScreen.pageIndex == i ? 523519 : 6335231, x + 15, y + 43 + i * 17 * 1, 71, 14, 0);
            GameView.spriteRenderer.drawLine(GameView.spriteFrames[14][i], x + w / 2, y + 44 + i * 17 * 1, 2, 1, 0, 16777215, true);
        }
        GameView.drawClipped(GameView.imageBank[12], x + 18 + this.cursorOffsets[GameView.mainGame.frameCount / 4 % 4], y + 45 + GameScreen.pageIndex * 17 * 1, 9, 11, 0, 0);
        this.drawTabIcon(x, y + h - 13, 0);
        this.drawTabIcon(x + w - 18, y + h - 13, 1);
    }

    /**
     * page picks both the title, entry page * 2 of table 16, and the text slot drawn below, so a
     * text slot must exist for every page shown.
     */
    public void drawHelpPage(int x, int y, byte page) {
        this.drawWindow(x, y, 3598591);
        GameView.drawClipped(GameView.imageBank[6], x + 7, y + 8, 162, 16, 0, 0);
        GameView.spriteRenderer.drawLine(GameView.spriteFrames[16][page * 2], x + 88, y + 10, 2, 1, 0, 16041772, true);
        GameView.drawAnimatedImage(GameView.imageBank[12], 1, x + 88 - 50, y + 10, 100, 12);
        GameView.fillRectangle(16757364, x + 4, y + 23, 168, 164, 0);
        GameView.fillRectangle(1665418, x + 5, y + 24, 166, 162, 0);
        GameView.drawListPage(x + 6 + 6, y + 38, 152, 130, page, 0, -1, 0, 16777215, true);
    }

    public void drawSaveMenu(int x, int y, boolean showTitle) {
        this.drawWindow(x, y, 3384531);
        // Label 19 is used in view 0 modes 8 and 63 and in view 1 mode 3, label 18 elsewhere.
        if (this.viewId == 0 && (this.screenMode == 8 || this.screenMode == 63) || this.viewId == 1 && this.screenMode == 3) {
            GameView.spriteRenderer.drawLine(GameView.spriteFrames[20][19], x + 88, y + 26, 2, 1, 0, 16765702, true);
        } else {
            GameView.spriteRenderer.drawLine(GameView.spriteFrames[20][18], x + 88, y + 26, 2, 1, 0, 16765702, true);
        }
        if (this.viewId == 0 && showTitle) {
            GameView.drawAnimatedImage(GameView.imageBank[12], 1, x + 50, y + 26, 75, 12);
        }
        GameView.fillRectangle(1665418, x + 5, y + 45, 166, 103, 0);
        GameView.fillRectangle(3483680, x + 6, y + 46, 164, 101, 0);
        for (int i = 0; i < 3; ++i) {
            GameView.fillRectangle(523519, x + 13, y + 51 + 32 * i, 150, 27, 0);
            GameView.fillRectangle(1665418, x + 14, y + 52 + 32 * i, 148, 25, 0);
            if (i == GameView.saveSlot) {
                GameView.fillRectangle(showTitle ? 523519 : 1665418, x + 15, y + 53 + 32 * i, 146, 23, 0);
            }
            GameView.drawClipped(GameView.imageBank[20], x + 28, y + 57 + i * 32 * 1, 40, 14, 0, 14 * i);
            GameView.drawClipped(GameView.imageBank[22], x + 100, y + 61 + i * 32 * 1, 4, 9, 0, 0);
            GameView.drawClipped(GameView.imageBank[22], x + 125, y + 61 + i * 32 * 1, 4, 9, 0, 0);
            // The stored play time splits as seconds (/25 % 60), minutes (/1500 % 60) and hours
            // (/90000): 93775 shows 1, 02 and 31, with drawNumberRight padding single digits.
            this.drawNumberRight((int)(GameView.savedPlayTimes[i] / 25L % 60L), x + 147, y + 60 + i * 32 * 1, 1, GameView.imageBank[16]);
            this.drawNumberRight((int)(GameView.savedPlayTimes[i] / 1500L % 60L), x + 122, y + 60 + i * 32 * 1, 1, GameView.imageBank[16]);
            this.drawNumberRight((int)(GameView.savedPlayTimes[i] / 90000L), x + 97, y + 60 + i * 32 * 1, 1, GameView.imageBank[16]);
        }
        if (showTitle) {
            GameView.drawClipped(GameView.imageBank[12], x + 8 - GameView.mainGame.frameCount / 3 % 2, y + 58 + 32 * GameView.saveSlot, 9, 11, 0, 0);
        }
        GameView.fillRectangle(16757364, x + 5, y + 204 - 57, 166, 40, 0);
        GameView.fillRectangle(1665418, x + 6, y + 204 - 56, 164, 38, 0);
        GameView.fillRectangle(16757364, x + 7, y + 204 - 55, 162, 36, 0);
        // Level and map name appear only for a slot whose mark byte is above 0; refreshSaveSlots
        // stores -1 for empty records.
        if (GameView.savedLevels[GameView.saveSlot] > 0) {
            this.drawLabelBox(GameView.savedLevels[GameView.saveSlot], x + 88 - 34, y + 204 - 52);
            GameView.spriteRenderer.drawLine(GameView.spriteFrames[19][GameView.savedMapIds[GameView.saveSlot]], x + 88, y + 204 - 35, 2, 0, 0, 16777215, true);
        }
        if (this.viewId == 0) {
            this.drawSideMenu(x + 2, y + 2, !showTitle);
        } else {
            GameView.fillRectangle(3384531, x + 3, y + 3, 170, 18, 0);
        }
    }

    /**
     * Rows are 18 pixels apart and centred in 166 pixels, so a single row starts 74 pixels below y
     * + 22. Each row's text is entry i of table 21, by position rather than by the menuItems
     * value.
     */
    public void drawQuestScreen(int x, int y, boolean showTitle) {
        this.drawWindow(x, y, 3384531);
        for (int i = 0; i < GameScreen.menuItems.length; ++i) {
            if (i == this.scrollIndex) {
                GameView.fillRectangle(showTitle ? 523519 : 1665418, x + 10, y + 22 + (166 - 18 * GameScreen.menuItems.length) / 2 + 18 * i + 1, 156, 16, 0);
                if (showTitle) {
                    GameView.drawClipped(GameView.imageBank[12], x + 12 - GameView.mainGame.frameCount / 3 % 2, y + 22 + (166 - 18 * GameScreen.menuItems.length) / 2 + 18 * i + 3, 9, 11, 0, 0);
                }
            }
            GameView.spriteRenderer.drawLine(GameView.spriteFrames[21][i], x + 88, y + 22 + (166 - 18 * GameScreen.menuItems.length) / 2 + 18 * i + 1 + 2, 2, -1, 0, showTitle && i == this.scrollIndex ? 0 : 16777215, true);
        }
        this.drawSideMenu(x + 2, y + 2, !showTitle);
    }

    public void clearScreen() {
        GameView.fillRectangle(0, 0, 0, 240, 320, 0);
    }

    /**
     * blackout takes priority; otherwise view 0 mode 6 fills only on even transitionTicks, so the
     * fill shows on alternate ticks, and any other mode fills with colour 0 every time.
     */
    public void drawTransition() {
        if (GameView.mainGame.blackout) {
            GameView.fillRectangle(0, 0, 0, 240, 320, 0);
        } else if (this.viewId == 0 && this.screenMode == 6) {
            if (this.transitionTicks % 2 == 0) {
                GameView.fillRectangle(16711680, 0, 0, 240, 320, 0);
            }
        } else {
            GameView.fillRectangle(0, 0, 0, 240, 320, 0);
        }
    }

    /**
     * Draws value with its last digit ending at x, each digit moving digitWidth + spacing further
     * left. Sheet cells run digits 1 to 9 then 0, so digit d is cell d - 1 and zero is cell 9.
     * Values below 10 gain a leading zero, so 7 shows 07 and 0 shows 00; a negative value draws
     * only that leading zero.
     */
    public void drawNumberRight(int value, int x, int y, int spacing, Image image) {
        int digitWidth = image.getWidth() / 10;
        int digitHeight = image.getHeight();
        if (value / 10 == 0) {
            GameView.drawClipped(image, x - digitWidth - digitWidth, y, digitWidth, digitHeight, 9 * digitWidth, 0);
        }
        if (value == 0) {
            GameView.drawClipped(image, x - digitWidth, y, digitWidth, digitHeight, 9 * digitWidth, 0);
        } else {
            int digitCount = 0;
            while (value > 0) {
                int digit = value % 10;
                value /= 10;
                x -= digitWidth + spacing;
                if (digit != 0) {
                    GameView.drawClipped(image, x, y, digitWidth, digitHeight, (digit - 1) * digitWidth, 0);
                } else {
                    GameView.drawClipped(image, x, y, digitWidth, digitHeight, 9 * digitWidth, 0);
                }
                ++digitCount;
            }
        }
    }

    /**
     * Like drawNumberRight without padding: the digits end at x and extend left. 305 with
     * digitWidth 6 and spacing 0 puts 3, 0 and 5 at x - 18, x - 12 and x - 6. Zero draws one 0
     * cell, and a negative value draws nothing.
     */
    public void drawNumberLeft(int value, int x, int y, int spacing, Image image) {
        int digitWidth = image.getWidth() / 10;
        int digitHeight = image.getHeight();
        if (value == 0) {
            GameView.drawClipped(image, x - digitWidth, y, digitWidth, digitHeight, 9 * digitWidth, 0);
        } else {
            int digitCount = 0;
            while (value > 0) {
                int digit = value % 10;
                value /= 10;
                x -= digitWidth + spacing;
                if (digit != 0) {
                    GameView.drawClipped(image, x, y, digitWidth, digitHeight, (digit - 1) * digitWidth, 0);
                } else {
                    GameView.drawClipped(image, x, y, digitWidth, digitHeight, 9 * digitWidth, 0);
                }
                ++digitCount;
            }
        }
    }

    /**
     * Starts the cursor past the last digit and walks left, so the number begins at x and extends
     * right: 305 with digitWidth 6 puts 3 at x, 0 at x + 6 and 5 at x + 12. With spacing s, the
     * left edge moves by s * digitWidth - digits * s. A negative value draws nothing.
     */
    public void drawNumberCentered(int value, int x, int y, int spacing, Image image) {
        int digitWidth = image.getWidth() / 10;
        int digitHeight = image.getHeight();
        int digits = this.countDigits(value);
        if (value == 0) {
            GameView.drawClipped(image, x, y, digitWidth, digitHeight, 9 * digitWidth, 0);
        } else {
            int cursorX = x + (digits + spacing) * digitWidth;
            while (value > 0) {
                int digit = value % 10;
                value /= 10;
                cursorX -= digitWidth + spacing;
                if (digit != 0) {
                    GameView.drawClipped(image, cursorX, y, digitWidth, digitHeight, (digit - 1) * digitWidth, 0);
                    continue;
                }
                GameView.drawClipped(image, cursorX, y, digitWidth, digitHeight, 9 * digitWidth, 0);
            }
        }
    }

    /**
     * Zero and negative values count as one digit.
     */
    public int countDigits(int value) {
        int count = 0;
        while (value > 0) {
            value /= 10;
            ++count;
        }
        if (count == 0) {
            ++count;
        }
        return count;
    }

    /**
     * Reveals one line of table 17 every 12 ticks. The newest line cycles through
     * TextRenderer.blinkColors until all are shown, and then every line is drawn in the plain
     * colour. With 3 lines, ticks 12 to 23 show two lines with the second blinking, and from tick
     * 36 all three are steady.
     */
    public void drawLoading() {
        GameView.fillRectangle(0, 0, 0, 240, 320, 0);
        int frame = this.timer % TextRenderer.blinkColors.length;
        for (int i = 0; i <= (this.timer < GameView.spriteFrames[17].length * 12 ? this.timer / 12 : GameView.spriteFrames[17].length - 1); ++i) {
            GameView.spriteRenderer.drawLine(GameView.spriteFrames[17][i], 120, (320 - GameView.spriteFrames[17].length * 16) / 2 + 2 + i * 16, 2, -1, 0, i == this.timer / 12 && this.timer < GameView.spriteFrames[17].length * 12 ? TextRenderer.blinkColors[frame] : 16777215, true);
        }
        ++this.timer;
    }

    public void drawCgScreen() {
        GameView.fillRectangle(0, 0, 0, 240, 320, 0);
        // The current command's cgId picks the picture, centred at y 16, and the page's lines are
        // centred in the 304 - height pixels below it: a 200-high picture with 3 lines puts the
        // first line at 16 + 200 + 28 = 244. Without a picture, with cgId below 0, the lines are
        // centred on the whole screen.
        if (GameView.mainGame.world.commands[GameScreen.commandIndex].cgId >= 0) {
            GameView.drawClipped(GameView.cgImages[GameView.mainGame.world.commands[GameScreen.commandIndex].cgId], (240 - GameView.cgImages[GameView.mainGame.world.commands[GameScreen.commandIndex].cgId].getWidth()) / 2, 16, GameView.cgImages[GameView.mainGame.world.commands[GameScreen.commandIndex].cgId].getWidth(), GameView.cgImages[GameView.mainGame.world.commands[GameScreen.commandIndex].cgId].getHeight(), 0, 0);
            int length = GameView.mainGame.world.mapState.mapPages[GameView.mainGame.world.mapState.mapIndex].length;
            for (int i = 0; i < length; ++i) {
                GameView.spriteRenderer.drawLine(GameView.mainGame.world.mapState.mapPages[GameView.mainGame.world.mapState.mapIndex][i], 120, 16 + GameView.cgImages[GameView.mainGame.world.commands[GameScreen.commandIndex].cgId].getHeight() + (304 - GameView.cgImages[GameView.mainGame.world.commands[GameScreen.commandIndex].cgId].getHeight() - length * 16) / 2 + i * 16, 2, -1, 0, 16777215, true);
            }
        } else {
            int length = GameView.mainGame.world.mapState.mapPages[GameView.mainGame.world.mapState.mapIndex].length;
            for (int i = 0; i < length; ++i) {
                GameView.spriteRenderer.drawLine(GameView.mainGame.world.mapState.mapPages[GameView.mainGame.world.mapState.mapIndex][i], 120, (320 - length * 16) / 2 + i * 16, 2, -1, 0, 16777215, true);
            }
        }
    }

    /**
     * fadeLevel 0 to 10 slides the bars in. At 10 the top bar sits at 0 and the bottom bar at 320 -
     * fadeStep (the bar height), and fadeStep 40 at level 5 puts them at -20 and 300.
     */
    public void drawFadeScreen() {
        GameView.fillRectangle(0, 0, -GameView.mainGame.world.fadeStep + GameView.mainGame.world.fadeStep * GameView.mainGame.world.fadeLevel / 10, 240, GameView.mainGame.world.fadeStep, 0);
        GameView.fillRectangle(0, 0, 320 - GameView.mainGame.world.fadeStep * GameView.mainGame.world.fadeLevel / 10, 240, GameView.mainGame.world.fadeStep, 0);
    }

    /**
     * Two options, entries 2 and 3 of table 20, with GameScreen.subTab selected; drawSmithMenu
     * uses the same subTab over four entries, 2 to 5.
     */
    public void drawShopMenu(int x, int y, int w, int h) {
        this.drawFrame(x, y, w, h);
        for (int i = 0; i < 2; ++i) {
            GameView.fillRectangle(GameScreen.subTab == i ? 523519 : 6335231, x + 15, y + 43 + i * 17 * 1, 71, 14, 0);
            GameView.spriteRenderer.drawLine(GameView.spriteFrames[20][i + 2], x + w / 2, y + 44 + i * 17 * 1, 2, 1, 0, 16777215, true);
        }
        GameView.drawClipped(GameView.imageBank[12], x + 18 + this.cursorOffsets[GameView.mainGame.frameCount / 4 % 4], y + 45 + GameScreen.subTab * 17 * 1, 9, 11, 0, 0);
        this.drawTabIcon(x, y + h - 13, 0);
        this.drawTabIcon(x + w - 18, y + h - 13, 1);
    }

    public void drawSmithMenu(int x, int y, int w, int h) {
        this.drawFrame(x, y, w, h);
        for (int i = 0; i < 4; ++i) {
            GameView.fillRectangle(GameScreen.subTab == i ? 523519 : 6335231, x + 15, y + 27 + i * 17 * 1, 71, 14, 0);
            GameView.spriteRenderer.drawLine(GameView.spriteFrames[20][i + 2], x + w / 2, y + 28 + i * 17 * 1, 2, 1, 0, 16777215, true);
        }
        GameView.drawClipped(GameView.imageBank[12], x + 18 + this.cursorOffsets[GameView.mainGame.frameCount / 4 % 4], y + 29 + GameScreen.subTab * 17 * 1, 9, 11, 0, 0);
        this.drawTabIcon(x, y + h - 13, 0);
        this.drawTabIcon(x + w - 18, y + h - 13, 1);
    }

    /**
     * Side 0 draws at the left edge and side 1 at the right edge mirrored. y counts up from the
     * bottom of the screen, so the 130 passed by drawDialogBox draws at 190.
     */
    public void drawSpeakerPortrait(short side, int x, int y) {
        switch (side) {
            case 0: {
                SpriteCache.instance.draw(0, 320 - y, GameView.mainGame.world.mapState.portraitId, GameView.mainGame.world.mapState.headers[GameView.mainGame.world.mapState.mapIndex][2], 0, false);
                break;
            }
            case 1: {
                SpriteCache.instance.draw(240, 320 - y, GameView.mainGame.world.mapState.portraitId, GameView.mainGame.world.mapState.headers[GameView.mainGame.world.mapState.mapIndex][2], 0, true);
            }
        }
    }

    public void drawSpeakerName(short side, int x, int y) {
        // Nothing is drawn when the page has no name entry in headers[mapIndex][1].
        if (GameView.mainGame.world.mapState.headers[GameView.mainGame.world.mapState.mapIndex][1] == 0) {
            return;
        }
        // With a portrait shown, a side-0 speaker's name moves 86 pixels right, the same shift
        // drawDialogText gives the text.
        if (GameView.mainGame.world.mapState.portraitId != -1) {
            GameView.spriteRenderer.drawLine(GameView.spriteFrames[7][GameView.mainGame.world.mapState.headers[GameView.mainGame.world.mapState.mapIndex][1]], x + (side != 0 ? 0 : 86), y, 0, 1, 0, 16757760, true);
        } else {
            GameView.spriteRenderer.drawLine(GameView.spriteFrames[7][GameView.mainGame.world.mapState.headers[GameView.mainGame.world.mapState.mapIndex][1]], x, y, 0, 1, 0, 16757760, true);
        }
    }

    /**
     * Draws text slot 0 at y 282, 8 pixels higher when the page has no speaker name, and 86 pixels
     * right when a portrait sits on the left.
     */
    public void drawDialogText() {
        int offset = 0;
        if (GameView.mainGame.world.mapState.headers[GameView.mainGame.world.mapState.mapIndex][1] == 0) {
            offset = 8;
        }
        if (GameView.mainGame.world.mapState.portraitId != -1) {
            GameView.spriteRenderer.drawLines(GameView.textLines[0], GameView.textLineCounts[0], GameView.textScrollOffsets[0], 8 + (GameView.mainGame.world.mapState.headers[GameView.mainGame.world.mapState.mapIndex][3] != 0 ? 0 : 86), 282 - offset, 0, 0, 0, 16777215, true);
        } else {
            GameView.spriteRenderer.drawLines(GameView.textLines[0], GameView.textLineCounts[0], GameView.textScrollOffsets[0], 8, 282 - offset, 0, 0, 0, 16777215, true);
        }
    }

    /**
     * The portrait is drawn after the frame so it sits over it, then the name and text on top, and
     * last the marker at the bottom centre.
     */
    public void drawDialogBox() {
        this.drawFrame(0, 256, 240, 64);
        if (GameView.mainGame.world.mapState.portraitId != -1) {
            this.drawSpeakerPortrait(GameView.mainGame.world.mapState.headers[GameView.mainGame.world.mapState.mapIndex][3], 86, 130);
        }
        this.drawSpeakerName(GameView.mainGame.world.mapState.headers[GameView.mainGame.world.mapState.mapIndex][3], 8, 266);
        this.drawDialogText();
        GameView.drawAnimatedImage(GameView.imageBank[12], 2, 115, 313, 0, 16);
    }

    public void drawChoiceMenu(int x, int y, int w, int h) {
        this.drawFrame(x, y, w, h);
        GameView.fillRectangle(6335231, x + 10, y + 10, w - 20, 100, 0);
        GameView.fillRectangle(3483680, x + 11, y + 11, w - 22, 98, 0);
        // rows is the event's branch count, and drawTextList caps it to visibleRows.
        this.drawTextList(x + 11, y + 11, GameView.mainGame.world.eventDefs[GameScreen.pendingEvent].branches.length, this.scrollIndex, this.scrollTop);
    }

    /**
     * Fills the three save-slot summaries (mark, stored long, stored short) that drawSaveMenu
     * shows. Any exception is printed and leaves the remaining slots as they were.
     */
    public void refreshSaveSlots() {
        // Only savedLevels is reset here; savedPlayTimes and savedMapIds keep their earlier values
        // for a slot whose record holds a single byte.
        for (int i = 0; i < GameView.savedLevels.length; ++i) {
            GameView.savedLevels[i] = -1;
        }
        RecordStore recordStore = null;
        try {
            byte[] records;
            ByteArrayInputStream is;
            // The same store name is opened in saveToSlot and loadRecord, and all three must
            // agree.
            recordStore = RecordStore.openRecordStore("SRMSN73", true);
            // A fresh store gets three one-byte placeholder records holding -1 so that ids 1 to 3
            // exist. saveToSlot uses setRecord, which needs the record to be present already.
            if (recordStore.getNumRecords() == 0) {
                for (int i = 0; i < 3; ++i) {
                    records = new byte[1];
                    records[0] = -1;
                    recordStore.addRecord(records, 0, records.length);
                }
                recordStore.closeRecordStore();
                return;
            }
            // Records 1 to 3 belong to slots 0 to 2. A one-byte record holds only the -1 mark, and
            // longer records are full saves.
            for (int i = 0; i < 3; ++i) {
                records = recordStore.getRecord(i + 1);
                GameView.savedLevels[i] = records[0];
                if (records.length == 1) continue;
                is = new ByteArrayInputStream(records);
                DataInputStream ds = new DataInputStream(is);
                // Skips the mark byte already taken from records[0]. The long and short that
                // follow are the next fields saveToSlot writes.
                ds.skipBytes(1);
                GameView.savedPlayTimes[i] = ds.readLong();
                GameView.savedMapIds[i] = ds.readShort();
            }
            recordStore.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Serialises the whole game into save slot `slot` (0 to 2). The write order here is the read
     * order in loadRecord, field for field, so any field added, removed or resized must change in
     * both. The first byte, long and short also form the slot summary that refreshSaveSlots reads.
     */
    public void saveToSlot(int slot) {
        byte[] data = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            int i;
            // The mark byte is the leader's level, which drawSaveMenu shows for the slot.
            GameView.savedLevels[slot] = GameView.characters[GameView.leaderIndex].level;
            // playTime goes into the long that drawSaveMenu splits into hours, minutes and
            // seconds.
            GameView.savedPlayTimes[slot] = GameView.playTime;
            // The third field holds the current map id. loadRecord passes it back as the first
            // argument of loadMap.
            GameView.savedMapIds[slot] = GameScreen.camera.mapId;
            outputStream.writeByte(GameView.savedLevels[slot]);
            outputStream.writeLong(GameView.savedPlayTimes[slot]);
            outputStream.writeShort(GameView.savedMapIds[slot]);
            // Leader id, tile position and facing come next; loadRecord places the leader on these
            // tiles once the map is loaded.
            outputStream.writeShort(GameView.leaderIndex);
            outputStream.writeShort(GameView.characters[GameView.leaderIndex].tileX);
            outputStream.writeShort(GameView.characters[GameView.leaderIndex].tileY);
            outputStream.writeByte(GameView.characters[GameView.leaderIndex].facing);
            outputStream.writeInt(Hero.gold);
            // Read back in loadRecord as entryId, the second argument of loadMap.
            outputStream.writeShort(GameScreen.camera.entryId);
            // Fixed tables such as GameConfig.switches are written with no length, so their sizes
            // must be the same when the record is read back.
            for (i = 0; i < GameConfig.switches.length; ++i) {
                outputStream.writeBoolean(GameConfig.switches[i]);
            }
            outputStream.writeByte(GameView.partyCount);
            outputStream.writeByte(GameView.fighterCount);
            // All partyMembers entries are written, not only the first partyCount.
            for (i = 0; i < GameView.partyMembers.length; ++i) {
                outputStream.writeShort(GameView.partyMembers[i]);
            }
            for (i = 0; i < GameView.characters.length; ++i) {
                // Per hero, in characters order: appearance, level and skills, then each of the
                // four slots as id, eight bonus shorts, effect, effectPower, socketsUsed and one
                // short per socket, -1 for an empty one.
                outputStream.writeShort(GameView.characters[i].faceIndex);
                outputStream.writeShort(GameView.characters[i].spriteId);
                outputStream.writeShort(GameView.characters[i].sprite);
                outputStream.writeShort(GameView.characters[i].spriteVariant);
                outputStream.writeByte(GameView.characters[i].level);
                // Every skill row is written, used or not, as two shorts each. loadRecord
                // allocates GameConfig.limits[8] rows, and skillCount tells how many are in use.
                for (int j = 0; j < GameView.characters[i].skills.length; ++j) {
                    for (int k = 0; k < GameView.characters[i].skills[j].length; ++k) {
                        outputStream.writeShort(GameView.characters[i].skills[j][k]);
                    }
                }
                outputStream.writeByte(GameView.characters[i].skillCount);
                outputStream.writeShort(GameView.characters[i].slot1Id);
                outputStream.writeShort(GameView.characters[i].slot1Item.hpBonus);
                outputStream.writeShort(GameView.characters[i].slot1Item.mpBonus);
                outputStream.writeShort(GameView.characters[i].slot1Item.attackBonus);
                outputStream.writeShort(GameView.characters[i].slot1Item.defenseBonus);
                outputStream.writeShort(GameView.characters[i].slot1Item.magicAttackBonus);
                outputStream.writeShort(GameView.characters[i].slot1Item.magicDefenseBonus);
                outputStream.writeShort(GameView.characters[i].slot1Item.agilityBonus);
                outputStream.writeShort(GameView.characters[i].slot1Item.luckBonus);
                outputStream.writeByte(GameView.characters[i].slot1Item.effect);
                outputStream.writeByte(GameView.characters[i].slot1Item.effectPower);
                outputStream.writeByte(GameView.characters[i].slot1Item.socketsUsed);
                // The socket list has no length prefix. loadRecord reads one short per entry of
                // the sockets array that load(slot1Id) sets up, so that array's length for an id
                // must not change between saving and loading.
                if (GameView.characters[i].slot1Item.sockets != null) {
                    for (int j = 0; j < GameView.characters[i].slot1Item.sockets.length; ++j) {
                        if (GameView.characters[i].slot1Item.sockets[j] != null) {
                            outputStream.writeShort(GameView.characters[i].slot1Item.sockets[j].id);
                            continue;
                        }
                        outputStream.writeShort(-1);
                    }
                }
                outputStream.writeShort(GameView.characters[i].slot2Id);
                outputStream.writeShort(GameView.characters[i].slot2Item.hpBonus);
                outputStream.writeShort(GameView.characters[i].slot2Item.mpBonus);
                outputStream.writeShort(GameView.characters[i].slot2Item.attackBonus);
                outputStream.writeShort(GameView.characters[i].slot2Item.defenseBonus);
                outputStream.writeShort(GameView.characters[i].slot2Item.magicAttackBonus);
                outputStream.writeShort(GameView.characters[i].slot2Item.magicDefenseBonus);
                outputStream.writeShort(GameView.characters[i].slot2Item.agilityBonus);
                outputStream.writeShort(GameView.characters[i].slot2Item.luckBonus);
                outputStream.writeByte(GameView.characters[i].slot2Item.effect);
                outputStream.writeByte(GameView.characters[i].slot2Item.effectPower);
                outputStream.writeByte(GameView.characters[i].slot2Item.socketsUsed);
                if (GameView.characters[i].slot2Item.sockets != null) {
                    for (int j = 0; j < GameView.characters[i].slot2Item.sockets.length; ++j) {
                        if (GameView.characters[i].slot2Item.sockets[j] != null) {
                            outputStream.writeShort(GameView.characters[i].slot2Item.sockets[j].id);
                            continue;
                        }
                        outputStream.writeShort(-1);
                    }
                }
                outputStream.writeShort(GameView.characters[i].slot3Id);
                outputStream.writeShort(GameView.characters[i].slot3Item.hpBonus);
                outputStream.writeShort(GameView.characters[i].slot3Item.mpBonus);
                outputStream.writeShort(GameView.characters[i].slot3Item.attackBonus);
                outputStream.writeShort(GameView.characters[i].slot3Item.defenseBonus);
                outputStream.writeShort(GameView.characters[i].slot3Item.magicAttackBonus);
                outputStream.writeShort(GameView.characters[i].slot3Item.magicDefenseBonus);
                outputStream.writeShort(GameView.characters[i].slot3Item.agilityBonus);
                outputStream.writeShort(GameView.characters[i].slot3Item.luckBonus);
                outputStream.writeByte(GameView.characters[i].slot3Item.effect);
                outputStream.writeByte(GameView.characters[i].slot3Item.effectPower);
                outputStream.writeByte(GameView.characters[i].slot3Item.socketsUsed);
                if (GameView.characters[i].slot3Item.sockets != null) {
                    for (int j = 0; j < GameView.characters[i].slot3Item.sockets.length; ++j) {
                        if (GameView.characters[i].slot3Item.sockets[j] != null) {
                            outputStream.writeShort(GameView.characters[i].slot3Item.sockets[j].id);
                            continue;
                        }
                        outputStream.writeShort(-1);
                    }
                }
                outputStream.writeShort(GameView.characters[i].slot4Id);
                outputStream.writeShort(GameView.characters[i].slot4Item.hpBonus);
                outputStream.writeShort(GameView.characters[i].slot4Item.mpBonus);
                outputStream.writeShort(GameView.characters[i].slot4Item.attackBonus);
                outputStream.writeShort(GameView.characters[i].slot4Item.defenseBonus);
                outputStream.writeShort(GameView.characters[i].slot4Item.magicAttackBonus);
                outputStream.writeShort(GameView.characters[i].slot4Item.magicDefenseBonus);
                outputStream.writeShort(GameView.characters[i].slot4Item.agilityBonus);
                outputStream.writeShort(GameView.characters[i].slot4Item.luckBonus);
                outputStream.writeByte(GameView.characters[i].slot4Item.effect);
                outputStream.writeByte(GameView.characters[i].slot4Item.effectPower);
                outputStream.writeByte(GameView.characters[i].slot4Item.socketsUsed);
                if (GameView.characters[i].slot4Item.sockets != null) {
                    for (int j = 0; j < GameView.characters[i].slot4Item.sockets.length; ++j) {
                        if (GameView.characters[i].slot4Item.sockets[j] != null) {
                            outputStream.writeShort(GameView.characters[i].slot4Item.sockets[j].id);
                            continue;
                        }
                        outputStream.writeShort(-1);
                    }
                }
                // Slot types and starting ids follow the four slots; loadRecord reads them before
                // calling equipAll.
                outputStream.writeByte(GameView.characters[i].slot1Type);
                outputStream.writeByte(GameView.characters[i].slot2Type);
                outputStream.writeByte(GameView.characters[i].slot3Type);
                outputStream.writeByte(GameView.characters[i].slot4Type);
                outputStream.writeShort(GameView.characters[i].slot1DefaultId);
                outputStream.writeShort(GameView.characters[i].slot2DefaultId);
                outputStream.writeShort(GameView.characters[i].slot3DefaultId);
                outputStream.writeShort(GameView.characters[i].slot4DefaultId);
                // hp and maxHp are written as ints, mp and maxMp as shorts; loadRecord reads the
                // same widths.
                outputStream.writeInt(GameView.characters[i].hp);
                outputStream.writeShort(GameView.characters[i].mp);
                outputStream.writeInt(GameView.characters[i].maxHp);
                outputStream.writeShort(GameView.characters[i].maxMp);
                outputStream.writeByte(GameView.characters[i].accessoryEffect);
                outputStream.writeByte(GameView.characters[i].accessoryPower);
                outputStream.writeShort(GameView.characters[i].attack);
                outputStream.writeShort(GameView.characters[i].defense);
                outputStream.writeShort(GameView.characters[i].magicAttack);
                outputStream.writeShort(GameView.characters[i].magicDefense);
                outputStream.writeShort(GameView.characters[i].agility);
                outputStream.writeShort(GameView.characters[i].luck);
                outputStream.writeInt(GameView.characters[i].exp);
                outputStream.writeInt(GameView.characters[i].nextExp);
                outputStream.writeBoolean(GameView.characters[i].fighting);
                // Hero.sharedState is a single value written once per hero; loadRecord reads it
                // back the same number of times, and the last read is kept.
                outputStream.writeByte(Hero.sharedState);
            }
            // The item count is a short. Only gear types 0 to 7 carry bonuses, effect and sockets,
            // and every item ends with its count byte.
            short itemCount = (short)items.size();
            outputStream.writeShort(itemCount);
            for (i = 0; i < itemCount; ++i) {
                Item item = (Item)items.elementAt(i);
                outputStream.writeShort(item.id);
                switch (item.type) {
                    case 0: 
                    case 1: 
                    case 2: 
                    case 3: 
                    case 4: 
                    case 5: 
                    case 6: 
                    case 7: {
                        outputStream.writeShort(item.hpBonus);
                        outputStream.writeShort(item.mpBonus);
                        outputStream.writeShort(item.attackBonus);
                        outputStream.writeShort(item.defenseBonus);
                        outputStream.writeShort(item.magicAttackBonus);
                        outputStream.writeShort(item.magicDefenseBonus);
                        outputStream.writeShort(item.agilityBonus);
                        outputStream.writeShort(item.luckBonus);
                        outputStream.writeByte(item.effect);
                        outputStream.writeByte(item.effectPower);
                        outputStream.writeByte(item.socketsUsed);
                        if (item.sockets == null) break;
                        for (int j = 0; j < item.sockets.length; ++j) {
                            if (item.sockets[j] != null) {
                                outputStream.writeShort(item.sockets[j].id);
                                continue;
                            }
                            outputStream.writeShort(-1);
                        }
                        break;
                    }
                }
                outputStream.writeByte(item.count);
            }
            // The Progress tables follow, each written in full without a length.
            for (i = 0; i < Progress.visited.length; ++i) {
                outputStream.writeBoolean(Progress.visited[i]);
            }
            for (i = 0; i < Progress.unlocked.length; ++i) {
                outputStream.writeBoolean(Progress.unlocked[i]);
            }
            for (i = 0; i < Progress.counters.length; ++i) {
                for (int j = 0; j < Progress.counters[i].length; ++j) {
                    outputStream.writeShort(Progress.counters[i][j]);
                }
            }
            // Active events are written with a length first; loadRecord replays each one through
            // activateEvent.
            outputStream.writeShort(GameView.mainGame.world.activeEvents.size());
            for (i = 0; i < GameView.mainGame.world.activeEvents.size(); ++i) {
                outputStream.writeInt((Integer)GameView.mainGame.world.activeEvents.elementAt(i));
            }
            for (i = 0; i < GameView.mainGame.world.eventDefs.length; ++i) {
                outputStream.writeByte(GameView.mainGame.world.eventDefs[i].active);
            }
            for (i = 0; i < GameScreen.spriteFlags.length; ++i) {
                outputStream.writeInt(GameScreen.spriteFlags[i]);
            }
            // one flag bit per sprite, 31 sprites to each flag word
            for (i = 0; i < GameScreen.sprites.length; ++i) {
                int word = i / 31;
                int bit = i % 31;
                // Bit 0 is mask 0x40000000 and bit 30 is mask 1, so the sign bit is never used and
                // a set flag always gives a positive result; sprite 33 is word 1 with mask
                // 0x10000000.
                if ((GameScreen.spriteFlags[word] & 0x40000000 >>> bit) <= 0) continue;
                outputStream.writeInt(GameScreen.sprites[i].frame);
                // Each flagged sprite stores its frame, its part count and every short of every
                // part. loadRecord reads parts as rows of 5 shorts, so each part row must hold 5.
                outputStream.writeInt(GameScreen.sprites[i].parts.length);
                for (int j = 0; j < GameScreen.sprites[i].parts.length; ++j) {
                    for (int k = 0; k < GameScreen.sprites[i].parts[j].length; ++k) {
                        outputStream.writeShort(GameScreen.sprites[i].parts[j][k]);
                    }
                }
            }
            // Actor positions on the current map end the record. They are read back after loadMap,
            // so the map loaded from the saved id must have the same actor count.
            for (i = 0; i < GameScreen.camera.currentMap.actors.length; ++i) {
                outputStream.writeShort(GameScreen.camera.currentMap.actors[i].pixelX);
                outputStream.writeShort(GameScreen.camera.currentMap.actors[i].pixelY);
            }
            // DataOutputStream writes straight to the byte array, so the bytes are complete before
            // the streams are closed.
            data = byteArrayOutputStream.toByteArray();
            outputStream.close();
            byteArrayOutputStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            // Nothing is stored: the slot summaries set above are read back from the store.
            refreshSaveSlots();
            return;
        }
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("SRMSN73", true);
            // Overwrites record slot + 1, which refreshSaveSlots must have created.
            recordStore.setRecord(slot + 1, data, 0, data.length);
            recordStore.closeRecordStore();
        }
        catch (Exception e) {
            // The write failed: the store is closed and the summaries read back, as above.
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception e1) {}
            }
            refreshSaveSlots();
            return;
        }
    }

    /**
     * Restores the game from save slot `slot`, reading fields in exactly the order saveToSlot
     * wrote them. It returns false only when the store is missing or empty or the record can't be
     * fetched. An exception while parsing is printed and the method still returns true.
     */
    public boolean loadRecord(int slot) {
        RecordStore recordStore = null;
        byte[] data = null;
        boolean result = true;
        try {
            // Opened with create set to false, so a missing store throws RecordStoreException and
            // the method returns false.
            recordStore = RecordStore.openRecordStore("SRMSN73", false);
            if (recordStore.getNumRecords() == 0) {
                result = false;
                return result;
            }
            data = recordStore.getRecord(slot + 1);
        }
        catch (RecordStoreException e) {
            result = false;
            return result;
        }
        finally {
            // The finally block closes the store on every path, including the early returns above.
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (RecordStoreNotOpenException e) {
                    e.printStackTrace();
                }
                catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }
        }
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        DataInputStream stream = new DataInputStream(is);
        // Every hero is replaced before parsing starts, so a parse error leaves partly filled
        // heroes rather than the previous ones.
        for (int i = 0; i < GameView.characters.length; ++i) {
            GameView.characters[i] = new Hero();
        }
        try {
            int i;
            // The mark byte is skipped here; refreshSaveSlots reads it for the slot summary.
            stream.readByte();
            // This long is the value drawSaveMenu shows as play time.
            GameView.playTime = stream.readLong();
            // The map id is read here and the entry id a few fields later.
            // Both go to loadMap at the end.
            short mapId = stream.readShort();
            GameView.leaderIndex = stream.readShort();
            GameView.characters[GameView.leaderIndex].tileX = stream.readShort();
            GameView.characters[GameView.leaderIndex].tileY = stream.readShort();
            GameView.characters[GameView.leaderIndex].facing = stream.readByte();
            Hero.gold = stream.readInt();
            short entryId = stream.readShort();
            for (i = 0; i < GameConfig.switches.length; ++i) {
                GameConfig.switches[i] = stream.readBoolean();
            }
            GameView.partyCount = stream.readByte();
            GameView.fighterCount = stream.readByte();
            for (i = 0; i < GameView.partyMembers.length; ++i) {
                GameView.partyMembers[i] = stream.readShort();
            }
            for (i = 0; i < GameView.characters.length; ++i) {
                // classId and nameId are not stored; both are set to the hero's index.
                GameView.characters[i].classId = GameView.characters[i].nameId = (short)i;
                GameView.characters[i].faceIndex = stream.readShort();
                GameView.characters[i].spriteId = stream.readShort();
                GameView.characters[i].sprite = stream.readShort();
                GameView.characters[i].spriteVariant = stream.readShort();
                GameView.characters[i].level = stream.readByte();
                // Rows are allocated to GameConfig.limits[8], which must match the row count
                // saveToSlot wrote.
                GameView.characters[i].skills = new short[GameConfig.limits[8]][2];
                for (int j = 0; j < GameView.characters[i].skills.length; ++j) {
                    for (int k = 0; k < GameView.characters[i].skills[j].length; ++k) {
                        GameView.characters[i].skills[j][k] = stream.readShort();
                    }
                }
                GameView.characters[i].skillCount = stream.readByte();
                GameView.characters[i].slot1Id = stream.readShort();
                // Each slot item is first loaded from its id, then its stored bonuses and socket
                // data replace the loaded values.
                GameView.characters[i].slot1Item = new Item();
                GameView.characters[i].slot1Item.load(GameView.characters[i].slot1Id);
                GameView.characters[i].slot1Item.hpBonus = stream.readShort();
                GameView.characters[i].slot1Item.mpBonus = stream.readShort();
                GameView.characters[i].slot1Item.attackBonus = stream.readShort();
                GameView.characters[i].slot1Item.defenseBonus = stream.readShort();
                GameView.characters[i].slot1Item.magicAttackBonus = stream.readShort();
                GameView.characters[i].slot1Item.magicDefenseBonus = stream.readShort();
                GameView.characters[i].slot1Item.agilityBonus = stream.readShort();
                GameView.characters[i].slot1Item.luckBonus = stream.readShort();
                GameView.characters[i].slot1Item.effect = stream.readByte();
                GameView.characters[i].slot1Item.effectPower = stream.readByte();
                GameView.characters[i].slot1Item.socketsUsed = stream.readByte();
                if (GameView.characters[i].slot1Item.sockets != null) {
                    for (int j = 0; j < GameView.characters[i].slot1Item.sockets.length; ++j) {
                        short socketId = stream.readShort();
                        // A stored -1 leaves the socket null; any other id gets a new Item loaded
                        // from that id.
                        if (socketId >= 0) {
                            GameView.characters[i].slot1Item.sockets[j] = new Item();
                            GameView.characters[i].slot1Item.sockets[j].id = socketId;
                            GameView.characters[i].slot1Item.sockets[j].load(GameView.characters[i].slot1Item.sockets[j].id);
                        }
                    }
                }
                GameView.characters[i].slot2Id = stream.readShort();
                GameView.characters[i].slot2Item = new Item();
                GameView.characters[i].slot2Item.load(GameView.characters[i].slot2Id);
                GameView.characters[i].slot2Item.hpBonus = stream.readShort();
                GameView.characters[i].slot2Item.mpBonus = stream.readShort();
                GameView.characters[i].slot2Item.attackBonus = stream.readShort();
                GameView.characters[i].slot2Item.defenseBonus = stream.readShort();
                GameView.characters[i].slot2Item.magicAttackBonus = stream.readShort();
                GameView.characters[i].slot2Item.magicDefenseBonus = stream.readShort();
                GameView.characters[i].slot2Item.agilityBonus = stream.readShort();
                GameView.characters[i].slot2Item.luckBonus = stream.readShort();
                GameView.characters[i].slot2Item.effect = stream.readByte();
                GameView.characters[i].slot2Item.effectPower = stream.readByte();
                GameView.characters[i].slot2Item.socketsUsed = stream.readByte();
                if (GameView.characters[i].slot2Item.sockets != null) {
                    for (int j = 0; j < GameView.characters[i].slot2Item.sockets.length; ++j) {
                        short socketId = stream.readShort();
                        if (socketId >= 0) {
                            GameView.characters[i].slot2Item.sockets[j] = new Item();
                            GameView.characters[i].slot2Item.sockets[j].id = socketId;
                            GameView.characters[i].slot2Item.sockets[j].load(GameView.characters[i].slot2Item.sockets[j].id);
                        }
                    }
                }
                GameView.characters[i].slot3Id = stream.readShort();
                GameView.characters[i].slot3Item = new Item();
                GameView.characters[i].slot3Item.load(GameView.characters[i].slot3Id);
                GameView.characters[i].slot3Item.hpBonus = stream.readShort();
                GameView.characters[i].slot3Item.mpBonus = stream.readShort();
                GameView.characters[i].slot3Item.attackBonus = stream.readShort();
                GameView.characters[i].slot3Item.defenseBonus = stream.readShort();
                GameView.characters[i].slot3Item.magicAttackBonus = stream.readShort();
                GameView.characters[i].slot3Item.magicDefenseBonus = stream.readShort();
                GameView.characters[i].slot3Item.agilityBonus = stream.readShort();
                GameView.characters[i].slot3Item.luckBonus = stream.readShort();
                GameView.characters[i].slot3Item.effect = stream.readByte();
                GameView.characters[i].slot3Item.effectPower = stream.readByte();
                GameView.characters[i].slot3Item.socketsUsed = stream.readByte();
                if (GameView.characters[i].slot3Item.sockets != null) {
                    for (int j = 0; j < GameView.characters[i].slot3Item.sockets.length; ++j) {
                        short socketId = stream.readShort();
                        if (socketId >= 0) {
                            GameView.characters[i].slot3Item.sockets[j] = new Item();
                            GameView.characters[i].slot3Item.sockets[j].id = socketId;
                            GameView.characters[i].slot3Item.sockets[j].load(GameView.characters[i].slot3Item.sockets[j].id);
                        }
                    }
                }
                GameView.characters[i].slot4Id = stream.readShort();
                GameView.characters[i].slot4Item = new Item();
                GameView.characters[i].slot4Item.load(GameView.characters[i].slot4Id);
                GameView.characters[i].slot4Item.hpBonus = stream.readShort();
                GameView.characters[i].slot4Item.mpBonus = stream.readShort();
                GameView.characters[i].slot4Item.attackBonus = stream.readShort();
                GameView.characters[i].slot4Item.defenseBonus = stream.readShort();
                GameView.characters[i].slot4Item.magicAttackBonus = stream.readShort();
                GameView.characters[i].slot4Item.magicDefenseBonus = stream.readShort();
                GameView.characters[i].slot4Item.agilityBonus = stream.readShort();
                GameView.characters[i].slot4Item.luckBonus = stream.readShort();
                GameView.characters[i].slot4Item.effect = stream.readByte();
                GameView.characters[i].slot4Item.effectPower = stream.readByte();
                GameView.characters[i].slot4Item.socketsUsed = stream.readByte();
                if (GameView.characters[i].slot4Item.sockets != null) {
                    for (int j = 0; j < GameView.characters[i].slot4Item.sockets.length; ++j) {
                        short socketId = stream.readShort();
                        if (socketId >= 0) {
                            GameView.characters[i].slot4Item.sockets[j] = new Item();
                            GameView.characters[i].slot4Item.sockets[j].id = socketId;
                            GameView.characters[i].slot4Item.sockets[j].load(GameView.characters[i].slot4Item.sockets[j].id);
                        }
                    }
                }
                GameView.characters[i].slot1Type = stream.readByte();
                GameView.characters[i].slot2Type = stream.readByte();
                GameView.characters[i].slot3Type = stream.readByte();
                GameView.characters[i].slot4Type = stream.readByte();
                GameView.characters[i].slot1DefaultId = stream.readShort();
                GameView.characters[i].slot2DefaultId = stream.readShort();
                GameView.characters[i].slot3DefaultId = stream.readShort();
                GameView.characters[i].slot4DefaultId = stream.readShort();
                // equipAll runs once slot items, types and starting ids are in place. hp, mp and
                // the stats read after it are assigned last, so the stored values are the ones
                // kept.
                GameView.characters[i].equipAll(GameView.characters[i].slot1Item, GameView.characters[i].slot2Item, GameView.characters[i].slot3Item, GameView.characters[i].slot4Item);
                GameView.characters[i].hp = stream.readInt();
                GameView.characters[i].mp = stream.readShort();
                GameView.characters[i].maxHp = stream.readInt();
                GameView.characters[i].maxMp = stream.readShort();
                GameView.characters[i].accessoryEffect = stream.readByte();
                GameView.characters[i].accessoryPower = stream.readByte();
                GameView.characters[i].attack = stream.readShort();
                GameView.characters[i].defense = stream.readShort();
                GameView.characters[i].magicAttack = stream.readShort();
                GameView.characters[i].magicDefense = stream.readShort();
                GameView.characters[i].agility = stream.readShort();
                GameView.characters[i].luck = stream.readShort();
                GameView.characters[i].exp = stream.readInt();
                GameView.characters[i].nextExp = stream.readInt();
                GameView.characters[i].fighting = stream.readBoolean();
                Hero.sharedState = stream.readByte();
            }
            // The bag is emptied and rebuilt in saved order from new Item objects.
            GameView.items.removeAllElements();
            short itemCount = stream.readShort();
            for (i = 0; i < itemCount; ++i) {
                Item item = new Item();
                item.id = stream.readShort();
                item.load(item.id);
                // Only types 0 to 7 carry stored bonuses and sockets, as in saveToSlot.
                switch (item.type) {
                    case 0: 
                    case 1: 
                    case 2: 
                    case 3: 
                    case 4: 
                    case 5: 
                    case 6: 
                    case 7: {
                        item.hpBonus = stream.readShort();
                        item.mpBonus = stream.readShort();
                        item.attackBonus = stream.readShort();
                        item.defenseBonus = stream.readShort();
                        item.magicAttackBonus = stream.readShort();
                        item.magicDefenseBonus = stream.readShort();
                        item.agilityBonus = stream.readShort();
                        item.luckBonus = stream.readShort();
                        item.effect = stream.readByte();
                        item.effectPower = stream.readByte();
                        item.socketsUsed = stream.readByte();
                        if (item.sockets != null) {
                            for (int j = 0; j < item.sockets.length; ++j) {
                                short socketId = stream.readShort();
                                if (socketId >= 0) {
                                    item.sockets[j] = new Item();
                                    item.sockets[j].id = socketId;
                                    item.sockets[j].load(item.sockets[j].id);
                                }
                            }
                        }
                        break;
                    }
                }
                item.count = stream.readByte();
                GameView.items.addElement(item);
            }
            for (i = 0; i < Progress.visited.length; ++i) {
                Progress.visited[i] = stream.readBoolean();
            }
            for (i = 0; i < Progress.unlocked.length; ++i) {
                Progress.unlocked[i] = stream.readBoolean();
            }
            for (i = 0; i < Progress.counters.length; ++i) {
                for (int j = 0; j < Progress.counters[i].length; ++j) {
                    Progress.counters[i][j] = stream.readShort();
                }
            }
            // Event state is reset before replaying: hits go to 0, active events and trigger
            // rectangles are cleared and triggerIndex becomes -1. The stored active bytes are read
            // after activateEvent runs, so they are the values kept.
            for (i = 0; i < GameView.mainGame.world.eventDefs.length; ++i) {
                GameView.mainGame.world.eventDefs[i].hits = 0;
            }
            GameView.mainGame.world.activeEvents.removeAllElements();
            GameView.mainGame.world.triggerRects.removeAllElements();
            GameView.mainGame.world.triggerIndex = -1;
            short triggerCount = stream.readShort();
            for (i = 0; i < triggerCount; ++i) {
                int trigger = stream.readInt();
                GameView.mainGame.world.activateEvent(trigger);
            }
            for (i = 0; i < GameView.mainGame.world.eventDefs.length; ++i) {
                GameView.mainGame.world.eventDefs[i].active = stream.readByte();
            }
            for (i = 0; i < GameScreen.spriteFlags.length; ++i) {
                GameScreen.spriteFlags[i] = stream.readInt();
            }
            // Every sprite gets a fresh Sprite. Only flagged ones read a frame and parts,
            // using the same word and bit layout as saveToSlot.
            for (i = 0; i < GameScreen.sprites.length; ++i) {
                GameScreen.sprites[i] = new Sprite();
                int word = i / 31;
                int bit = i % 31;
                if ((GameScreen.spriteFlags[word] & 0x40000000 >>> bit) > 0) {
                    GameScreen.sprites[i].frame = stream.readInt();
                    int partCount = stream.readInt();
                    GameScreen.sprites[i].parts = new short[partCount][5];
                    for (int j = 0; j < partCount; ++j) {
                        for (int k = 0; k < GameScreen.sprites[i].parts[j].length; ++k) {
                            GameScreen.sprites[i].parts[j][k] = stream.readShort();
                        }
                    }
                }
            }
            // loadMap runs only once all stored state is read. The leader is then shown and placed
            // at the saved tile and facing, and actor positions are read last, after the map has
            // created the actors.
            GameView.mainGame.world.loadMap(mapId, entryId);
            GameView.characters[GameView.leaderIndex].visible = true;
            GameView.characters[GameView.leaderIndex].placeAt(GameView.characters[GameView.leaderIndex].tileX, GameView.characters[GameView.leaderIndex].tileY, GameView.characters[GameView.leaderIndex].facing);
            for (i = 0; i < GameScreen.camera.currentMap.actors.length; ++i) {
                GameScreen.camera.currentMap.actors[i].pixelX = stream.readShort();
                GameScreen.camera.currentMap.actors[i].pixelY = stream.readShort();
                // Tiles follow from pixels at 16 per tile: pixelX 100 gives tileX 6.
                GameScreen.camera.currentMap.actors[i].tileX = (short)(GameScreen.camera.currentMap.actors[i].pixelX / 16);
                GameScreen.camera.currentMap.actors[i].tileY = (short)(GameScreen.camera.currentMap.actors[i].pixelY / 16);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only started players are stopped. Any exception ends the loop
     * early.
     */
    public void stopAllSounds() {
        try {
            for (int i = 0; i < players.length; ++i) {
                if (players[i] == null || players[i].getState() != Player.STARTED) continue;
                players[i].stop();
            }
        }
        catch (Exception e) {
            return;
        }
    }

    public void playMusic(int musicId, int loops) {
        if (!soundEnabled) return;
        this.stopAllSounds();
        // The previous player is closed and its slot cleared, so that id is loaded from scratch
        // the next time it plays.
        if (currentPlayerIndex >= 0) {
            if (players[currentPlayerIndex] != null) {
                players[currentPlayerIndex].close();
            }
            players[currentPlayerIndex] = null;
            currentPlayerIndex = -1;
            currentLoopCount = loops;
        }
        try {
            // Players are created lazily from /sound/<id>.mid, and musicId must be below
            // GameConfig.limits[13].
            if (players[musicId] == null) {
                this.loadMusic(musicId);
            }
            // realize and prefetch take the player to the prefetched state before start. Any
            // exception is swallowed and leaves the music stopped, since stopAllSounds has already
            // run.
            players[musicId].realize();
            players[musicId].prefetch();
            currentPlayerIndex = musicId;
            // The loop count is set before start; loops goes straight to setLoopCount, where -1
            // means repeat without end.
            if (players[currentPlayerIndex] != null) {
                players[currentPlayerIndex].setLoopCount(loops);
                players[currentPlayerIndex].start();
            }
        }
        catch (Exception e) {}
    }

    /**
     * Index 3 reads /sound/3.mid as audio/midi. A missing or rejected file leaves the entry null.
     */
    private void loadMusic(int index) {
        GameView.players[index] = this.createPlayer(new StringBuffer().append("/sound/").append(index).append(".mid").toString(), "audio/midi");
    }

    private Player createPlayer(String path, String type) {
        Player result = null;
        InputStream is = this.getClass().getResourceAsStream(path);
        try {
            result = Manager.createPlayer(is, type);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (MediaException e) {
            e.printStackTrace();
        }
        // A created player reads the stream; a rejected one leaves it to be closed here.
        if (result == null) {
            try {
                is.close();
            }
            catch (IOException e) {}
        }
        return result;
    }

    /**
     * Stores column 2 of row index of GameConfig.tracks; nothing is played here.
     */
    public void prepareTrack(int index) {
        GameView.musicTrack = GameConfig.tracks[index][2];
    }

    /**
     * Hands a fixed address to the MIDlet's platformRequest; a ConnectionNotFoundException is
     * printed and otherwise ignored.
     */
    public void openWebsite() {
        try {
            GameView.mainGame.midlet.platformRequest("http://portal.example/go/game");
        }
        catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }

    static {
        // There are three save slots. The other sizes come from GameConfig.limits, which must be
        // filled before this class initialises.
        savedLevels = new byte[3];
        savedPlayTimes = new long[3];
        savedMapIds = new short[3];
        players = new Player[GameConfig.limits[13]];
        currentPlayerIndex = -1;
        currentLoopCount = 0;
        characters = new Hero[GameConfig.limits[5]];
        partyMembers = new short[GameConfig.limits[6]];
        items = new Vector();
        itemList = new Vector();
    }
}
