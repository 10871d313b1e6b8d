/*
 * Runs a fixed pool of 64 particles kept in two circular doubly linked lists with sentinel heads,
 * one free and one active, with count tracking the active ones. initParticles must run first.
 * Callers set the static spawn parameters, then spawnBurst scales them in place by a
 * type-dependent factor and takes particles from the free list, so the parameters must be set
 * again before each burst. renderParticles advances every active particle by the time since the
 * last call and, when collide is set, culls those leaving the view or reaching the target point
 * and draws the rest as squares or rotating sprite frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Particles {

  /**
   * Sentinels: a list is empty when its head's next is the head itself.
   */
  public static Particle activeHead;
  public static Particle freeHead;


  public static int sizeMin;
  public static int sizeMax;
  public static int screenScaleX;
  public static int screenScaleY;

  public static int scaleX;
  public static int scaleY;

  public static int count;

  public static int color;

  public static int gravity;

  public static int speedMinX;
  public static int speedMaxX;
  public static int speedMinY;
  public static int speedMaxY;

  public static boolean sharedOrigin;

  public static int originMinX;
  public static int originMaxX;
  public static int originMinY;
  public static int originMaxY;

  public static int clipMaxX;
  public static int clipMaxY;

  public static int cullRadius;
  public static int offsetX;
  public static int offsetY;

  public static long lastTickTime;
  public static long lastRenderTime;
  public static long blitTime;

  public static Image particleSheet;

  // initParticles allocates the particle pool and sets up the active/free lists.
  public static final void initParticles() {
    activeHead = new Particle();
    activeHead.prev = activeHead;
    activeHead.next = activeHead;
    freeHead = new Particle();
    freeHead.prev = freeHead;
    freeHead.next = freeHead;
    // Each new particle starts as a one-node loop so the splice-out in unlinkParticle is harmless
    // before it is pushed onto the free list.
    for (int i = 0; i < 64; i++) {
      Particle p = new Particle();
      p.next = p;
      p.prev = p;
      unlinkParticle(p);
    }
    // unlinkParticle decremented count once per pool particle, so it is reset here.
    count = 0;
    // 16.16 factors from particle units to pixels, e.g. screenWidth 128 gives (128 << 16) / 256 /
    // 128 = 256, so one unit maps to one pixel.
    screenScaleX = (MapRenderer.screenWidth << 16) / 256 / 128;
    screenScaleY = (MapRenderer.screenHeight << 16) / 176 / 128;
  }

  // unlinkParticle returns an active particle to the free list so it can be reused.
  public static final void unlinkParticle(Particle p) {
    // Always decrements count, so it must only be given active particles; the particle goes to the
    // front of the free list and is reused first.
    count--;
    p.prev.next = p.next;
    p.next.prev = p.prev;
    p.next = freeHead.next;
    p.prev = freeHead;
    p.prev.next = p;
    p.next.prev = p;
  }

  // linkParticle adds a particle to the active list and initializes its timing.
  public static final void linkParticle(Particle p) {
    // The first particle after an empty spell restarts the tick clock, so the next render step
    // does not include idle time.
    if (count == 0) {
      lastTickTime = GameScreen.frameTime;
    }
    count++;
    p.prev.next = p.next;
    p.next.prev = p.prev;
    p.next = activeHead.next;
    p.prev = activeHead;
    p.prev.next = p;
    p.next.prev = p;
  }

  // clearParticles removes all active particles and returns them to the pool.
  public static final void clearParticles() {
    Particle next;
    for (Particle p = activeHead.next; p != activeHead; p = next) {
      // next is saved first because unlinkParticle rewrites p.next.
      next = p.next;
      unlinkParticle(p);
    }
    count = 0;
  }

  // stampTime marks the current time as the particle tick source.
  public static final void stampTime() {
    lastTickTime = System.currentTimeMillis();
  }

  // computeScale calculates scale factors for particles based on type.
  public static final void computeScale(int number) {
    if (number <= 1) {
      scaleX = scaleY = screenScaleX;
      return;
    }
    // Starts from 174/256 and 235/256, shrinking again by those ratios for each step past 2; e.g.
    // type 2 gives 174 * 174 >> 8 = 118 and 235 * 235 >> 8 = 215, then both are scaled by
    // screenScaleX.
    scaleX = 256 * 87 / 128;
    scaleY = 256 * 235 / 256;
    for (int i = 1; i < number; i++) {
      scaleX = scaleX * 174 >> 8;
      scaleY = scaleY * 235 >> 8;
    }
    scaleX = screenScaleX * scaleX >> 8;
    scaleY = screenScaleX * scaleY >> 8;
  }

  // spawnBurst scales the spawn settings by type and spawns the particles.
  public static final void spawnBurst(int number, int type, boolean isBurst) {
    computeScale(type);
    // The count is scaled by scaleY/256 with rounding, e.g. 10 with scaleY 215 gives (2150 + 128)
    // >> 8 = 8; if it rounds to 0, nothing spawns and the parameters stay unscaled.
    number = 256 * number * scaleY >> 8;
    number = number + (256 / 2) >> 8;
    if (number != 0) {
      // Each value becomes value * scaleX / 256, rounded, e.g. 100 with scaleX 118 gives 46;
      // origins use scaleX on both axes while sizes use scaleY.
      speedMinX = 256 * speedMinX * scaleX + (1 << (16 - 1)) >> 16;
      speedMaxX = 256 * speedMaxX * scaleX + (1 << (16 - 1)) >> 16;
      speedMinY = 256 * speedMinY * scaleX + (1 << (16 - 1)) >> 16;
      speedMaxY = 256 * speedMaxY * scaleX + (1 << (16 - 1)) >> 16;
      gravity = 256 * gravity * scaleX + (1 << (16 - 1)) >> 16;
      clipMaxX = GameScreen.viewWidth;
      if (type == 2) {
        // With screenScaleY 256 this gives a floor 48 pixels above the view bottom for type 2, 54
        // for type 3 and 56 for type 4; other types use 20.
        clipMaxY = GameScreen.viewHeight - (12288 * screenScaleY + (1 << (16 - 1)) >> 16);
      } else if (type == 3) {
        clipMaxY = GameScreen.viewHeight - (13824 * screenScaleY + (1 << (16 - 1)) >> 16);
      } else if (type == 4) {
        clipMaxY = GameScreen.viewHeight - (14336 * screenScaleY + (1 << (16 - 1)) >> 16);
      } else {
        clipMaxY = GameScreen.viewHeight - 16 - 4;
      }
      originMinX = 256 * originMinX * scaleX + (1 << (16 - 1)) >> 16;
      originMaxX = 256 * originMaxX * scaleX + (1 << (16 - 1)) >> 16;
      originMinY = 256 * originMinY * scaleX + (1 << (16 - 1)) >> 16;
      originMaxY = 256 * originMaxY * scaleX + (1 << (16 - 1)) >> 16;
      sizeMin = 256 * sizeMin * scaleY + (1 << (16 - 1)) >> 16;
      sizeMax = 256 * sizeMax * scaleY + (1 << (16 - 1)) >> 16;
      // Particles whose size comes out 0 are never linked, so sizeMax is kept at least 1.
      if (sizeMax == 0) {
        sizeMax = 1;
      }
      spawnParticles(number, isBurst);
    }
  }

  // spawnParticles initializes and links a set of new particles into the active list.
  public static final void spawnParticles(int number, boolean isBurst) {
    int n;
    int x = 0;
    int y = 0;
    if (isBurst) {
      // A burst adds five extra particles, which become the first five sprite particles below.
      number += 5;
    }
    // With sharedOrigin all particles share one random origin; otherwise each draws its own.
    // Positions carry 8 fractional bits.
    if (sharedOrigin) {
      if (originMaxX != originMinX) {
        n = DoomRPG.random.nextInt() & 65535;
        // Picks an integer in the inclusive range, e.g. min 10 and max 12 give 10 + n % 3, then
        // shifts it into 8.8 fixed point.
        x = originMinX + n % (originMaxX - originMinX + 1) << 8;
      } else {
        x = originMaxX << 8;
      }
      if (originMaxY != originMinY) {
        n = DoomRPG.random.nextInt() & 65535;
        y = originMinY + n % (originMaxY - originMinY + 1) << 8;
      } else {
        y = originMaxY << 8;
      }
    }
    int c = 0;
    // starting sprite frame for burst particles
    int phase = (DoomRPG.random.nextInt() & 65535) % 6;
    for (int i = 0; i < number;) {
      // When the pool runs out, the remaining particles are simply not spawned.
      if (freeHead.next == freeHead) {
        return;
      }
      Particle p = freeHead.next;
      if (sharedOrigin) {
        p.x = x;
        p.y = y;
      } else {
        n = DoomRPG.random.nextInt() & 65535;
        p.x = originMinX + n % (originMaxX - originMinX + 1) << 8;
        n = DoomRPG.random.nextInt() & 65535;
        p.y = originMinY + n % (originMaxY - originMinY + 1) << 8;
      }
      if (cullRadius > 0) {
        // head towards the target point
        int dx = (offsetX << 8) - p.x;
        int dy = (offsetY << 8) - p.y;
        DoomRPG.random.nextInt();
        // About dx / 40 per tick; with 25.6 dT units per ms the particle covers dx in about 400
        // ms.
        p.vx = (dx << 8) / 40 / 256;
        p.vy = (dy << 8) / 40 / 256;
      } else {
        if (speedMaxX != speedMinX) {
          n = DoomRPG.random.nextInt() & 65535;
          // Speed is in units per second: e.g. 100 gives vx 256, and renderParticles then moves it
          // 100 units each 1000 ms.
          p.vx = (speedMinX + n % (speedMaxX - speedMinX + 1) << 16) / 100 / 256;
        } else {
          p.vx = (speedMaxX << 16) / 100 / 256;
        }
        if (speedMaxY != speedMinY) {
          n = DoomRPG.random.nextInt() & 65535;
          p.vy = (speedMinY + n % (speedMaxY - speedMinY + 1) << 16) / 100 / 256;
        } else {
          p.vy = (speedMaxY << 16) / 100 / 256;
        }
      }
      if (isBurst && c++ < 5) {
        // Negative sizes select sprite rows 1 to 6, cycling from the random phase; c is
        // incremented after the test, so e.g. phase 4 gives -6, -1, -2, -3, -4.
        p.size = -(1 + (phase + c) % 6);
      } else if (sizeMax != sizeMin) {
        n = DoomRPG.random.nextInt() & 65535;
        p.size = sizeMin + n % (sizeMax - sizeMin + 1);
      } else {
        p.size = sizeMax;
      }
      // A zero-size particle stays free but still counts toward number, so fewer particles appear.
      if (p.size != 0) {
        p.fall = 0;
        linkParticle(p);
      }
      i++;
    }
  }

  // renderParticles moves particles and, if collide is true, culls and draws them.
  public static final void renderParticles(Graphics g, boolean collide) {
    if (count == 0) {
      return;
    }
    int dT = 0;
    if (GameScreen.frameTime > lastTickTime) {
      // dT is elapsed ms * 65536 / 2560, i.e. 25.6 per ms, so 100 ms gives 2560; a frame time at
      // or before the last tick gives 0.
      dT = (int) (GameScreen.frameTime - lastTickTime) << 16;
      dT /= 2560;
    }

    g.setColor(color);
    // Snapshot used below to spot the call in which the last particle disappears.
    int count2 = count;
    Particle next;
    for (Particle p = activeHead.next; p != activeHead; p = next) {
      next = p.next;
      // Position before the move, used by the crossing test against the target point.
      int oldX = GameScreen.centerX + (p.x * screenScaleX >> 16);
      int oldY = GameScreen.centerY + (p.y * screenScaleY >> 16);
      p.x += p.vx * dT >> 8;
      // fall grows with gravity * dT squared and is added to y every call, so the downward drift
      // accelerates.
      p.fall += gravity * (dT * dT >> 8) >> 8;
      p.y += p.fall + (p.vy * dT >> 8);
      if (collide) {
        int newX = GameScreen.centerX + (p.x * screenScaleX >> 16);
        int newY = GameScreen.centerY + (p.y * screenScaleY >> 16);
        // Culled when outside the view width, below clipMaxY or above y 20, the bottom of the top
        // bar.
        boolean cullIt = newX > clipMaxX || newX < 0 || newY > clipMaxY || newY < 20;
        if (!cullIt && cullRadius > 0) {
          int x1 = newX - (GameScreen.centerX + offsetX);
          int y1 = newY - (GameScreen.centerY + offsetY);
          int ox1 = oldX - (GameScreen.centerX + offsetX);
          int oy1 = oldY - (GameScreen.centerY + offsetY);
          // A sign change in x or y between old and new positions, relative to the target, means
          // the particle crossed it; it is also culled inside a cullRadius box around the target.
          cullIt = x1 < 0 && ox1 < 0 || x1 >= 0 && ox1 >= 0;
          cullIt = cullIt && (y1 < 0 && oy1 < 0 || y1 >= 0 && oy1 >= 0);
          // cull once the particle crossed the target point or got close to it
          cullIt = !cullIt || Math.abs(x1) <= cullRadius && Math.abs(y1) <= cullRadius;
        }
        if (cullIt) {
          unlinkParticle(p);
        } else if (p.size > 0) {
          g.fillRect(newX, newY, p.size, p.size);
        } else {
          int row = 16 * (-p.size - 1);
          // Cycles four frames every 175 ms, reversed when moving right; the values 0, 5, 3, 6
          // match the Sprite constants for 0, 90, 180 and 270 degree rotation.
          int col = (int) (GameScreen.frameTime / 175) & 3;
          if (p.vx > 0) {
            col = 3 - col;
          }
          switch (col) {
            case 0:
              col = 0;
              break;

            case 1:
              col = 5;
              break;

            case 2:
              col = 3;
              break;

            case 3:
              col = 6;
              break;
          }
          GameScreen.drawImageRegion(particleSheet, 0, row, 16, 16, col, newX, newY, 3);
        }
      }
    }

    // Updated even when collide is false, so each call advances positions exactly once.
    lastTickTime = GameScreen.frameTime;
    if (collide) {
      lastRenderTime = GameScreen.frameTime;
    }
    // One repaint is requested in the call where the last particle was culled.
    if (GameScreen.slowBlit && count == 0 && count2 != 0) {
      GameScreen.requestPaint();
    }
  }
}
