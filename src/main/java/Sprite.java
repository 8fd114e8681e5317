/**
 * A game object: the player, the objects of the level records (GameCanvas.loadObjects), and the
 * HUD, cursor and menu sprites. Positions are 22.10 fixed point. An object is drawn with its
 * sheet's anchor at (x, y + 8 px) relative to the camera (GameCanvas.viewLeft/viewTop); menu
 * sprites (kind 190) are placed in screen coordinates.
 */
public final class Sprite {
    // walking speed, jump speed, gravity and fall limit of the player, in 1/1024 px per tick
    private static final int WALK = 4 << 10;
    private static final int JUMP = 13 << 10;
    private static final int GRAVITY = 3 << 9;
    private static final int MAX_FALL = 12 << 10;

    // ---- static state read and written by GameCanvas ----
    /** Encoded key label per digit key (written at start-up, drawn next to objects). */
    public static byte[][] labels;
    public static Sprite player;
    public static int collected;
    public static int total;
    public static int health;
    public static int progress;
    public static int points;
    public static int savedPoints;
    public static int bonusPoints;
    public static int[] progressFlags;
    public static int stage;
    public static int selectedIndex;
    public static boolean[] visibleFlags;
    public static int fadeStep;
    public static int warningTimer;
    public static Sprite carried;
    public static Sprite carrier;
    public static Sprite focus;
    public static Sprite marker;
    public static boolean targetVisible;
    public static boolean flashing;
    public static int flashLevel;
    public static int unlockedCount;
    public static int countK;
    public static int countL;
    public static Sprite cursorA;
    public static Sprite cursorB;
    public static Sprite cursorItem;
    public static Sprite targetSprite;
    public static Sprite leftSprite;
    public static Sprite rightSprite;
    public static Sprite selected;
    public static Object pendingInput;
    public static Object tooltip;
    public static boolean flagF;
    public static boolean flagR;
    public static boolean flagV;
    public static boolean hasLimit;
    public static int modeD;
    public static int modeE;
    public static int prevHover;
    public static int prevIndex;
    public static int selectedSlot;
    public static int shade;
    public static int animTimer;
    public static int layer;
    public static Sprite pendingSprite;
    public static boolean keyFlagB;
    public static Sprite keySprite;
    public static Sprite keySprite2;
    public static Sprite keySprite3;
    public static Sprite keySprite4;
    public static int lockFlag;
    public static Sprite lockSprite;
    public static int lockState;
    public static int lockedX;
    public static int lockedY;
    public static int lockedZ;
    public static boolean rotate1;
    public static boolean rotate2;
    public static int shapeCounter;
    public static int[] speedTable;
    public static int switchCount;
    public static int action;
    public static int previousAction;
    public static int cameraLock;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static boolean comboActive;
    public static int comboLevel;
    public static boolean finishing;
    public static int lockTimer;
    public static int pushX;
    public static int pushY;
    public static int respawnDelay;
    /** 1 + id of the object the player restarts at (the last checkpoint, or the player itself). */
    public static int respawnPoint;
    public static Object frameCache;
    public static Object pathNodes;
    public static Object pathLinks;
    public static Object switchTargets;
    public static Object doorTargets;
    public static Object routeData;
    public static Object routeFlags;
    public static Object routeIds;
    public static Object routeLengths;
    public static Object routePointsX;
    public static Object routePointsY;
    public static Object routeSegments;
    public static Object spawnFlags;
    public static Object spawnTable;
    public static Object spawnTypes;
    public static Object spawnX;
    public static Object spawnY;
    public static int carState;
    public static int focusIndex;
    public static boolean paused;
    public static int phase;
    public static long startTime;
    public static boolean moving;
    public static int activeCount;
    public static int loadedCount;

    private static int nextId;
    private static int startX;
    private static int startY;
    private static boolean levelWon;
    private static int endTimer;

    static {
        labels = new byte[10][];
        progressFlags = new int[3];
        visibleFlags = new boolean[10];
        speedTable = new int[] {1, 1, 2, 2, 3, 3};
        selectedIndex = -1;
        focusIndex = -1;
        cameraLock = -1;
        cameraTargetX = -1;
        cameraTargetY = -1;
        prevHover = -1;
        prevIndex = -1;
        selectedSlot = -1;
        shade = 255;
        health = 100;
    }

    // ---- instance state ----
    public int id;
    public int kind;
    public int x;
    public int y;
    public int type;
    public int variant;
    public int animation;
    public int frame;
    public int state;
    public int flags;
    public int depth;
    public int[] params;
    public byte mode;
    public boolean removed;
    public boolean needsUpdate;
    public boolean active;
    public Sprite target;
    private int extra;
    private int vx;
    private int vy;
    private int timer;
    private boolean still;
    // player only: body half width and height in px, ground contact, platform under the feet
    private int halfWidth;
    private int height;
    private boolean onGround;
    private Sprite ground;
    private int lastDx;
    private int lastDy;

    /** Makes sure the static tables exist (the class initialiser does the work). */
    public Sprite() {
        params = new int[18];
    }

    public Sprite(int kind, int x, int y, int sheet, int anim) {
        this(kind, x, y, sheet, -1, anim);
    }

    /**
     * sheet is the slot in GameCanvas.entities (-1 = none), extraValue an extra value (-1 = none),
     * anim the starting animation. The object is added to no list.
     */
    public Sprite(int kind, int x, int y, int sheet, int extraValue, int anim) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        type = sheet;
        extra = extraValue;
        variant = anim;
        params = new int[18];
        id = nextId++ + shapeCounter;
        if (kind == 0) {
            state = sheet == 17 ? 17 : 0;
        }
        setFrame(anim);
    }

    // ---- animation and drawing ----
    private Entity sheet() {
        if (type < 0 || type >= 48 || GameCanvas.entities == null) {
            return null;
        }
        return GameCanvas.entities[type];
    }

    public void setFrame(int anim) {
        Entity e = sheet();
        if (anim < 0 || e != null && e.animations != null && anim >= e.animations.length) {
            anim = 0;
        }
        animation = anim;
        frame = 0;
    }

    public void resetFrame() {
        frame = 0;
    }

    public void setIdle() {
        still = true;
    }

    public void setAnimated() {
        still = false;
    }

    public void setExtra(int value) {
        extra = value;
    }

    public void setParam(int index, byte value) {
        params[index] = value;
    }

    public void setState(int s) {
        state = s;
    }

    public void draw(Level level) {
        if ((flags & 0x100) != 0) {
            return;
        }
        // the player blinks while it cannot be hurt
        if (kind == 0 && timer > 0 && timer % 4 < 2) {
            return;
        }
        if (kind == 190) {
            drawFull(level);
            return;
        }
        Entity e = sheet();
        if (e != null) {
            e.drawFrame(level.graphics, animation, frame, x - GameCanvas.viewLeft >> 10, (y - GameCanvas.viewTop >> 10) + 8, flags & 3);
        }
        if (kind == 123 && state != 0) {
            // the cannon's shot: a plain square, no art exists for it
            level.graphics.setColor(0xFF4000);
            level.graphics.fillRect((vx - GameCanvas.viewLeft >> 10) - 2, (y - 4096 - GameCanvas.viewTop >> 10) + 6, 5, 5);
        }
    }

    /** Draws at screen position (x, y) whatever the camera and the hidden flag. */
    public void drawFull(Level level) {
        Entity e = sheet();
        if (e != null) {
            e.drawFrame(level.graphics, animation, frame, x >> 10, y >> 10, flags & 3);
        }
    }

    /** Draws the selection cursor over the selected object. */
    public static void drawSelection(Level level) {
        if (cursorA != null && selected != null) {
            cursorA.x = selected.x;
            cursorA.y = selected.y;
            cursorA.flags &= ~0x100;
            cursorA.draw(level);
        }
    }

    /** {left, top, right, bottom} of the current frame (the player's body), 22.10, inclusive. */
    public int[] getBounds() {
        int[] b = new int[4];
        if (kind == 0) {
            measure();
            b[0] = x - (halfWidth << 10);
            b[1] = y - (height << 10);
            b[2] = x + (halfWidth - 1 << 10);
            b[3] = y - 1024;
            return b;
        }
        Entity e = sheet();
        int w = 0;
        int h = 0;
        int ox = 0;
        int oy = 0;
        if (e != null) {
            int f = e.frameIndex(animation, frame);
            w = e.frameWidth(animation, frame);
            h = e.frameHeight(animation, frame);
            ox = e.frameOffsetX(f);
            oy = e.frameOffsetY(f);
        }
        if ((flags & 1) != 0) {
            ox = w - ox;
        }
        if ((flags & 2) != 0) {
            oy = h - oy;
        }
        b[0] = x - (ox << 10);
        b[1] = y - (oy << 10);
        b[2] = b[0] + (w - 1 << 10);
        b[3] = b[1] + (h - 1 << 10);
        return b;
    }

    public boolean isVisible() {
        if ((flags & 0x100) != 0) {
            return false;
        }
        int[] b = getBounds();
        return b[2] >= GameCanvas.viewLeft && b[0] <= GameCanvas.viewLeft + (GameCanvas.screenWidth << 10)
                && b[3] >= GameCanvas.viewTop - 8192 && b[1] <= GameCanvas.viewTop + (GameCanvas.screenHeight << 10);
    }

    // ---- set-up calls made by the level loader ----
    public void activate() {
        vx = 0;
        vy = 0;
        timer = 0;
        if (kind == 0) {
            height = 0;
            measure();
        }
    }

    /** Sets the draw order before the object enters the list: zones, then objects, then the player. */
    public void prepare() {
        depth = kind == 0 ? 2 : kind >= 98 && kind <= 120 ? 0 : 1;
    }

    public void alignLeft() {
        x = (x >> 10 >> 4 << 4) << 10;
    }

    public void alignRight() {
        x = ((x >> 10 >> 4) + 1 << 4) << 10;
    }

    /** Guard (kind 50): starts walking right. */
    public void init() {
        vx = 1;
        timer = 0;
    }

    /** A guard record with four key ids (raw count 6). */
    public boolean isLocked() {
        return params[14] == 1;
    }

    public void stopEffects() {
        vx = 0;
        vy = 0;
        timer = 0;
    }

    /** Puts the player back at the object 1 + point names (a checkpoint), or at its start. */
    public void respawn(int point) {
        Sprite at = findSprite(point - 1);
        if (at != null && at.kind == 99) {
            x = at.x + (at.params[1] << 9);
            y = at.y + (at.params[2] << 10) - 1024;
        } else {
            x = startX;
            y = startY;
        }
        vx = 0;
        vy = 0;
        timer = 0;
        ground = null;
        health = 100;
    }

    // ---- ids and save records ----
    public static Sprite findSprite(int id) {
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            if (GameCanvas.sprites[i] != null && GameCanvas.sprites[i].id == id) {
                return GameCanvas.sprites[i];
            }
        }
        return null;
    }

    private static int put(byte[] b, int p, int v, int n) {
        for (int i = 0; i < n; i++) {
            b[p++] = (byte) (v >> 8 * i);
        }
        return p;
    }

    /** Writes s16 id, s16 kind and the body; returns the record length (at most 96). */
    public int save(byte[] b, int off) {
        int p = put(b, off, id, 2);
        p = put(b, p, kind, 2);
        p = put(b, p, x, 4);
        p = put(b, p, y, 4);
        p = put(b, p, vx, 4);
        p = put(b, p, vy, 4);
        p = put(b, p, timer, 2);
        p = put(b, p, flags, 2);
        p = put(b, p, type, 1);
        p = put(b, p, animation, 1);
        p = put(b, p, frame, 1);
        p = put(b, p, state, 1);
        if (kind == 0) {
            p = put(b, p, collected, 2);
            p = put(b, p, health, 2);
            p = put(b, p, respawnPoint, 2);
            p = put(b, p, progress, 2);
            p = put(b, p, points, 4);
        } else {
            for (int i = 1; i < 18; i++) {
                p = put(b, p, params[i], 4);
            }
        }
        return p - off;
    }

    /** Reads the body that save wrote after the id and kind; returns its length. */
    public int load(byte[] b, int off) {
        int p = off;
        id = GameCanvas.readShort(b, off - 4);
        x = GameCanvas.readIntAt(b, p);
        y = GameCanvas.readIntAt(b, p + 4);
        vx = GameCanvas.readIntAt(b, p + 8);
        vy = GameCanvas.readIntAt(b, p + 12);
        timer = GameCanvas.readShort(b, p + 16);
        flags = GameCanvas.readShort(b, p + 18) & 0xFFFF;
        type = b[p + 20];
        animation = b[p + 21] & 0xFF;
        frame = b[p + 22] & 0xFF;
        state = b[p + 23] & 0xFF;
        p += 24;
        if (kind == 0) {
            collected = GameCanvas.readShort(b, p);
            health = GameCanvas.readShort(b, p + 2);
            respawnPoint = GameCanvas.readShort(b, p + 4);
            progress = GameCanvas.readShort(b, p + 6);
            points = GameCanvas.readIntAt(b, p + 8);
            p += 12;
            ground = null;
        } else {
            for (int i = 1; i < 18; i++) {
                params[i] = GameCanvas.readIntAt(b, p);
                p += 4;
            }
        }
        removed = false;
        return p - off;
    }

    // ---- level start and end ----
    /**
     * End of a loadObjects pass. The scan pass (buildPass false) starts the record ids and the
     * level's counters; the build pass takes the collectible total and the start point. No
     * tables follow the records.
     */
    public static void finishLoading(boolean buildPass, int offset) {
        if (!buildPass) {
            nextId = 0;
            collected = 0;
            progress = 0;
            health = 100;
            bonusPoints = 0;
            finishing = false;
            endTimer = 0;
            warningTimer = 0;
            fadeStep = 0;
            switchCount = 0;
            lockSprite = null;
            carried = null;
            carrier = null;
            selected = null;
            return;
        }
        total = GameCanvas.coinCount;
        focus = player;
        if (player != null) {
            startX = player.x;
            startY = player.y;
            respawnPoint = player.id + 1;
        }
    }

    /** Last level-load step: the level clock starts. */
    public static void finishLoading() {
        startTime = GameCanvas.frameCounter;
        phase = 1;
    }

    public static void releaseCache() {
        frameCache = null;
    }

    /** The level ends: won (true) or lost (false). The menu opens after a short fade. */
    public static void setLevelDone(boolean won) {
        if (finishing) {
            return;
        }
        finishing = true;
        levelWon = won;
        endTimer = 20;
        if (player != null) {
            player.setFrame(5);
        }
    }

    private static void openEndMenu() {
        warningTimer = 0;
        respawnPoint = 0;
        GameCanvas.stopAllPlayers();
        if (levelWon) {
            bonusPoints = health;
            // the statistics: the level's time in ticks, and its score added to the story's
            GameCanvas.playFrames = GameCanvas.playTicks - GameCanvas.playFrames;
            GameCanvas.totalScore += GameCanvas.levelScore;
            fadeStep = -1;
            GameCanvas.advanceLevel();
            GameCanvas.openMenu(14, 0, false);
        } else {
            GameCanvas.showPanel(30);
            fadeStep = 1;
            GameCanvas.openMenu(15, 1, false);
        }
        GameCanvas.setState(10);
    }

    // ---- per-tick updates ----
    /** Effects of kind 107: active while the player is inside the zone. */
    public boolean checkActive() {
        return !removed && playerInZone();
    }

    /** The player's move, before the other objects update. */
    public void earlyUpdate() {
        if (kind != 0 || finishing) {
            return;
        }
        measure();
        if (timer > 0) {
            timer--;
        }
        if (ground != null) {
            x += ground.lastDx;
            y += ground.lastDy;
        }
        vx = 0;
        if (GameCanvas.isMappingPressed(32784L, 32772L)) {
            vx = -WALK;
            flags |= 1;
        } else if (GameCanvas.isMappingPressed(65600L, 65792L)) {
            vx = WALK;
            flags &= ~1;
        }
        if (onGround && GameCanvas.isKeyJustPressed(131076L | 16384L, 131136L | 16384L)) {
            vy = -JUMP;
            GameCanvas.pressUp();
        }
        vy += GRAVITY;
        if (vy > MAX_FALL) {
            vy = MAX_FALL;
        }
        moveX(vx);
        int oldFeet = y >> 10;
        moveY(vy);
        landOnObjects(oldFeet);
        // hazard tiles (type 2) anywhere along the body
        int mx = x >> 10;
        int my = (y >> 10) + 8;
        if (tile(mx, my - 1) == 2 || tile(mx, my - (height >> 1)) == 2 || tile(mx, my - height + 1) == 2) {
            hurt(20);
        }
        int anim = timer > 10 ? 4 : !onGround ? (vy < 0 ? 2 : 3) : vx != 0 ? 1 : 0;
        if (anim != animation) {
            setFrame(anim);
        }
    }

    /** The player's end of tick: the level-end fade and menu. */
    public void lateUpdate() {
        if (kind != 0 || !finishing) {
            return;
        }
        if (endTimer > 0) {
            endTimer--;
            warningTimer = endTimer;
            fadeStep = endTimer;
            if (endTimer == 0) {
                openEndMenu();
            }
        }
    }

    public void update() {
        if (!still) {
            Entity e = sheet();
            if (e != null && ++frame >= e.frameCount(animation)) {
                frame = 0;
            }
        }
        if (player == null || finishing || removed) {
            return;
        }
        int ox = x;
        int oy = y;
        switch (kind) {
            case 11:
                // message sign: the first touch opens its text (text id = the record's variant)
                if (state == 0 && touchesPlayer()) {
                    state = 1;
                    GameCanvas.showMessage(new int[] {extra}, id, false, true);
                }
                break;
            case 12:
                // time bonus: adds extra seconds (10 if none) to a timed level's clock
                if (touchesPlayer()) {
                    if (GameCanvas.levelMode == 1) {
                        GameCanvas.levelClock += 15 * (extra > 0 ? extra : 10);
                    }
                    GameCanvas.pressFire();
                    removed = true;
                }
                break;
            case 31:
                // switch: up while touching it turns it on or off
                if (touchesPlayer() && GameCanvas.isKeyJustPressed(131076L, 131136L)) {
                    state ^= 1;
                    if (params[3] == 3) {
                        switchCount += state == 1 ? -1 : 1;
                    }
                    setFrame(variant + state);
                }
                break;
            case 50:
                patrol(params[5], params[6], params[2], params[7], params[8]);
                enemyContact();
                break;
            case 250:
            case 252:
                patrol(params[4], params[3], 1, 0, 0);
                enemyContact();
                break;
            case 251:
                enemyContact();
                break;
            case 99:
                // checkpoint: the level is saved here, and a retry starts from here
                if (respawnPoint != id + 1 && playerInZone()) {
                    respawnPoint = id + 1;
                    GameCanvas.checkpointSnapshot = GameCanvas.serializeSprites();
                    if (GameCanvas.levelMode == 5) {
                        GameCanvas.backupItems();
                    }
                    GameCanvas.pressStart();
                }
                break;
            case 100:
                if (playerInZone()) {
                    setLevelDone(true);
                }
                break;
            case 121:
                fall();
                break;
            case 122:
                // slider: back and forth over params[2] px at params[3] px a tick
                shuttle(true, params[2] > 0 ? params[2] : 64, params[3], params[9]);
                break;
            case 123:
                cannon();
                break;
            case 124:
                // falling block: drops a while after the player stands on it
                if (state == 0 && player.ground == this) {
                    state = 1;
                    timer = params[5] > 0 ? params[5] : 8;
                } else if (state == 1 && --timer <= 0) {
                    state = 2;
                } else if (state == 2) {
                    vy += GRAVITY;
                    if (vy > MAX_FALL) {
                        vy = MAX_FALL;
                    }
                    y += vy;
                    // it breaks on the first solid tile below it
                    int[] b = getBounds();
                    if (tile(b[0] + b[2] >> 11, (b[3] >> 10) + 9) == 1) {
                        removed = true;
                    }
                }
                break;
            case 125:
                // moving platform: up over params[2] tiles and back at params[3] px a tick
                shuttle(false, (params[2] > 0 ? params[2] : 4) * 16, params[3], params[5]);
                break;
            case 127:
                // collectible: counted on touch, then rises 48 px and goes
                if (state == 0) {
                    if (touchesPlayer()) {
                        state = 1;
                        collected++;
                        GameCanvas.levelScore += 10;
                        progress = total > 0 ? 200 * collected / total : 200;
                        GameCanvas.pickupNoticeShown = true;
                        GameCanvas.pickupNoticeTimer = 20;
                        GameCanvas.pressFire();
                        // in the item level each collectible fills the slot of its type; all filled end it
                        if (GameCanvas.levelMode == 5) {
                            GameCanvas.addItem((short) extra);
                            if (GameCanvas.allSlotsFilled()) {
                                setLevelDone(false);
                            }
                        }
                    }
                } else {
                    y -= 4096;
                    if (y <= params[2]) {
                        removed = true;
                    }
                }
                break;
            case 128:
                if (touchesPlayer()) {
                    setLevelDone(true);
                }
                break;
        }
        lastDx = x - ox;
        lastDy = y - oy;
    }

    // ---- helpers ----
    /** Tile type at map pixel (mx, my). */
    private static int tile(int mx, int my) {
        return GameCanvas.tileTypeAt(mx << 10, my << 10);
    }

    /** The player's body size, from its sheet's first frame (12x24 if it has none). */
    private void measure() {
        if (height > 0) {
            return;
        }
        Entity e = sheet();
        int w = e == null ? 0 : e.frameWidth(0, 0);
        int h = e == null ? 0 : e.frameHeight(0, 0);
        if (w < 8 || h < 8) {
            w = 12;
            h = 24;
        }
        halfWidth = w >> 1;
        height = h;
    }

    private boolean solidSide(int side, int top, int bottom) {
        return tile(side, top) == 1 || tile(side, bottom) == 1 || tile(side, top + bottom >> 1) == 1;
    }

    private void moveX(int dx) {
        if (dx == 0) {
            return;
        }
        int nx = x + dx;
        int top = (y >> 10) + 8 - height;
        int bottom = (y >> 10) + 8 - 1;
        int side = dx > 0 ? (nx >> 10) + halfWidth - 1 : (nx >> 10) - halfWidth;
        if (solidSide(side, top, bottom)) {
            nx = (dx > 0 ? (side >> 4 << 4) - halfWidth : ((side >> 4) + 1 << 4) + halfWidth) << 10;
        }
        x = nx;
        // crates are pushed when they can move, otherwise they block
        for (int i = 0; i < GameCanvas.crateCount; i++) {
            Sprite c = GameCanvas.crates[i];
            if (c != null && GameCanvas.rectsIntersect(getBounds(), c.getBounds())) {
                int[] cb = c.getBounds();
                int lead = dx > 0 ? cb[2] : cb[0];
                if (GameCanvas.canMoveHorizontally(lead, lead + dx, (cb[1] + cb[3] >> 1) + 8192, true)) {
                    c.x += dx;
                } else {
                    x = dx > 0 ? cb[0] - (halfWidth << 10) : cb[2] + (halfWidth + 1 << 10);
                }
            }
        }
    }

    private void moveY(int dy) {
        int ny = y + dy;
        int left = (x >> 10) - halfWidth;
        int right = (x >> 10) + halfWidth - 1;
        int feet = (ny >> 10) + 8;
        onGround = false;
        if (dy > 0) {
            if (tile(left, feet) == 1 || tile(right, feet) == 1) {
                ny = ((feet >> 4 << 4) - 8) << 10;
                vy = 0;
                onGround = true;
            }
        } else if (dy < 0) {
            int head = feet - height;
            if (tile(left, head) == 1 || tile(right, head) == 1) {
                ny = (((head >> 4) + 1 << 4) + height - 8) << 10;
                vy = 0;
            }
        }
        y = ny;
    }

    /** Lands on crates, sliders, falling blocks, platforms and bouncers from above. */
    private void landOnObjects(int oldFeet) {
        ground = null;
        if (vy < 0) {
            return;
        }
        int feet = y >> 10;
        int left = (x >> 10) - halfWidth;
        int right = (x >> 10) + halfWidth - 1;
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            Sprite p = GameCanvas.sprites[i];
            if (p == null || p.removed || p.kind < 121 || p.kind > 126 || p.kind == 123) {
                continue;
            }
            int[] b = p.getBounds();
            int top = b[1] >> 10;
            if (oldFeet <= top && feet >= top && right >= b[0] >> 10 && left <= b[2] >> 10) {
                y = top << 10;
                vy = 0;
                onGround = true;
                ground = p;
                if (p.kind == 126) {
                    // bouncer: throws the player up (params[1] px a tick, 16 if none)
                    vy = -((p.params[1] > 0 && p.params[1] < 16 ? p.params[1] : 16) << 10);
                    onGround = false;
                    ground = null;
                    GameCanvas.pressUp();
                }
                return;
            }
        }
    }

    private boolean touchesPlayer() {
        return player != null && GameCanvas.rectsIntersect(getBounds(), player.getBounds());
    }

    /** The player's feet strictly inside the rectangle x, y, params[1] x params[2] px. */
    private boolean playerInZone() {
        return player != null && player.x > x && player.x < x + (params[1] << 10) && player.y > y
                && player.y < y + (params[2] << 10);
    }

    private void hurt(int amount) {
        if (timer > 0 || finishing) {
            return;
        }
        health -= amount;
        timer = 20;
        vy = -(6 << 10);
        GameCanvas.startAlarm(true);
        GameCanvas.pressMenu();
        if (health <= 0) {
            health = 0;
            setLevelDone(false);
        }
    }

    /** Enemies hurt the player on contact, unless it lands on them from above. */
    private void enemyContact() {
        if (!touchesPlayer()) {
            return;
        }
        int[] b = getBounds();
        if (player.vy > 0 && player.y - player.vy <= b[1] + 4096) {
            removed = true;
            GameCanvas.scrollX++;
            player.vy = -(8 << 10);
            GameCanvas.playKeySound(kind);
        } else {
            player.hurt(25);
        }
    }

    /** Walks between left and right at speed px a tick, waiting the given ticks at each end. */
    private void patrol(int left, int right, int speed, int waitLeft, int waitRight) {
        if (timer > 0) {
            timer--;
            return;
        }
        if (vx == 0) {
            vx = 1;
        }
        x += vx * (speed > 0 ? speed : 1) << 10;
        if (vx > 0 && x >= right) {
            x = right;
            vx = -1;
            timer = waitRight;
            flags |= 1;
        } else if (vx < 0 && x <= left) {
            x = left;
            vx = 1;
            timer = waitLeft;
            flags &= ~1;
        }
    }

    /**
     * Back and forth from the start point: horizontally to the right, or vertically upwards,
     * over range px at speed px a tick, pausing wait ticks at each end. params[10] keeps the
     * distance travelled, params[11] the direction.
     */
    private void shuttle(boolean horizontal, int range, int speed, int wait) {
        if (timer > 0) {
            timer--;
            return;
        }
        int step = speed > 0 ? speed : 1;
        int old = params[10];
        int pos = old + (params[11] == 0 ? step : -step);
        if (pos >= range || pos <= 0) {
            pos = pos <= 0 ? 0 : range;
            params[11] ^= 1;
            timer = wait > 0 ? wait : 0;
        }
        params[10] = pos;
        int d = pos - old << 10;
        if (horizontal) {
            x += d;
        } else {
            y -= d;
        }
    }

    /** Crates fall onto the tiles below them. */
    private void fall() {
        int[] b = getBounds();
        int feet = (b[3] >> 10) + 9;
        if (tile(b[0] >> 10, feet) == 1 || tile(b[2] >> 10, feet) == 1) {
            vy = 0;
            return;
        }
        vy += GRAVITY;
        if (vy > MAX_FALL) {
            vy = MAX_FALL;
        }
        int ny = (b[3] + vy >> 10) + 9;
        if (tile(b[0] >> 10, ny) == 1 || tile(b[2] >> 10, ny) == 1) {
            y += ((ny >> 4 << 4) - 9 << 10) - b[3];
            vy = 0;
        } else {
            y += vy;
        }
    }

    /**
     * Shooter: every params[3] seconds (3 if none) a shot leaves in the facing direction and flies
     * params[1] px (160 if none) or to a wall, 4 px above the anchor. vx is the shot's x; state 1
     * while it flies.
     */
    private void cannon() {
        if (state == 0) {
            if (++timer >= (params[3] > 0 ? params[3] : 3) * 15) {
                timer = 0;
                state = 1;
                vx = x;
            }
            return;
        }
        int dir = (flags & 1) != 0 ? -1 : 1;
        vx += dir * 6 << 10;
        int range = params[1] > 0 ? params[1] : 160;
        int sy = y - 4096;
        if (tile(vx >> 10, (sy >> 10) + 8) == 1 || (vx - x) * dir >> 10 > range) {
            state = 0;
            return;
        }
        int[] shot = {vx - 2048, sy - 2048, vx + 2048, sy + 2048};
        if (GameCanvas.rectsIntersect(shot, player.getBounds())) {
            state = 0;
            player.hurt(20);
        }
    }
}
