/**
 * Saved per-NPC flags: visited (shown), unlocked (kept) and counters (routes).
 */
class Progress {
    static boolean[] visited = Actor.active;
    static boolean[] unlocked = Actor.persistent;
    static short[][] counters = Actor.routes;
}
