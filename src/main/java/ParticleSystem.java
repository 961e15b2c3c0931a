/*
 * Simulates up to 48 short-lived particles that move in straight lines plus a gravity term, drawn
 * as plain dots or as 16-pixel sprite frames. spawn rescales the public range fields for a level,
 * then spawnParticles fills slots in particleData with start positions, velocities and sizes and
 * records the start time. render computes each particle's position from elapsed time alone, so
 * nothing moves between calls, and it deactivates particles that leave the clip rectangle while
 * recounting activeCount. setTarget freezes time for rendering until the next spawn.
 */
import javax.microedition.lcdui.Image;

public final class ParticleSystem {
    // Blocks of 48 slots: active flag, x, y, x velocity, y velocity, size (negative: sprite frame)
    private static short[] particleData = new short[288];
    /**
     * Bounded by 48; allocateSlot tries this value as an index first, and render recounts it on
     * each call.
     */
    private static int activeCount;
    /**
     * Equal to width * 2, so (pos * screenScaleX) >> 16 maps 32768 position units across the
     * screen width; with width 240, position 16384 lands at pixel 120.
     */
    private static int screenScaleX;      // physics units to screen pixels, X axis
    /**
     * Maps 37888 position units across the screen height in the same way.
     */
    private static int screenScaleY;      // physics units to screen pixels, Y axis
    private static int scaleX;             // multiplier for positions, velocities and gravity
    private static int scaleY;             // multiplier for particle count and size
    private static int clipLeft;
    private static int clipTop;
    private static int clipRight;
    private static int clipBottom;
    public static int startTime;      // App.time at spawn
    private static int targetTime;    // fixed time to render at
    private static boolean hasTarget; // whether we're rendering at a fixed time

    public static int spawnRate = 1;
    public static int minVx;
    public static int maxVx;
    public static int minVy;
    public static int maxVy;
    public static int minX;
    public static int maxX;
    public static int minY;
    public static int maxY;
    public static int minSize;
    public static int maxSize;
    public static int color;
    public static int gravity;
    public static byte shape;
    public static boolean sharedStart;
    public static Image spriteImage;
    /**
     * Pairs of (first frame, frame count) indexed by shape for the sprite frames of burst
     * particles.
     */
    private static final byte[] frameTable = App.particleFrameTable;

    public static final void initScale() {
        activeCount = 0;
        screenScaleX = (Display.screenWidth << 16) / 32768;
        screenScaleY = (Display.screenHeight << 16) / 37888;
    }

    /**
     * Callers must first check that fewer than 48 slots are active; if none were free this would
     * return slot 0.
     */
    private static int allocateSlot() {
        int slotIdx = 0;

        // Fall back to a linear search when the next slot is taken
        if (particleData[0 + activeCount] != 0) {
            for (int i = 0; i < 48; i++) {
                if (particleData[0 + i] == 0) {
                    slotIdx = i;
                    break;
                }
            }
        } else {
            slotIdx = activeCount;
        }
        activeCount++;

        return slotIdx;
    }

    public static final void clearAll() {
        activeCount = 0;

        // Mark all particle slots inactive
        for (int i = 0; i < 48; i++) {
            particleData[0 + i] = 0;
        }
    }

    /**
     * At level 2 the X factor becomes (174 * 174) >> 8 = 118 before the final multiply by
     * screenScaleX, shrinking by about 174/256 for each further level.
     */
    private static final void computeScale(int level) {
        if (level <= 1) {
            scaleY = screenScaleX;
            scaleX = scaleY;
            return;
        }

        scaleX = 174;
        scaleY = 235;
        for (int i = 1; i < level; i++) {
            scaleX = (scaleX * 174) >> 8;
            scaleY = (scaleY * 235) >> 8;
        }
        scaleX = (screenScaleX * scaleX) >> 8;
        scaleY = (screenScaleX * scaleY) >> 8;

    }

    public static final void spawn(int rate, int burst, int level) {
        computeScale(level);
        // Rounds rate * scaleY / 256; rate 3 with scaleY 480 gives (1440 + 128) >> 8 = 6
        // particles.
        int count = ((rate << 8) * scaleY) >> 8;
        int particleCount = count + 128 >> 8; // rounded
        clipLeft = 0;
        clipTop = 20;
        // With no idle particles this returns before rescaling, so burst particles are not spawned
        // either.
        if (particleCount == 0) {
            return;
        }

        // Each range is rewritten in place as round(v * scaleX / 256), so callers must set the
        // ranges again before every spawn; v 10 with scaleX 480 gives 19.
        minVx = ((((minVx << 8) * scaleX) + 32768) >> 16);
        maxVx = ((((maxVx << 8) * scaleX) + 32768) >> 16);

        minVy = ((((minVy << 8) * scaleX) + 32768) >> 16);
        maxVy = ((((maxVy << 8) * scaleX) + 32768) >> 16);

        gravity = ((((gravity << 8) * scaleX) + 32768) >> 16);

        clipRight = Display.viewport[2];
        // The bottom clip edge depends on the level; levels 2 to 4 stop above a panel, others 18
        // pixels above the view bottom.
        if (level == 2) {
            clipBottom = Display.panelBounds[3] - (((((11776 * screenScaleY) + 32768) >> 16)));
        } else if (level == 3) {
            clipBottom = Display.panelBounds[3] - (((((14336 * screenScaleY) + 32768) >> 16)));
        } else if (level == 4) {
            clipBottom = Display.panelBounds[3] - (((((15616 * screenScaleY) + 32768) >> 16)));
        } else {
            clipBottom = Display.viewport[3] - 18;
        }

        minX = ((((minX << 8) * scaleX) + 32768) >> 16);
        maxX = ((((maxX << 8) * scaleX) + 32768) >> 16);

        minY = ((((minY << 8) * scaleX) + 32768) >> 16);
        maxY = ((((maxY << 8) * scaleX) + 32768) >> 16);

        minSize = (((minSize << 8) * scaleY) + 32768) >> 16;
        maxSize = (((maxSize << 8) * scaleY) + 32768) >> 16;
        // Keeps the upper bound of the size range at least 1.
        if (maxSize == 0) maxSize = 1;

        spawnParticles(particleCount, burst);
    }

    /**
     * The first burst particles take sprite frames, and the idle ones take sizes; requests beyond
     * 48 active slots are dropped.
     */
    private static final void spawnParticles(int idle, int burst) {
        clearTarget();
        int total = idle + burst;
        int burstLeft = burst;
        int startX = 0;
        int startY = 0;
        // With sharedStart every particle shares one start point drawn once here; otherwise each
        // draws its own.
        if (sharedStart) {
            if (maxX != minX) {
                int randVal = App.nextRandom();
                startX = (minX + (randVal % (maxX - minX + 1))) << 8;
            } else {
                startX = maxX << 8;
            }
            if (maxY != minY) {
                int randVal = App.nextRandom();
                startY = (minY + (randVal % (maxY - minY + 1))) << 8;
            } else {
                startY = maxY << 8;
            }
        }
        short frameStart = App.getFrame();
        for (int i = 0; i < total; i++) {
            if (activeCount != 48) {
                int slot = allocateSlot();

                // X position
                if (sharedStart) {
                    // The start X comes from the minX to maxX range, shifted up 8 bits, while
                    // velocity comes from the minVx to maxVx range below.
                    particleData[48 + slot] = (short) startX;
                } else {
                    int randVal = App.nextRandom();
                    particleData[48 + slot] = (short) ((minX + (randVal % (maxX - minX + 1))) << 8);
                }

                // Y position
                if (sharedStart) {
                    particleData[96 + slot] = (short) startY;
                } else {
                    int randVal = App.nextRandom();
                    particleData[96 + slot] = (short) ((minY + (randVal % (maxY - minY + 1))) << 8);
                }

                // X velocity
                if (maxVx != minVx) {
                    int randVal = App.nextRandom();
                    // Velocity is v * 65536 / 25600, so v 100 gives 256.
                    particleData[144 + slot] = (short) (((((minVx + (randVal % (maxVx - minVx + 1))) << 16) / 25600)));
                } else {
                    particleData[144 + slot] = (short) ((maxVx << 16) / 25600);
                }

                // Y velocity
                if (maxVy != minVy) {
                    int randVal = App.nextRandom();
                    particleData[192 + slot] = (short) (((((minVy + (randVal % (maxVy - minVy + 1))) << 16) / 25600)));
                } else {
                    particleData[192 + slot] = (short) ((maxVy << 16) / 25600);
                }

                // Size, or negative sprite frame for the burst particles
                if (burstLeft-- > 0) {
                    // With table entries 4 and 3, frameStart 10 and burst 2, the first particle
                    // gets frame 4 + 11 % 3 = 6, stored as -7, and the second frame 5, stored as
                    // -6.
                    int frame = frameTable[2 * shape] +
                            (((frameStart + burstLeft) % frameTable[2 * shape + 1]));
                    // Stored as -(frame + 1) so that frame 0 still reads as negative and sizes
                    // stay positive.
                    particleData[240 + slot] = (short) ((frame + 1) * -1);
                } else {
                    if (maxSize != minSize) {
                        int randVal = App.nextRandom();
                        particleData[240 + slot] = (short) (((minSize + (randVal % (maxSize - minSize + 1)))));
                    } else {
                        particleData[240 + slot] = (short) maxSize;
                    }
                }
                // Keep the size non-zero
                if (particleData[240 + slot] == 0) {
                    particleData[240 + slot] = 1;
                }
                // Mark slot active
                particleData[0 + slot] = 1;
            }
        }
        // Render times are measured from here, so position and velocity are relative to the end of
        // spawning.
        startTime = App.time;
    }

    public static final void render(boolean renderOnly) {
        if (activeCount == 0) {
            return;
        }

        int elapsed;
        if (hasTarget) {
            elapsed = (targetTime - startTime);
        } else {
            elapsed = App.time - startTime;
        }

        // Elapsed time scaled by 25.6; elapsed 100 gives 2560 and a quadratic term of 25600.
        int scaledTime = (elapsed << 16) / 2560;
        int quadratic = (((scaledTime * scaledTime)) >> 8); // (t^2 scaled)

        activeCount = 0;

        // With renderOnly false positions are computed but nothing is drawn and no particle is
        // removed.
        if (renderOnly) {
            Display.setColor(color);
            Display.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            if (Display.state != 4) {
                Display.prepareLayer();
            }
        }

        for (int slotIdx = 0; slotIdx < 48; slotIdx++) {
            if (particleData[0 + slotIdx] == 0) {
                continue;
            }
            activeCount++;

            int posX = particleData[48 + slotIdx] + ((particleData[144 + slotIdx] * scaledTime) >> 8);

            int posY = particleData[96 + slotIdx] + ((particleData[192 + slotIdx] * scaledTime) >> 8);

            int effectivePosY = posY + (((quadratic * gravity) >> 8));

            if (renderOnly) {
                int drawX = (((Display.originX + (((posX * screenScaleX) >> 16)))));
                int drawY = (Display.originY + (((effectivePosY * screenScaleY) >> 16)));

                short size;
                if (particleData[240 + slotIdx] < 0) {
                    // Sprite particles are tested against the clip as 16 pixels wide.
                    size = 16;
                } else {
                    size = particleData[240 + slotIdx];
                }

                int halfSize = size >> 1;
                boolean shouldClip = false;
                if ((drawX - halfSize > clipRight) ||
                        (drawX + halfSize < clipLeft) ||
                        (drawY - halfSize > clipBottom) ||
                        (drawY + halfSize < clipTop)) {
                    shouldClip = true;
                }

                if (shouldClip) {
                    // Leaving the clip rectangle frees the slot for good.
                    particleData[0 + slotIdx] = 0;
                    continue;
                }

                if (particleData[240 + slotIdx] > 0) {
                    Display.drawParticle(drawX, drawY, particleData[240 + slotIdx]);
                    continue;
                }

                // Frames are stacked vertically in spriteImage, 16 pixels apart.
                int spriteIdx = (-particleData[240 + slotIdx] - 1);
                int regionWidth = 16;
                int regionHeight = 16;
                int clippedX = drawX;
                int clippedY = drawY;

                // A sprite overlapping a clip edge is trimmed to the visible width or height; if
                // nothing remains it is skipped.
                if (drawX + halfSize > clipRight) {
                    regionWidth = clipRight - drawX + halfSize;
                } else if (drawX - halfSize < clipLeft) {
                    regionWidth = drawX - clipLeft + halfSize;
                    clippedX = clipLeft + halfSize;
                }

                if (drawY + halfSize > clipBottom) {
                    regionHeight = clipBottom - drawY + halfSize;
                } else if (drawY - halfSize < clipTop) {
                    regionHeight = drawY - clipTop + halfSize;
                    clippedY = clipTop + halfSize;
                }

                if (regionWidth <= 0 || regionHeight <= 0) {
                    continue;
                }

                Display.drawImageRegion(spriteImage, clippedX - drawX, 16 * spriteIdx + clippedY - drawY, regionWidth, regionHeight, clippedX - halfSize, clippedY - halfSize, 0);
            }
        }

        if (renderOnly) {
            Display.finishLayer();
        }
    }

    /**
     * Time stays frozen at this value until spawnParticles clears it.
     */
    public static final void setTarget(int targetTime) {
        ParticleSystem.targetTime = targetTime;
        hasTarget = true;
    }

    private static final void clearTarget() {
        hasTarget = false;
    }
}
