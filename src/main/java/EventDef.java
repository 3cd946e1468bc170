/**
 * An event: its conditions, branches and links, and its run-time state.
 */
class EventDef {
    byte active;
    short hits;
    short hitsNeeded;
    short[][] conditions;
    byte branchMode;
    short[][] branches;
    short[][] branchConditions;
    short[][] links;
    short npcId;
    short mapId;
    short balloon;
    short scriptId;
    byte scriptFile;
    byte category;
    byte listed;
}
