/*
 * Runs short board effects. Sparks are sprites whose frames bounce back and forth, sometimes until
 * an end time. Floats are hidden sprites slid by their velocity for a set number of updates, then
 * placed at a target and shown. At most one particle burst runs at a time. update advances all
 * three and retires finished entries, and render draws due explosion sprites and the burst. Sparks
 * and floats live in parallel fixed arrays of 20, kept packed by swap-with-last removal.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EffectManager {
    private static EffectManager instance = null;
    /**
     * startEmitter ignores calls while a burst exists, and update drops it 500 ms after its
     * startTime.
     */
    private ParticleEmitter emitter;
    
    /**
     * Index i of each spark array describes sparks[i], and only the first sparkCount entries are
     * live. sparkFrame counts steps in the current direction, and sparkFrames is the count at
     * which direction flips. sparkEnd is an absolute time in ms, or 0 for a spark that never
     * expires.
     */
    private Sprite[] sparks;
    private int sparkCount;
    private boolean[] sparkForward;
    private int[] sparkFrame;
    private int[] sparkFrames;
    private long[] sparkEnd;
    
    /**
     * floatX and floatY hold the target col and row, and floatTimer holds the updates left before
     * the sprite is placed there.
     */
    private Sprite[] floats;
    private int floatCount;
    private int[] floatY;
    private int[] floatX;
    private int[] floatTimer;

    public EffectManager() {
        this.emitter = null;
        
        this.sparks = new Sprite[20];
        this.sparkCount = 0;
        this.sparkForward = new boolean[20];
        this.sparkFrame = new int[20];
        this.sparkFrames = new int[20];
        this.sparkEnd = new long[20];
        
        this.floats = new Sprite[20];
        this.floatCount = 0;
        this.floatY = new int[20];
        this.floatX = new int[20];
        this.floatTimer = new int[20];
    }

    public static EffectManager getInstance() {
        if (instance == null) {
            instance = new EffectManager();
        }
        return instance;
    }

    public final void reset() {
        this.clearFloats();
        this.clearSparks();
    }

    public final void render(Graphics g) {
    	long now = System.currentTimeMillis();

        // Only explosion sprites whose startTime is not in the future are drawn.
        for (int i = 0; i < this.sparkCount; i++) {
            Sprite s;
            if ((s = this.sparks[i]).isExplosion() && s.startTime <= now) {
                s.drawDisabled(g);
            }
        }
        
        if (this.emitter != null) {
            this.emitter.render(g);
        }
    }

    public final void update() {
    	long currentTime = System.currentTimeMillis();

        // Both loops run backwards because removal moves the last live entry into the freed slot.
        // That entry has already been visited, so none is skipped.
        for (int i = this.sparkCount - 1; i >= 0; --i) {
        	Sprite spark = this.sparks[i];

        	if (this.sparkEnd[i] != 0L && this.sparkEnd[i] < currentTime) {
                this.removeSpark(spark);
            } else if (currentTime - spark.startTime >= spark.phase) {
                if (this.sparkForward[i]) {
                    spark.nextFrame();
                } else {
                    spark.prevFrame();
                }
                spark.resetTime();
                this.sparkFrame[i]++;
                
                // With frameCount 3 the counter goes 1→2→3 over two forward steps. Then direction
                // flips and it restarts at 1, so the next two steps go backward.
                if (this.sparkFrame[i] == this.sparkFrames[i]) {
                    this.sparkForward[i] = !this.sparkForward[i];
                    this.sparkFrame[i] = 1;
                }
            }
        }

        int index;
        Sprite sprite;
        for (index = this.floatCount - 1; index >= 0; --index) {
        	sprite = this.floats[index];
            // A timer of 4 moves the sprite on three updates (timer 3, 2, 1). On the fourth update
            // it is placed at its target and made visible.
            this.floatTimer[index]--;
            
            if (this.floatTimer[index] > 0) {
                sprite.applyVelocity();
            } else {
                sprite.x = this.floatX[index];
                sprite.y = this.floatY[index];
                sprite.visible = true;
                this.removeFloat(sprite);
            }
        }

        if (this.emitter != null) {
            if (System.currentTimeMillis() - this.emitter.startTime >= 500L) {
                this.emitter = null;
            } else {
                this.emitter.update();
            }
        }
    }

    private void startEmitter(int startX, int startY) {
        if (this.emitter == null) {
            this.emitter = new ParticleEmitter(null, startX, startY, 100, 20, 10);
        }
    }

    public final void addSpark(Sprite sprite, int phase, int frameCount) {
        this.addTimedSpark(sprite, phase, frameCount, 0L);
    }

    private void addTimedSpark(Sprite sprite, int phase, int frameCount, long endTime) {
        // A one-frame animation is ignored. A full list also rejects the call, even for a sprite
        // already present.
        if (frameCount == 1) {
            return;
        }
        if (this.sparks.length <= this.sparkCount) {
            return;
        }
        this.removeSpark(sprite);
        this.sparks[this.sparkCount] = sprite;
        sprite.resetTime();
        this.sparkForward[this.sparkCount] = true;
        this.sparkFrame[this.sparkCount] = 1;
        this.sparkFrames[this.sparkCount] = frameCount;
        this.sparkEnd[this.sparkCount] = endTime;
        sprite.phase = phase;
        this.sparkCount++;
    }

    public final void playExplosion(int row, int col) {
        final long startDelay = 460L;
        final long interval = 400L;
        
        Sprite s1 = Sprite.obtain();
        Sprite s2 = Sprite.obtain();
        Sprite s3 = Sprite.obtain();
        
        int baseX = GameScreen.colToPixel(col);
        int baseY = GameScreen.rowToPixel(row);
        
        s1.init(baseX - 35, baseY + 25, 70, 0);
        s2.init(baseX - 10, baseY + 5, 70, 0);
        s3.init(baseX, baseY + 30, 70, 0);

        long now = System.currentTimeMillis();
        // End times are now+460, now+860 and now+1260 ms, so each sprite outlives the previous one
        // by 400 ms.
        this.addTimedSpark(s1, 150, 3, now + startDelay);
        this.addTimedSpark(s2, 150, 3, now + startDelay + interval);
        this.addTimedSpark(s3, 150, 3, now + startDelay + interval * 2L);

        // After a fresh resetTime, s2 and s3 get addTime of one and two intervals (400 and 800
        // ms), the same spacing as their end times.
        s1.resetTime();
        
        s2.resetTime();
        s2.addTime(interval);
        
        s3.resetTime();
        s3.addTime(interval * 2L);

        // Places the burst 20 pixels right of the cell's screen position. Nothing new starts if a
        // burst is already running.
        this.startEmitter(GameScreen.pixelToScreenX(baseX) + 20, GameScreen.pixelToScreenY(baseY));
    }

    public final void clearSparks() {
        while (this.sparkCount > 0) {
            this.removeSpark(this.sparks[0]);
        }
    }

    public final void removeSpark(Sprite sprite) {
        int i;
        for (i = 0; i < this.sparkCount && sprite != this.sparks[i]; i++) {
        }

        if (i == this.sparkCount) {
            return;
        }

        // Only timed sparks are released, and those come only from playExplosion's pooled sprites.
        // Sprites added through addSpark stay with the caller.
        if (this.sparkEnd[i] != 0L) {
            this.sparks[i].release();
        }

        this.sparks[i] = this.sparks[this.sparkCount - 1];
        this.sparkForward[i] = this.sparkForward[this.sparkCount - 1];
        this.sparkFrame[i] = this.sparkFrame[this.sparkCount - 1];
        this.sparkFrames[i] = this.sparkFrames[this.sparkCount - 1];
        this.sparkEnd[i] = this.sparkEnd[this.sparkCount - 1];
        this.sparkCount--;
    }

    private void clearFloats() {
        while (this.floatCount > 0) {
            this.removeFloat(this.floats[0]);
        }
    }

    private void removeFloat(Sprite sprite) {
        int i;
        for (i = 0; i < this.floatCount && sprite != this.floats[i]; i++) {
        }

        if (i == this.floatCount) {
            return;
        }

        this.floats[i] = this.floats[this.floatCount - 1];
        this.floatTimer[i] = this.floatTimer[this.floatCount - 1];
        this.floatY[i] = this.floatY[this.floatCount - 1];
        this.floatX[i] = this.floatX[this.floatCount - 1];
        this.floatCount--;
    }

    private void addFloat(Sprite sprite, int row, int col, int direction) {
        if (this.floatCount == 20) {
            return;
        }

        this.floats[this.floatCount] = sprite;
        sprite.x = GameScreen.colToPixel(col);
        sprite.y = GameScreen.rowToPixel(row);
        this.floatTimer[this.floatCount] = 4;
        // The target cell is one step in the given direction from GameScreen's direction tables,
        // and the velocity is 8 per step along that same direction.
        this.floatY[this.floatCount] = row + GameScreen.dirY[direction];
        this.floatX[this.floatCount++] = col + GameScreen.dirX[direction];
        sprite.setVelocity(GameScreen.dirX[direction] * 8, GameScreen.dirY[direction] * 8);
        sprite.visible = false;
    }

    public final void addFloatSimple(Sprite sprite, int row, int col, int direction) {
        sprite.visible = false;
        this.addFloat(sprite, row, col, direction);
    }

    public final void addFloatWithDelta(Sprite sprite, int row, int col, int targetRow, int targetCol, int speed) {
        this.floats[this.floatCount] = sprite;
        sprite.x = GameScreen.colToPixel(col);
        sprite.y = GameScreen.rowToPixel(row);
        // The timer is the truncated gap rowToPixel(row) minus rowToPixel(targetRow), divided by
        // speed. A 64-pixel gap at speed 8 gives 8, so the sprite moves 7 times before it is
        // placed. A zero or negative result places it on the first update.
        this.floatTimer[this.floatCount] = (GameScreen.rowToPixel(row) - GameScreen.rowToPixel(targetRow)) / speed;
        this.floatY[this.floatCount] = targetRow;
        this.floatX[this.floatCount++] = targetCol;
        sprite.setVelocity(0, -speed);
        sprite.visible = false;
    }
}
