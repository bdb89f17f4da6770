/**
 * One fighter in a battle, the player's or the computer's. BattleState creates both; the battle
 * code (BattleScene, Combat, GameHelper, GameUpdater) reads and writes these fields directly.
 * Positions are in world units (256 to a pixel) unless named screen*, speeds in world units per
 * 64 ms, times in ms.
 */
final class Fighter {
    // Character 0-5 (index into FighterData and the name tables); -1 while none is chosen.
    byte kind;
    // 0 stand, 1 crouch, 2 air, 3 locked, 4 grab, 5 hit, 6-8 down or KO.
    byte state;
    // Current action (animation id) and its frame; progress runs 0..65534 over the animation.
    byte action;
    int frame;
    int progress;
    // Loops done in the action and the loop count that ends it; phase 0 forward, 1 backward.
    short loops;
    short loopLimit;
    int phase;
    // 0 faces right, 1 faces left; prevFacing follows facing while no projectile is out.
    byte facing;
    byte prevFacing;

    int worldX;
    int altitude;
    int screenX;
    int screenY;
    // Horizontal and vertical speed.
    int hVel;
    int vVel;

    // Life (96 is full), the damage trail drained behind it, and the super gauge (0..100).
    int health;
    int damageTrail;
    int superGauge;
    int superLevel;
    int combo;
    // Rounds won in the match.
    int wins;
    // x and width of the current frame's bounds, in px.
    int boundsX;
    int boundsWidth;
    int shotCount;
    int moveKey;
    // 0 player's palette, 1 the opponent's.
    int paletteIdx;
    int hitStun;
    int pushback;
    int knockback;
    int aiTimer;
    int comboTimer;

    // Dizzy window (1 marks it pending), last CPU decision, last scoring hit.
    long dizzyStart;
    long lastDecision;
    long lastHitTime;

    Fighter opponent;
    // True for the computer-controlled fighter.
    boolean cpu;
    // The computer's chosen move, 127 for none.
    byte command;
    byte idleFlag;
    // 0 none, 2 guards, 3 does not.
    byte guardMode;
    // Per-action rows and computer move rows of this character (BattleState tables).
    short[][] actionInfo;
    byte[][] aiWeights;

    Stats projectile;
    Counters burst;
    Timer[] popups;

    boolean actionDone;
    boolean hitLanded;
    boolean actionStarted;
    boolean attacking;
    boolean blocking;
    boolean canAttack;
    boolean canMove;
    boolean charging;
    boolean chargeSpent;
    boolean cornered;
    boolean crouching;
    boolean dashing;
    boolean superFreeze;
    boolean flipped;
    boolean hasMoved;
    boolean hit;
    boolean hitThisFrame;
    boolean hurt;
    boolean ignoreGravity;
    boolean inAir;
    boolean jumping;
    boolean knockedDown;
    boolean landReset;
    boolean landed;
    boolean locked;
    boolean noPush;
    boolean recovering;
    boolean reverse;
    boolean specialActive;
    boolean stunned;
    boolean thrown;
    boolean onLeft;
    boolean aiBlocking;
    boolean aiJumping;

    Fighter(BattleState game) {
        projectile = new Stats(game);
        burst = new Counters(game);
        popups = new Timer[3];
        for (int i = 0; i < 3; i++) {
            popups[i] = new Timer(game);
            popups[i].frame = 127;
        }
        // The "none" markers, as the round reset (BattleScene.resetFighters) sets them.
        projectile.frame = 127;
        burst.frame = 127;
        command = 127;
    }
}
