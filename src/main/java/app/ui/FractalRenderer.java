/*
 * Runs an OpenGL ES 2.0 music visualiser on the GLSurfaceView render thread. onSurfaceCreated
 * checks fragment float precision and the GPU name, picks a starting quality, links the full scene
 * shader and builds the shared quad, and onSurfaceChanged records the view size. Each onDrawFrame
 * measures frame time and feeds an adaptive controller that changes quality, frame cap, render
 * divisor, detail and palette mode through adjustQuality. It then reads an audio frame, advances
 * the scene crossfade, palette fade and zoom, and draws by one of two paths. Levels that
 * FractalView.isHighQualityLevel accepts replay a 160-row grey bake through a palette post shader,
 * while other levels draw the scene shader directly, sometimes into a smaller offscreen buffer
 * that is then stretched.
 */
package app.ui;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;

import app.config.Utils;

import com.dorravio.home.RadioPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** GLES draw path: scene shaders, light bake, post pass, adaptive FPS/quality, and audio-driven motion. */
public final class FractalRenderer implements GLSurfaceView.Renderer {
    /**
     * Grey four-step ramp of RGB triples, used as uPal only while baking, so the bake stores
     * brightness alone and the post shader can read its red channel back as a position in the live
     * palette.
     */
    public static final float[] PALETTE = new float[]{
            0f, 0f, 0f,
            0.33f, 0.33f, 0.33f,
            0.66f, 0.66f, 0.66f,
            1f, 1f, 1f
    };

    /**
     * Palette post program for the bake path. It is linked lazily on the first bake-path frame and
     * reset to 0 in onSurfaceCreated so it is relinked for a new context.
     */
    public int postProgram;
    /**
     * Locations in postProgram, looked up once right after it links; the uHave location is instead
     * looked up on every frame.
     */
    public int postPosLoc;
    public int postTexLoc;
    public int postTimeLoc;
    public int postPulseLoc;
    public int postBassLoc;
    public int postCycleLoc;
    public int postDimLoc;
    public int postLevelLoc;
    public int postPalLoc;
    public int cachedProgram; // the precision-matched shader built at init; reused as the switch fallback

    /**
     * Offscreen colour target used when renderDivisor is above 1. Both handles are 0 when no
     * target exists, and only ensureLightBuffer and releaseLightBuffer change them.
     */
    public int lightTexture;
    public int lightFramebuffer;

    /**
     * Passthrough program that stretches lightTexture over the screen; linked lazily on the first
     * reduced-size frame.
     */
    public int blitProgram;
    public int blitPosLoc;
    public int blitTexLoc;
    /**
     * One generator shared by scene parameters, palettes, scene choice and switch timing, so all
     * of them are drawn from one sequence.
     */
    public final Random random = new Random();

    /**
     * Size of the current light target, compared in ensureLightBuffer to decide whether it can be
     * reused.
     */
    public int lightWidth;
    public int lightHeight;

    /**
     * GL_RENDERER string read at surface creation and handed to FractalView's fps and quality
     * pickers.
     */
    public String gpuName = "";

    /**
     * Start at 1 and are kept at least 1 by onSurfaceChanged, because they divide aspect ratios,
     * the bake width and the zoom limit.
     */
    public int viewWidth = 1;
    public int viewHeight = 1;
    public final FractalView host;
    /**
     * Filled in place on every frame by RadioPlayer or SpectrumAnalyzer, then read for uniforms,
     * beat counting and motion.
     */
    public final FrameState2 audio = new FrameState2();
    /**
     * Base for uTime outside small-screen mode and for the bake and post-pass clocks.
     */
    public final long startTimeMillis = SystemClock.elapsedRealtime();
    /**
     * Scene shown. The shader's scene() maps 0 to mandel, 1 to julia, 3 to tunnel, 4 to kali and
     * any other value to plasma. The starting value is replaced in onSurfaceCreated.
     */
    public int currentScene = 4;
    /**
     * Target of a running crossfade, or -1 when none. sceneBlend rises from 0 to 1 over 1800 ms
     * counted from sceneBlendStart.
     */
    public int pendingScene = -1;
    public long sceneBlendStart;
    public float sceneBlend;
    public long sceneStartTime;
    /**
     * Last audio.flags value seen. It starts at -1 so that the first value only syncs the counter
     * and counts no beats.
     */
    public int lastBeatCount = -1;
    public int beatsSinceSwitch;
    /**
     * Beat quota for automatic switching on live audio; after each finished crossfade it is
     * re-rolled as nextInt(25)+24, which gives 24 to 48.
     */
    public int beatsUntilSwitch = 32;
    /**
     * Natural log of zoom depth: the zoom uniform is 2.6*exp(-zoomPhase), so each +1 shrinks the
     * view span by e, about 2.72 times.
     */
    public float zoomPhase;
    /**
     * Rotation sign (+1 or -1); speedFactor scales how fast zoomPhase grows.
     */
    public float direction = 1f;
    public float speedFactor = 1f;
    /**
     * Accumulating palette offset sent as uCycle; pal() takes fract of its input, so only the
     * fractional part changes colours.
     */
    public float drift;
    /**
     * Beat glow: each beat adds 0.6 up to 1.5, it decays by exp(-3*dt) per frame, and it speeds up
     * zooming.
     */
    public float glowLevel;
    /**
     * Requests a new target palette on the next frame where the palette is not static; each
     * switchScene sets it.
     */
    public volatile boolean paletteDirty = true;
    public long paletteStartTime;
    /**
     * Four RGB colours in 12 floats, red of colour i at i*3. paletteCurrent is what goes to uPal,
     * and it fades from paletteFrom toward paletteTarget.
     */
    public final float[] paletteCurrent = new float[12];
    public final float[] paletteFrom = new float[12];
    public float[] paletteTarget = new float[12];
    /**
     * Complex-plane point the mandel scene zooms into. It is replaced by randomizeParams and held
     * as doubles but uploaded as floats.
     */
    public double[] center = new double[]{-0.743643887, 0.131825904};
    /**
     * Backs the uP[5] uniform: five vec4 slots, with scene i reading offset i*4.
     */
    public final float[] sceneParams = new float[20];
    /**
     * Set when fragment high-float precision is under 16 bits. It keeps automatic scenes at 2 or
     * higher, fixes iterations at 64 and caps zoomPhase at 4.
     */
    public boolean lowPrecision;
    /**
     * Index into FractalView.QUALITY_PRESETS. In adjustQuality higher values are cheaper; the
     * controller raises it under load up to 4 and lowers it on recovery but not below 1.
     */
    public int quality = 1;
    /**
     * 160-row offscreen target holding the grey scene render that the bake path replays each
     * frame.
     */
    public int bakeFramebuffer;
    public int bakeWidth;
    public int bakeHeight;
    public int bakeTexture;
    /**
     * Set when the bake framebuffer is incomplete. While it stays set, baking is skipped and the
     * post shader draws its procedural pattern instead.
     */
    public boolean lightBakeFailed;
    /**
     * Makes the next bake-path frame re-render the bake; set by scene changes, buffer release and
     * quality steps.
     */
    public boolean lightBakeNeeded = true;

    /**
     * Uniform locations in mainProgram. useSceneProgram copies them from the cache, so they always
     * belong to the program it selected last.
     */
    public int bassLoc;
    public int midLoc;
    public int highLoc;
    public int levelLoc;
    public int pulseLoc;
    public int timeLoc;
    public int sceneLoc;
    public int scene2Loc;
    public int mixLoc;
    public int resolutionLoc;
    public int palLoc;
    public int cycleLoc;
    public int zoomLoc;
    public int centerLoc;
    public int iterLoc;
    public int rotLoc;
    public int dimLoc;
    public int aaLoc;
    public int pLoc;
    /**
     * Stays 0 when the program from onSurfaceCreated failed to link, and onDrawFrame then returns
     * without drawing.
     */
    public int mainProgram;
    public int positionAttr;
    /**
     * Four clip-space corners drawn as a triangle strip; shared by every draw.
     */
    public FloatBuffer quadBuffer;

    /**
     * When set, the next frame applies host.pendingIndex as quality, reruns adjustQuality and
     * clears the controller counters.
     */
    public volatile boolean resetPending;
    /**
     * Freezes paletteCurrent at its present values to save work, and is reported as pal=static in
     * the log.
     */
    public boolean paletteStatic;
    /**
     * Previous frame time from System.nanoTime, used only for the slow-present check;
     * lastFrameTime holds the same clock for dt and the controller.
     */
    public volatile long lastFrameNanos;
    public long lastFrameTime;
    /**
     * Running totals for the current measuring window, cleared after each evaluation.
     */
    public long frameCount;
    public long frameTimeSum;
    public long lastFpsCheckTime;
    /**
     * Only decides whether the fps log line includes cap=.
     */
    public boolean capApplied = true;
    /**
     * Multiplier on the iteration count in the direct path; the controller lowers it before giving
     * up detail in other ways.
     */
    public float detail = 1f;
    public long slowStreak;          // consecutive slow frames — drives emergency degradation
    public int slowFrameWindow;      // slow frames in the current measuring window — drives back-pressure
    public int glFailCount;          // consecutive back-pressured windows — drives GL->light fallback
    public int slowFrameCount;       // consecutive presents of a second or more
    public volatile long frameDeltaNanos;
    /**
     * Sets the per-frame time budget used to count slow frames; adjustQuality caps or restores it.
     */
    public int targetFps = 30;
    /**
     * 1 draws at full size; 2 or 3 divides the render height and draws through the light buffer.
     */
    public int renderDivisor = 1;
    /**
     * Consumed on the next frame, which then switches to host.currentIndex when that is 0 or more.
     */
    public volatile boolean switchRequested;

    /**
     * Maps maxLoop<<8|sceneMask to an int[21] holding a program and its locations; cleared when
     * the surface is created.
     */
    public final HashMap shaderCache;

    public FractalRenderer(FractalView host) {
        this.shaderCache = new HashMap();
        this.host = host;
    }

    /**
     * Compiles both stages and links them. It returns 0 after logging the link log when linking
     * fails, and every caller treats 0 as failure. A bad compile shows up here too, because
     * compileShader returns its handle anyway.
     */
    public static int linkProgram(String vertexShader, String fragmentShader) {
        // 35633 and 35632 are the GL_VERTEX_SHADER and GL_FRAGMENT_SHADER stage types.
        int vertex = compileShader(35633, vertexShader);
        int fragment = compileShader(35632, fragmentShader);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        // 35714 is GL_LINK_STATUS; zero in status means the link failed.
        GLES20.glGetProgramiv(program, 35714, status, 0);
        if (status[0] == 0) {
            Log.w("Radiomarchy", "link: " + GLES20.glGetProgramInfoLog(program));
            return 0;
        }
        return program;
    }

    /**
     * Returns the shader handle whether or not it compiled; a failure is only logged, and
     * linkProgram is where it is caught.
     */
    public static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        // 35713 is GL_COMPILE_STATUS.
        GLES20.glGetShaderiv(shader, 35713, compiled, 0);
        if (compiled[0] == 0) {
            Log.w("Radiomarchy", "shader: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /** Re-derive frame-rate cap, render divisor, detail and palette mode from the current quality level. */
    public final void adjustQuality() {
        // Marks the cap as in force, so the fps log reports it.
        capApplied = true;

        FractalView view = host;

        String gpu = this.gpuName;

        // Frame-rate ceiling for this device, from total RAM and the GPU name.
        int maxFps = FractalView.pickFpsTarget(view.totalRam, gpu);
        // On small screens the palette stays animated and there is no offscreen scaling, only a
        // lower frame rate and detail.
        if (host.isSmallScreen) {
            this.paletteStatic = false;
            this.renderDivisor = 1;
            // Quality 3 and up only lowers the cap and detail (to 15 fps and 0.7), so a lower
            // value set elsewhere is kept.
            if (quality >= 3) {
                if (this.targetFps > 15) {
                    this.targetFps = 15;
                }
                if (this.detail > 0.7F) {
                    this.detail = 0.7F;
                }
            } else {
                // Below quality 3 the small-screen settings are fixed at 18 fps and full detail.
                this.targetFps = 18;
                this.detail = 1.0F;
            }
        } else if (FractalView.isHighQualityLevel(quality)) {
            this.paletteStatic = false;
            this.renderDivisor = 1;
            this.detail = 1f;
            this.targetFps = maxFps;
        } else if (quality >= 3) {
            this.paletteStatic = true;
            int divisor = this.renderDivisor;
            int newDivisor;
            if (quality >= 3 && !FractalView.isHighQualityLevel(quality)) {
                // The divisor ends up clamped to 2 or 3: a current 1 becomes 2, 2 stays 2 and 3
                // stays 3.
                newDivisor = Math.max(2, Math.min(3, divisor <= 1 ? 2 : divisor));
            } else {
                newDivisor = 1;
            }
            this.renderDivisor = newDivisor;
            if (targetFps > 12) {
                targetFps = 12;
            }
            if (detail > 0.55f) {
                detail = 0.55f;
            }
        } else if (host.pendingIndex >= 0) {
            this.paletteStatic = false;
            this.detail = 1f;
            int newDivisor;
            // Reaching this branch means quality is below 3 (or the level was handled above), so
            // the divisor is reset to 1.
            if (quality >= 3 && !FractalView.isHighQualityLevel(quality)) {
                newDivisor = Math.max(2, Math.min(3, 2));
            } else {
                newDivisor = 1;
            }
            this.renderDivisor = newDivisor;
            this.targetFps = maxFps;
        } else if (this.targetFps >= 12) {
            this.targetFps = maxFps;
            if (quality < 3) {
                this.renderDivisor = 1;
            }
        }
    }

    /**
     * Makes sure an RGB colour target of exactly width by height exists and is bound. It returns
     * false when the framebuffer is incomplete, and in that case no light buffer remains, because
     * the old one was released first.
     */
    public final boolean ensureLightBuffer(int width, int height) {
        // Same size: reuse it, and bind it so that the next draw goes offscreen.
        if (this.lightFramebuffer != 0 && this.lightWidth == width && this.lightHeight == height) {
            GLES20.glBindFramebuffer(36160, this.lightFramebuffer);
        } else {
            // Frees the old pair before making a new one, so no stale target survives a size
            // change.
            releaseLightBuffer();
            int[] textureHolder = new int[1];
            int[] framebufferHolder = new int[1];
            GLES20.glGenTextures(1, textureHolder, 0);
            int texture = textureHolder[0];
            GLES20.glBindTexture(3553, texture);
            // 3553 is GL_TEXTURE_2D. Min and mag filters are set to linear and both wraps to
            // clamp-to-edge, so the stretch to screen size is smooth and edges don't wrap.
            GLES20.glTexParameteri(3553, 10241, 9729);
            GLES20.glTexParameteri(3553, 10240, 9729);
            GLES20.glTexParameteri(3553, 10242, 33071);
            GLES20.glTexParameteri(3553, 10243, 33071);
            // Allocates uninitialised GL_RGB (6407), unsigned-byte (5121) storage; the scene draw
            // fills it.
            GLES20.glTexImage2D(3553, 0, 6407, width, height, 0, 6407, 5121, null);

            GLES20.glGenFramebuffers(1, framebufferHolder, 0);
            int framebuffer = framebufferHolder[0];
            GLES20.glBindFramebuffer(36160, framebuffer);
            // 36160 is GL_FRAMEBUFFER and 36064 is GL_COLOR_ATTACHMENT0; the texture becomes the
            // colour output.
            GLES20.glFramebufferTexture2D(36160, 36064, 3553, texture, 0);

            int status = GLES20.glCheckFramebufferStatus(36160);
            // 36053 is GL_FRAMEBUFFER_COMPLETE. Otherwise the default framebuffer is rebound and
            // both objects are deleted, while the fields stay zero from the release above.
            if (status != 36053) {
                GLES20.glBindFramebuffer(36160, 0);
                GLES20.glDeleteFramebuffers(1, framebufferHolder, 0);
                GLES20.glDeleteTextures(1, textureHolder, 0);
                return false;
            }
            // The fields are only recorded on success, which is what the reuse test above relies
            // on.
            this.lightFramebuffer = framebuffer;
            this.lightTexture = texture;
            this.lightWidth = width;
            this.lightHeight = height;
        }
        // In both success cases the light framebuffer is left bound.
        return true;
    }

    /**
     * Frees the bake target and zeroes its fields, so the next bake-path frame recreates it at the
     * right size.
     */
    public final void releaseBakeBuffer() {
        if (bakeFramebuffer != 0) {
            GLES20.glBindFramebuffer(36160, 0);
            int[] frameBuffer = new int[]{bakeFramebuffer};
            int[] texture = new int[]{bakeTexture};
            GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
            GLES20.glDeleteTextures(1, texture, 0);
            bakeHeight = 0;
            bakeWidth = 0;
            bakeTexture = 0;
            bakeFramebuffer = 0;
        }
        // A fresh bake is requested even when there was nothing to free.
        lightBakeNeeded = true;
    }

    /**
     * Unbinds before deleting, then zeroes the handles and size so that ensureLightBuffer can't
     * match a deleted buffer.
     */
    public final void releaseLightBuffer() {
        if (lightFramebuffer != 0) {
            GLES20.glBindFramebuffer(36160, 0);
            int[] framebufferHolder = new int[]{lightFramebuffer};
            int[] textureHolder = new int[]{lightTexture};
            GLES20.glDeleteFramebuffers(1, framebufferHolder, 0);
            GLES20.glDeleteTextures(1, textureHolder, 0);
            lightHeight = 0;
            lightWidth = 0;
            lightTexture = 0;
            lightFramebuffer = 0;
        }
    }

    /**
     * Picks a new mandel zoom target via FractalView.findZoomPoint (with arguments 400 and 4000),
     * a random rotation sign and a new zoom speed factor.
     */
    public final void randomizeParams() {
        Random rng = random;
        center = FractalView.findZoomPoint(rng, 400, 4000);
        direction = rng.nextBoolean() ? 1f : -1f;
        speedFactor = Utils.randomInRange(rng, 0.5f, 0.8f);
    }

    /**
     * Rerolls the parameters for one scene. offset points at that scene's vec4 in sceneParams, for
     * example scene 3 writes indices 12 to 15.
     */
    public final void initSceneParams(int scene) {
        int offset = scene * 4;
        Random rng = random;
        // Mandel reads uCenter rather than a uP slot, so scene 0 refreshes center and restarts
        // zoomPhase instead of writing sceneParams.
        if (scene == 0) {
            randomizeParams();
            zoomPhase = rng.nextFloat() * 1.7F + 0.8F;
        } else if (scene == 1) {
            double[] point = FractalView.findZoomPoint(rng, 30, 200);
            sceneParams[offset] = (float) point[0];
            sceneParams[offset + 1] = (float) point[1];
            sceneParams[offset + 2] = Utils.randomInRange(rng, 0.03f, 0.01f);
            sceneParams[offset + 3] = Utils.randomInRange(rng, 0.4f, 1.1f);
        } else if (scene == 2) {
            // Plasma takes its four wave frequencies from this slot.
            for (int i = 0; i < 4; i++) {
                sceneParams[offset + i] = Utils.randomInRange(rng, 4.0f, 1.5f);
            }
        } else if (scene == 3) {
            // Tunnel: x is 2 to 6 checker rings, y is 2 to 8 angular segments, and z is a twist in
            // [-1.5, 1.5) that also scales the spin.
            sceneParams[offset] = 2 + rng.nextInt(5);
            sceneParams[offset + 1] = 2 + rng.nextInt(7);
            sceneParams[offset + 2] = (rng.nextFloat() - 0.5f) * 3f;
            sceneParams[offset + 3] = Utils.randomInRange(rng, 0.8f, 0.6f);
        } else {
            sceneParams[offset] = Utils.randomInRange(rng, 0.45f, -0.9f);
            sceneParams[offset + 1] = Utils.randomInRange(rng, 0.5f, -0.8f);
            sceneParams[offset + 2] = Utils.randomInRange(rng, 0.7f, 0.6f);
            sceneParams[offset + 3] = 10 + rng.nextInt(7);
        }
    }

    /** Begin the crossfade to {@code scene}; light quality levels switch at once. */
    public final void switchScene(int scene, long nowMillis) {
        // Reselecting the shown scene rerolls its parameters and restarts its timers and beat
        // count, with no crossfade.
        if (scene == currentScene) {
            initSceneParams(scene);
            paletteDirty = true;
            sceneStartTime = nowMillis;
            beatsSinceSwitch = 0;
            lightBakeNeeded = true;
            return;
        }
        initSceneParams(scene);
        paletteDirty = true;
        // These levels show a baked still image that can't blend, so the switch takes effect at
        // once and triggers a rebake.
        if (FractalView.isHighQualityLevel(quality)) {
            currentScene = scene;
            pendingScene = -1;
            sceneBlend = 0f;
            sceneStartTime = nowMillis;
            beatsSinceSwitch = 0;
            lightBakeNeeded = true;
            return;
        }
        // Starts or restarts a crossfade from 0; onDrawFrame completes it after 1800 ms. Timers
        // and beat count are reset only at completion.
        pendingScene = scene;
        sceneBlend = 0f;
        sceneBlendStart = nowMillis;
    }

    // Builds (or reuses from the cache) the scene program for the given scene pair and loop limit.
    public final void useSceneProgram(int currentSceneIndex, int nextSceneIndex, int iterations) {
        int maxLoop;
        // Quality 0 gets a 500-step shader loop and every other value, including the 4 the bake
        // passes, gets 320. uIter can cut the loop earlier.
        if (iterations == 0) {
            maxLoop = 500;
        } else {
            maxLoop = 320;
        }

        // One bit per scene the program must contain. The current scene is always included and the
        // crossfade target only when it is 0 or more.
        int sceneMask = 0;
        sceneMask |= (1 << currentSceneIndex);
        int n = nextSceneIndex;
        if (n >= 0) {
            sceneMask |= (1 << n);
        }

        // For example, scene 4 fading to scene 2 with a 320 loop gives mask 16|4 = 20 and key
        // 320<<8|20 = 81940. Scene indices up to 4 keep the mask below 256, so loop and mask
        // fields never overlap.
        int cacheKey = maxLoop << 8 | sceneMask;
        int[] surfaceSize = (int[]) shaderCache.get(cacheKey);
        // On a cache miss the program and all its locations are built once for this key.
        if (surfaceSize == null) {
            String vertSrc = "attribute vec2 aPos;\nvarying vec2 vUv;\nvoid main(){ vUv = aPos; gl_Position = vec4(aPos, 0.0, 1.0); }\n";
            // The header receives the mask, loop limit and precision flag. The source body reads
            // MAXIT, ONLY, S0 to S4 and LOWP to leave out scene functions, and defaults MAXIT to
            // 500.
            String fragSrc = FractalView.buildShaderHeader(sceneMask, maxLoop, lowPrecision) +
                    "#ifndef MAXIT\n#define MAXIT 500\n#endif\nvarying vec2 vUv;\nuniform vec2 uRes; uniform float uTime, uBass, uMid, uHigh, uLevel, uPulse, uMix, uCycle, uZoom, uIter, uRot, uDim, uAA;\nuniform int uScene, uScene2; uniform vec3 uPal[4]; uniform vec2 uCenter; uniform vec4 uP[5];\nvec3 pal(float t){ t = fract(t) * 4.0; float k = fract(t); k = k * k * (3.0 - 2.0 * k);\n  if (t < 1.0) return mix(uPal[0], uPal[1], k); if (t < 2.0) return mix(uPal[1], uPal[2], k);\n  if (t < 3.0) return mix(uPal[2], uPal[3], k); return mix(uPal[3], uPal[0], k); }\nvec2 rot(vec2 p, float a){ float c = cos(a), s = sin(a); return vec2(c * p.x - s * p.y, s * p.x + c * p.y); }\nvec3 shade(float n, float m2, float de, float px, float glow){\n  float sn = max(0.0, n - log2(max(1.0001, log2(m2))) + 4.0);\n  float t = log2(sn + 1.0) * 0.38 + uCycle;\n  float fade = clamp(log2(sn + 1.0) / 6.0, 0.0, 1.0);\n  float edge = exp(-de / (px * 2.5));\n  return pal(t) * (0.16 + 0.6 * fade) * (0.85 + 0.5 * uLevel) + pal(t + 0.25) * edge * (0.8 + glow); }\nvec3 mandel(vec2 p){\n  vec2 c = uCenter + rot(p, uRot) * uZoom; vec2 z = vec2(0.0), dz = vec2(0.0); float n = 0.0, m2 = 0.0, trap = 1e9;\n  for (int i = 0; i < MAXIT; i++) { if (float(i) >= uIter) break;\n    dz = 2.0 * vec2(z.x * dz.x - z.y * dz.y, z.x * dz.y + z.y * dz.x) + vec2(1.0, 0.0);\n    z = vec2(z.x * z.x - z.y * z.y, 2.0 * z.x * z.y) + c;\n    m2 = dot(z, z); trap = min(trap, abs(z.y)); if (m2 > 256.0) break; n += 1.0; }\n  if (m2 <= 256.0) return pal(uCycle * 2.0 + trap * 3.0) * (0.05 + 0.22 * uPulse);\n  float de = 0.25 * sqrt(m2) * log(m2) / max(length(dz), 1e-20);\n  return shade(n, m2, de, 2.0 * uZoom / uRes.y, uPulse); }\nvec3 julia(vec2 p){\n  vec4 q = uP[1]; float a = uTime * 0.21 + uMid * 1.5;\n  vec2 c = q.xy + q.z * vec2(cos(a), sin(a * 1.3)) * (1.0 + uBass);\n  float sc = q.w - 0.1 * uPulse; vec2 z = rot(p, uTime * 0.05) * sc, dz = vec2(1.0, 0.0); float n = 0.0, m2 = 0.0, trap = 1e9;\n  for (int i = 0; i < MAXIT; i++) { if (float(i) >= uIter * 0.7) break;\n    dz = 2.0 * vec2(z.x * dz.x - z.y * dz.y, z.x * dz.y + z.y * dz.x);\n    z = vec2(z.x * z.x - z.y * z.y, 2.0 * z.x * z.y) + c;\n    m2 = dot(z, z); trap = min(trap, length(z - vec2(0.0, 0.3 * sin(uTime * 0.3)))); if (m2 > 256.0) break; n += 1.0; }\n  if (m2 <= 256.0) return pal(uCycle + trap) * (0.08 + 0.2 * uPulse) + pal(uCycle + 0.5) * exp(-trap * 5.0) * (0.3 + 0.7 * uHigh);\n  float de = 0.25 * sqrt(m2) * log(m2) / max(length(dz), 1e-20);\n  return shade(n, m2, de, 2.0 * sc / uRes.y, uPulse) + pal(uCycle + 0.5) * exp(-trap * 6.0) * 0.4 * uHigh; }\nvec3 plasma(vec2 p){\n  vec4 q = uP[2]; float t = uTime * (0.6 + 0.5 * uMid); p *= 1.3 + 0.5 * uBass;\n  float v = sin(p.x * q.x + t) + sin((p.y * q.y + t) * 0.8) + sin((p.x + p.y) * q.z * 0.7 + t * 1.3)\n    + sin(length(p * q.w + vec2(sin(t * 0.3), cos(t * 0.5)) * 3.0) - t * 2.0);\n  return pal(v * 0.125 + uCycle) * (0.7 + 0.5 * uBass + 0.4 * uPulse); }\nvec3 tunnel(vec2 p){\n  vec4 q = uP[3];\n  p = rot(p, uTime * 0.2 * q.z + 0.3 * sin(uTime * 0.37)); p += 0.15 * vec2(sin(uTime * 0.5), cos(uTime * 0.4));\n  float r = max(length(p), 0.001), a = atan(p.y, p.x);\n  float u = 0.35 / r + uTime * q.w * (0.5 + 0.9 * uBass), v = a / 3.14159265 * q.y + q.z * 0.2 / r + uTime * 0.07;\n  float ch = mod(floor(u * q.x) + floor(v), 2.0);\n  vec3 c = pal(u * 0.07 + uCycle) * (0.45 + 0.55 * ch);\n  float ring = exp(-abs(fract(u * 0.5) - 0.5) * 18.0) * uPulse;\n  return c * smoothstep(0.0, 0.5, r) * (0.8 + 0.4 * uLevel) + ring * pal(uCycle + 0.5) * 1.2; }\nvec3 kali(vec2 p){\n  vec4 q = uP[4]; vec2 z = rot(p, uTime * 0.04) * q.z * (0.9 + 0.1 * sin(uTime * 0.13));\n  vec2 c = q.xy + vec2(0.1 * sin(uTime * 0.071), 0.1 * cos(uTime * 0.053)) + vec2(uMid, -uBass) * 0.035;\n  float acc = 0.0, lo = 1e9;\n  for (int i = 0; i < 16; i++) { if (float(i) >= q.w) break; z = abs(z) / max(dot(z, z), 0.0005) + c; float l = length(z); lo = min(lo, l); acc += exp(-l * 1.6); }\n  vec3 col = pal(acc * 0.08 + uCycle) * acc * 0.17;\n  return col * (0.7 + 0.6 * uHigh + 0.4 * uPulse) + pal(uCycle + 0.3) * exp(-lo * 9.0) * (0.3 + uHigh); }\n"
                    +
                    "vec3 scene(int s, vec2 p){\n"
                    + "#if !defined(LOWP) && (!defined(ONLY) || defined(S0))\n  if (s == 0) return mandel(p);\n#endif\n"
                    + "#if !defined(LOWP) && (!defined(ONLY) || defined(S1))\n  if (s == 1) return julia(p);\n#endif\n"
                    + "#if !defined(ONLY) || defined(S3)\n  if (s == 3) return tunnel(p);\n#endif\n"
                    + "#if !defined(ONLY) || defined(S4)\n  if (s == 4) return kali(p);\n#endif\n"
                    + "  return plasma(p); }\n"
                    +
                    "vec3 frame(vec2 uv){\n  vec2 p = uv * vec2(uRes.x / uRes.y, 1.0);\n  vec3 c = scene(uScene, p);\n  if (uMix > 0.0) c = mix(c, scene(uScene2, p), smoothstep(0.0, 1.0, uMix));\n  return c; }\nvoid main(){\n"
                    +
                    "  vec3 c = frame(vUv);\n  if (uAA > 1.5) {\n    vec2 px = 1.0 / uRes;\n    c += frame(vUv + vec2(px.x, 0.0)) + frame(vUv + vec2(0.0, px.y)) + frame(vUv + px);\n    c *= 0.25; }\n"
                    +
                    "  c = c / (1.0 + c * 0.35);\n  float vig = 1.0 - 0.28 * dot(vUv * 0.75, vUv * 0.75);\n  float n = fract(sin(dot(gl_FragCoord.xy, vec2(12.9898, 78.233)) + uTime) * 43758.5453);\n  c = c * vig * uDim + (n - 0.5) / 255.0;\n  gl_FragColor = vec4(max(c, 0.0), 1.0); }\n";
            // A failed link falls back to the program from onSurfaceCreated. That fallback is
            // cached under this key, so the link is not retried for it.
            int p = linkProgram(vertSrc, fragSrc);
            if (p == 0) p = cachedProgram;

            surfaceSize = new int[21]; // program, attribute and uniform locations up to uP
            // Set first so that the location lookups below query the program just chosen.
            mainProgram = p;
            surfaceSize[0] = p;
            surfaceSize[1] = GLES20.glGetAttribLocation(p, "aPos");
            surfaceSize[2] = GLES20.glGetUniformLocation(mainProgram, "uRes");
            surfaceSize[3] = GLES20.glGetUniformLocation(mainProgram, "uTime");
            surfaceSize[4] = GLES20.glGetUniformLocation(mainProgram, "uBass");
            surfaceSize[5] = GLES20.glGetUniformLocation(mainProgram, "uMid");
            surfaceSize[6] = GLES20.glGetUniformLocation(mainProgram, "uHigh");
            surfaceSize[7] = GLES20.glGetUniformLocation(mainProgram, "uLevel");
            surfaceSize[8] = GLES20.glGetUniformLocation(mainProgram, "uPulse");
            surfaceSize[9] = GLES20.glGetUniformLocation(mainProgram, "uScene");
            surfaceSize[10] = GLES20.glGetUniformLocation(mainProgram, "uScene2");
            surfaceSize[11] = GLES20.glGetUniformLocation(mainProgram, "uMix");
            surfaceSize[12] = GLES20.glGetUniformLocation(mainProgram, "uPal");
            surfaceSize[13] = GLES20.glGetUniformLocation(mainProgram, "uCycle");
            surfaceSize[14] = GLES20.glGetUniformLocation(mainProgram, "uZoom");
            surfaceSize[15] = GLES20.glGetUniformLocation(mainProgram, "uCenter");
            surfaceSize[16] = GLES20.glGetUniformLocation(mainProgram, "uIter");
            surfaceSize[17] = GLES20.glGetUniformLocation(mainProgram, "uRot");
            surfaceSize[18] = GLES20.glGetUniformLocation(mainProgram, "uDim");
            surfaceSize[19] = GLES20.glGetUniformLocation(mainProgram, "uAA");
            surfaceSize[20] = GLES20.glGetUniformLocation(mainProgram, "uP");

            // Stored so that later frames with the same scene set and loop limit skip compiling
            // and lookups.
            shaderCache.put(cacheKey, surfaceSize);
        }

        // Loads the selected program's handles into the fields that every glUniform call in
        // onDrawFrame uses; callers must still glUseProgram(mainProgram).
        mainProgram   = surfaceSize[0];
        positionAttr  = surfaceSize[1];
        resolutionLoc = surfaceSize[2];
        timeLoc       = surfaceSize[3];
        bassLoc       = surfaceSize[4];
        midLoc        = surfaceSize[5];
        highLoc       = surfaceSize[6];
        levelLoc      = surfaceSize[7];
        pulseLoc      = surfaceSize[8];
        sceneLoc      = surfaceSize[9];
        scene2Loc     = surfaceSize[10];
        mixLoc        = surfaceSize[11];
        palLoc        = surfaceSize[12];
        cycleLoc      = surfaceSize[13];
        zoomLoc       = surfaceSize[14];
        centerLoc     = surfaceSize[15];
        iterLoc       = surfaceSize[16];
        rotLoc        = surfaceSize[17];
        dimLoc        = surfaceSize[18];
        aaLoc         = surfaceSize[19];
        pLoc          = surfaceSize[20];
    }

    @Override
    public final void onDrawFrame(GL10 gl) {
        // A failed scene link in onSurfaceCreated leaves this 0, and then no frame draws or
        // updates any state.
        if (mainProgram == 0) {
            return;
        }
        long now = SystemClock.elapsedRealtime();

        // Monotonic nanosecond clock used for every frame interval; elapsedRealtime above is used
        // for the millisecond timers.
        long frameNanos = System.nanoTime();

        // The first frame has no previous time, so frameDeltaNanos stays 0 and the slow-present
        // check below is skipped.
        if (lastFrameNanos != 0L) {
            frameDeltaNanos = frameNanos - lastFrameNanos;
        }
        lastFrameNanos = frameNanos;
        host.frameIndex++;

        // On the very first frame the host's pending task, if any, is posted once to the main
        // handler.
        if (host.frameIndex == 1) {
            Runnable task = host.pendingTask;
            if (task != null) {
                host.mainHandler.post(task);
            }
        }
        long sinceStart = now - host.startTime;

        boolean ready = viewWidth > 0 && viewHeight > 0;

        if (frameDeltaNanos > 0L) {
            int frames = host.frameIndex;
            // The present check only starts after 8 s, or after 5 s once at least 8 frames have
            // drawn to a non-empty surface, so start-up stalls are not counted.
            if (sinceStart >= 8000L || ready && frames >= 8 && sinceStart >= 5000L) {
                // Counts consecutive presents that took a second or more; any faster present
                // resets the run.
                if (frameDeltaNanos >= 1000000000L) {
                    slowFrameCount++;
                } else {
                    slowFrameCount = 0;
                }
                long frameMs = frameDeltaNanos / 1000000L;
                // When FractalView.chooseQuality answers 2 the host switches to light mode, and
                // this frame returns before drawing.
                int choice = FractalView.chooseQuality(quality, frameMs, slowFrameCount, 0, quality < 3);
                if (choice == 2) {
                    String reason = "present " + frameMs + "ms x" + slowFrameCount + " at " + FractalView.QUALITY_PRESETS[quality].name;
                    host.switchToLightMode(reason);
                    return;
                }
            }
        }

        // Step for animation, capped at 0.1 s so a stall doesn't jump motion, and 0.016 s on the
        // first frame. For example, a 250 ms gap gives 0.1.
        float dt = Math.min(0.1F, lastFrameTime == 0L ? 0.016F : (frameNanos - lastFrameTime) / 1.0E9F);

        if (host.isSmallScreen) {
            // Smoothed frame step; also advances the small-screen clock.
            float saver = host.touchX;
            // The raw step is held to 0 to 0.08 s before smoothing. With a stored 0.05 and a new
            // 0.08, the result is 0.2*0.08+0.8*0.05 = 0.056.
            float nowScreen = Math.min(0.08F, Math.max(0.0F, dt));
            if (saver <= 0.0F) {
                // A stored value of zero or less means no history yet, so the raw step is taken as
                // it is.
                saver = nowScreen;
            } else {
                saver = 0.2F * nowScreen + 0.8F * saver;
            }
            dt = saver;
            host.touchX = saver;
            // touchY adds up the smoothed steps and serves as uTime on small screens.
            host.touchY = host.touchY + saver;
        }
        // Applies a host-requested level here on the GL thread, then starts a clean measuring
        // window.
        if (resetPending) {
            resetPending = false;
            if (host.pendingIndex >= 0) {
                quality = host.pendingIndex;
            }
            adjustQuality();
            // The surface is resized after adjustQuality, because the new level can change the
            // render height.
            host.updateSurfaceSize();
            frameCount = 0L;
            frameTimeSum = 0L;
            slowStreak = 0L;
            slowFrameWindow = 0;
            glFailCount = 0;
            // Restarting the check time postpones the 20 s recovery step.
            lastFpsCheckTime = now;
        }

        // Frame-time accounting for the adaptive quality controller.
        if (lastFrameTime != 0L) {
            // Intervals of 200 ms or more, such as pauses, are left out of the window so they
            // don't look like GPU load.
            long elapsed = frameNanos - lastFrameTime;
            if (elapsed < 200000000L) {
                frameTimeSum += elapsed;
                frameCount++;
                // Budget is one frame at targetFps plus 8 ms: at 30 fps that is 33.3+8, about 41.3
                // ms, and a longer frame counts as slow.
                long budget = 1000000000L / Math.max(1, targetFps) + 8000000L;
                if (elapsed > budget) {
                    slowStreak++;
                    slowFrameWindow++;
                } else {
                    slowStreak = 0L;
                }
            }
        }

        // Four slow frames in a row force an early evaluation, unless the host has pinned a level.
        boolean burst = slowStreak >= 4L && host.pendingIndex < 0;
        if (frameCount >= 16L || burst) {
            double avgMs;
            if (frameCount > 0L) {
                // Average frame time in ms for the window; the 30 ms default applies only to a
                // burst with no counted frames.
                avgMs = (double) frameTimeSum / frameCount / 1.0E6;
            } else {
                avgMs = 30.0;
            }

            // Back-pressure means a burst, or half or more of the window's frames were slow, for
            // example 8 of 16.
            boolean backpressure = burst || frameCount > 0L && slowFrameWindow * 2 >= frameCount;
            if (frameCount >= 8L) {
                // Logs fps as 1000/avgMs (a 40 ms average prints 25.0), the render-height scale
                // for this level, the divisor and the buffer size; 1080 stands in when viewHeight
                // is 0 or less.
                StringBuilder logMsg = new StringBuilder("fps=").append(String.format(Locale.US, "%.1f", 1000.0 / avgMs)).append(" frame=").append(String.format(Locale.US, "%.1f", avgMs)).append("ms level=").append(FractalView.QUALITY_PRESETS[quality].name).append(" scale=").append((float) FractalView.clampRenderHeight(quality, viewHeight > 0 ? viewHeight : 1080, false) / (float) (viewHeight > 0 ? viewHeight : 1080)).append(" cheap=").append(renderDivisor).append(" buf=").append(viewWidth).append("x").append(viewHeight);
                if (capApplied) {
                    logMsg.append(" cap=").append(targetFps);
                }
                if (paletteStatic) {
                    logMsg.append(" pal=static");
                }
                if (backpressure) {
                    logMsg.append(" backpressure");
                }
                Log.i("Radiomarchy", logMsg.toString());
            }
            // A burst keeps slowStreak, so while frames stay slow the evaluation runs again on
            // each following frame until one frame within budget clears it.
            frameCount = 0L;
            frameTimeSum = 0L;
            slowFrameWindow = 0;
            if (!burst) {
                slowStreak = 0L;
            }
            // A pinned level is never stepped; its settings are only re-derived.
            if (host.pendingIndex >= 0) {
                adjustQuality();
            } else if (backpressure) {
                // First response to load: step to a cheaper level (up to 4), give it a fresh
                // recovery timer and fail count, and rebake.
                if (!FractalView.isHighQualityLevel(quality) && quality < 4) {
                    quality++;
                    lastFpsCheckTime = now;
                    glFailCount = 0;
                    lightBakeNeeded = true;
                    adjustQuality();
                    host.updateSurfaceSize();
                } else {
                    capApplied = true;

                    if (!FractalView.isHighQualityLevel(quality)) {
                        paletteStatic = true;
                        // Freeze the palette, shrink the render by one more divisor step (at most
                        // 3) and cut detail to 0.4; adjustQuality then reapplies its own limits.
                        if (renderDivisor < 3) {
                            renderDivisor++;
                        }
                        if (detail > 0.4F) {
                            detail = 0.4F;
                        }
                    }
                    adjustQuality();

                    // Counts back-to-back windows that needed this last-resort step; any calm
                    // window resets it.
                    int strikes = glFailCount + 1;
                    glFailCount = strikes;

                    // Two such windows in a row at quality 3 or higher hand over to the host's
                    // light mode.
                    if (quality >= 3 && strikes >= 2) {
                        String reason = "GL frame " + String.format(Locale.US, "%.1f", avgMs) + "ms at " + FractalView.QUALITY_PRESETS[quality].name;
                        host.switchToLightMode(reason);
                    }
                }
            } else {
                // A calm window: after more than 20 s without trouble, one saving is undone.
                glFailCount = 0;
                if (lastFpsCheckTime == 0L) {
                    lastFpsCheckTime = now;
                }
                long sinceCheck = now - lastFpsCheckTime;
                if (sinceCheck > 20000L) {
                    FractalView view = host;

                    String gpu = gpuName;

                    int ceiling = FractalView.pickFpsTarget(view.totalRam, gpu);
                    // Bake-path levels have nothing to undo, so only the timer restarts.
                    if (FractalView.isHighQualityLevel(quality)) {
                        lastFpsCheckTime = now;
                    } else {
                        // Undo order: a smaller divisor first. Next, when already at the device
                        // cap with a live palette and full detail, a better level (not below 1).
                        // Otherwise the palette and full detail are restored.
                        if (renderDivisor > 1) {
                            renderDivisor--;
                        } else if (targetFps >= ceiling && !paletteStatic && !(detail < 0.99F)) {
                            if (quality > 1) {
                                quality--;
                            }
                        } else {
                            paletteStatic = false;
                            detail = 1F;
                        }
                    }
                    // The timer restarts so that the next undo needs another 20 s of calm, and the
                    // settings and surface are re-derived.
                    lastFpsCheckTime = now;
                    adjustQuality();
                    host.updateSurfaceSize();
                }
            }
        }
        // Recorded after the controller so that the next frame measures the full interval since
        // this point.
        lastFrameTime = frameNanos;

        // Live playback sample when available, otherwise a synthetic frame.
        boolean live = false;
        // Live sound is used when the player exists and fillPlaybackSample fills the frame;
        // otherwise a synthetic frame is made from the clock.
        RadioPlayer rp = RadioPlayer.instance;
        if (rp != null && rp.fillPlaybackSample(audio)) {
            live = true;
        }
        if (!live) {
            // The millisecond clock is scaled by 1000 for the synthetic frame.
            SpectrumAnalyzer.fillSyntheticFrame(now * 1000L, audio);
        }

        // Pulse that starts at 1 at audio.resetStamp and decays exponentially. A gap of 160000
        // time units gives e^-1, about 0.37, and a negative gap counts as 0.
        float fw = (float) Math.exp(-Math.max(0L, audio.time - audio.resetStamp) / 160000.0);

        // audio.flags works as a running beat counter. Each rise adds the beats to the switch
        // quota and kicks the glow, while a fall only resyncs.
        if (audio.flags != lastBeatCount) {
            if (lastBeatCount >= 0 && audio.flags > lastBeatCount) {
                beatsSinceSwitch += audio.flags - lastBeatCount;
                glowLevel = Math.min(1.5F, glowLevel + 0.6F);
            }
            lastBeatCount = audio.flags;
        }

        // A scene index chosen by the host, or negative for automatic scene picking.
        int nextIndex = host.currentIndex;

        // An explicit request switches at once, but only when the host names a scene.
        if (switchRequested) {
            switchRequested = false;
            if (nextIndex >= 0) {
                switchScene(nextIndex, now);
            }
        }
        // Blend progress over 1800 ms; for example, 900 ms after the start it is 0.5.
        if (pendingScene >= 0) {
            sceneBlend = Math.min(1.0F, (now - sceneBlendStart) / 1800.0F);

            // At the end of the fade the target becomes the current scene, timers and beat count
            // restart, the bake is refreshed and a new beat quota is rolled.
            if (sceneBlend >= 1.0F) {
                currentScene = pendingScene;
                pendingScene = -1;
                sceneBlend = 0.0F;
                sceneStartTime = now;
                beatsSinceSwitch = 0;
                lightBakeNeeded = true;
                beatsUntilSwitch = random.nextInt(25) + 24;
            }
        } else if (nextIndex >= 0) {
            boolean doSwitch;
            if (live) {
                doSwitch = beatsSinceSwitch >= beatsUntilSwitch;
            } else {
                doSwitch = now - sceneStartTime > 40000L;
            }
            if (doSwitch) {
                switchScene(nextIndex, now);
            }
        } else {
            boolean doProceduralSwitch;
            if (live) {
                boolean beatReady = beatsSinceSwitch >= beatsUntilSwitch;

                // On live audio the scene also changes after 75 s, even when too few beats arrive.
                doProceduralSwitch = beatReady || now - sceneStartTime > 75000L;
            } else {
                doProceduralSwitch = now - sceneStartTime > 35000L;
            }

            if (doProceduralSwitch) {
                int newScene;
                // Draws until the pick differs from the current scene and, on low precision, is
                // not 0 or 1, which are the scenes the shader drops under LOWP.
                do {
                    newScene = random.nextInt(FractalView.FRACTAL_TYPES.length);
                } while (newScene == currentScene || lowPrecision && newScene < 2);
                switchScene(newScene, now);
            }
        }

        // A static palette skips both new targets and fading, so paletteCurrent keeps its last
        // values.
        if (!paletteStatic) {
            if (paletteDirty) {
                paletteDirty = false;

                // The fade starts from the colours currently shown, so a change mid-fade does not
                // jump.
                System.arraycopy(paletteCurrent, 0, paletteFrom, 0, 12);

                if (host.fractalType == 0) {
                    // Random HSV palette: four hues from a scheme, rotated by a random offset.
                    float offset = random.nextFloat();

                    float[][] schemes = new float[][]{
                            {0.0f, 0.08f, 0.16f, 0.5f},
                            {0.0f, 0.33333334f, 0.6666667f, 0.08f},
                            {0.0f, 0.42f, 0.58f, 0.04f},
                            {0.0f, 0.25f, 0.5f, 0.75f},
                            {0.0f, 0.06f, 0.5f, 0.56f}
                    };
                    // Each row holds four hue positions in 0 to 1, one for each palette colour.
                    float[] targetSchemes = schemes[random.nextInt(schemes.length)];

                    float[] next = new float[12];
                    for (int index = 0; index < 4; index++) {
                        float saturation = Utils.randomInRange(random, 0.45F, 0.55F);

                        // The first colour draws its value with different bounds from the other
                        // three.
                        float value = index == 0
                                ? Utils.randomInRange(random, 0.20F, 0.55F)
                                : Utils.randomInRange(random, 0.25F, 0.75F);

                        // Hue wraps into 0 to 1 after the offset is added, for example 0.75+0.5
                        // gives 0.25.
                        float hue = (targetSchemes[index] + offset) % 1.0F;

                        // Standard HSV to RGB. For hue 0.25, saturation 0.5 and value 0.6: chroma
                        // is 0.3, scaledHue is 1.5, the second component is (1-|1.5%2-1|)*0.3 =
                        // 0.15, the base is 0.3, and sextant 1 gives RGB (0.45, 0.6, 0.3).
                        float chroma = saturation * value;
                        float scaledHue = hue * 6.0F;

                        float components = (1.0F - Math.abs(scaledHue % 2.0F - 1.0F)) * chroma;
                        float x = value - chroma;
                        // Hue is below 1 after the wrap, so scaledHue is under 6 and the sextant
                        // is 0 to 5.
                        int sextant = (int) scaledHue % 6;

                        float r = 0.0F;
                        float g = 0.0F;
                        float b = 0.0F;
                        switch (sextant) {
                            case 0: r = chroma; g = components; b = 0; break;
                            case 1: r = components; g = chroma; b = 0; break;
                            case 2: r = 0; g = chroma; b = components; break;
                            case 3: r = 0; g = components; b = chroma; break;
                            case 4: r = components; g = 0; b = chroma; break;
                            case 5: r = chroma; g = 0; b = components; break;
                        }

                        next[index * 3] = r + x;
                        next[index * 3 + 1] = g + x;
                        next[index * 3 + 2] = b + x;
                    }
                    paletteTarget = next;
                } else {
                    // Modes 2 and 3 use fixed palettes; other modes follow the theme colours.
                    int mode = host.fractalType;
                    int[] colors;

                    ThemePalette theme = ThemePalette.current();

                    if (mode == 3) {
                        colors = new int[]{0xFF2A0800, 0xFFB21F00, 0xFFFF8A00, 0xFFFFF0A0};
                    } else if (mode == 2) {
                        colors = new int[]{0xFFFF2A6D, 0xFFFFD23F, 0xFF3BCEAC, 0xFF5B5BFF};
                    } else {
                        int deep = theme.magenta;
                        int hot = theme.brightMagenta;
                        // A zero brightMagenta falls back to magenta, and a zero magenta then
                        // falls back to yellow for the last colour. hot is chosen before that
                        // second fallback, so it stays 0 when both magentas are 0.
                        if (hot == 0) hot = deep;
                        int mid = theme.yellow;
                        if (deep == 0) deep = mid;
                        colors = new int[]{theme.accent, hot, theme.cyan, deep};
                    }

                    float[] referenceDark = new float[12];
                    for (int index = 0; index < 4; index++) {
                        int color = colors[index];

                        // Drops alpha and scales each byte to 0 to 1; for example 0xFF336699 gives
                        // 0.2, 0.4, 0.6.
                        referenceDark[index * 3] = (float) ((color >> 16) & 255) / 255.0F;
                        referenceDark[index * 3 + 1] = (float) ((color >> 8) & 255) / 255.0F;
                        referenceDark[index * 3 + 2] = (float) (color & 255) / 255.0F;
                    }
                    paletteTarget = referenceDark;
                }

                paletteStartTime = now;
                // The palette arrays start zeroed. When the first colour and the next red are all
                // 0, as before the first palette, the target is shown at once instead of fading in
                // from black.
                if (paletteFrom[0] + paletteFrom[1] + paletteFrom[2] + paletteFrom[3] == 0.0F) {
                    System.arraycopy(paletteTarget, 0, paletteFrom, 0, 12);
                }
            }

            // Palette fade over 1800 ms, eased with smoothstep: progress 0.25 gives 0.156, and 0.5
            // gives 0.5.
            float paletteProgress = Math.min(1.0F, (now - paletteStartTime) / 1800.0F);

            float smoothT = paletteProgress * paletteProgress * (3.0F - 2.0F * paletteProgress);
            for (int index = 0; index < 12; index++) {
                paletteCurrent[index] = paletteFrom[index] + (paletteTarget[index] - paletteFrom[index]) * smoothT;
            }
        }

        // The palette cycle grows with the beat pulse (fw*dt*0.6) plus a Utils.scaleWithOffset
        // term driven by audio.scale and audio.alpha.
        drift = fw * dt * 0.6F + Utils.scaleWithOffset(audio.scale, 0.25F, 0.03F + 0.22F * audio.alpha, dt) + drift;
        // Glow decay: at dt 0.016 it keeps about 95% per frame.
        glowLevel *= (float) Math.exp(-dt * 3.0F);

        // Zoom speed rises with glow and bass. With both at 0, a speed factor of 0.6 and dt 0.016,
        // zoomPhase grows by 0.09*0.6*0.016, about 0.00086 per frame.
        zoomPhase = (glowLevel * 0.25F + (audio.posX * 0.22F + 0.09F)) * (speedFactor * dt) + zoomPhase;

        // The limit is where zoom reaches viewHeight*2.4e-7. At 1080 rows that is
        // ln(2.6/2.592e-4), about 9.21, so zoom is about 2.6e-4. Low precision stops at 4.
        float maxZoom = lowPrecision
                ? 4f
                : (float) Math.log(2.6 / ((double) viewHeight * 2.4E-7));

        // Past the limit, zooming restarts shallower at a new center, rotation sign and speed.
        if (zoomPhase > maxZoom) {
            zoomPhase = Utils.randomInRange(random, 1.7F, 0.8F);
            randomizeParams();
        }
        float zoom = (float) (2.6 * Math.exp(-zoomPhase));

        float time;
        // Small screens run on their smoothed clock; other screens run on wall time since
        // construction.
        if (host.isSmallScreen) {
            time = host.touchY;
        } else {
            time = (now - startTimeMillis) / 1000.0F;
        }

        // Preset for this level, supplying iterCap and aaAmount for the direct path.
        QualityLevel cap = FractalView.QUALITY_PRESETS[quality];

        if (FractalView.isHighQualityLevel(quality)) {
            long elapsed2 = startTimeMillis;

            // The bake is redrawn only when needed or missing, and never while a bake failure is
            // flagged.
            if (!lightBakeFailed && (lightBakeNeeded || bakeTexture == 0)) {
                int bakeHeightTarget = 160;
                // Keeps the view's aspect at 160 rows; a 2400x1080 view bakes at
                // round(2400/1080*160) = 356x160.
                int bakeWidthTarget = Math.max(1, Math.round((float) viewWidth / (float) Math.max(1, viewHeight) * (float) bakeHeightTarget));

                // A matching existing target is reused and bound; otherwise it is rebuilt the same
                // way as the light buffer.
                boolean bakeReady = bakeTexture != 0 && bakeWidth == bakeWidthTarget && bakeHeight == bakeHeightTarget;
                if (bakeReady) {
                    GLES20.glBindFramebuffer(36160, bakeFramebuffer);
                } else {
                    releaseBakeBuffer();
                    int[] textureHolder = new int[1];
                    int[] buffer = new int[1];
                    GLES20.glGenTextures(1, textureHolder, 0);

                    int texture = textureHolder[0];

                    GLES20.glBindTexture(3553, texture);
                    GLES20.glTexParameteri(3553, 10241, 9729);
                    GLES20.glTexParameteri(3553, 10240, 9729);
                    GLES20.glTexParameteri(3553, 10242, 33071);
                    GLES20.glTexParameteri(3553, 10243, 33071);
                    GLES20.glTexImage2D(3553, 0, GLES20.GL_RGB, bakeWidthTarget, bakeHeightTarget, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, null);

                    GLES20.glGenFramebuffers(1, buffer, 0);
                    int framebuffer = buffer[0];
                    GLES20.glBindFramebuffer(36160, framebuffer);
                    GLES20.glFramebufferTexture2D(36160, 36064, 3553, texture, 0);
                    int status = GLES20.glCheckFramebufferStatus(36160);
                    // An incomplete framebuffer deletes both objects and sets the failure flag, so
                    // later frames stop trying.
                    if (status != 36053) {
                        GLES20.glBindFramebuffer(36160, 0);
                        GLES20.glDeleteFramebuffers(1, buffer, 0);
                        GLES20.glDeleteTextures(1, textureHolder, 0);
                        lightBakeFailed = true;
                        // the bake is skipped; the light blit below draws its procedural fallback.
                    } else {
                        bakeFramebuffer = buffer[0];
                        bakeTexture = textureHolder[0];
                        bakeWidth = bakeWidthTarget;
                        bakeHeight = bakeHeightTarget;
                    }
                }

                if (!lightBakeFailed) {
                    // The bake renders at its own size, not the view size.
                    GLES20.glViewport(0, 0, bakeWidth, bakeHeight);

                    // Single-scene variant, so the bake needs no crossfade code; the argument 4
                    // selects the 320-step loop.
                    useSceneProgram(currentScene, -1, 4);

                    GLES20.glUseProgram(mainProgram);

                    float bakeTime = (SystemClock.elapsedRealtime() - startTimeMillis) / 1000.0f;

                    // Audio inputs are zeroed and level fixed at 0.4, so the baked image doesn't
                    // depend on the sound at bake time.
                    float bass = 0f;
                    float mid = 0f;
                    float high = 0f;

                    float level = 0.4f;
                    float pulse = 0f;

                    float bakeZoom = (float) (2.6 * Math.exp(-zoomPhase));

                    GLES20.glUniform2f(resolutionLoc, bakeWidth, bakeHeight);

                    GLES20.glUniform1f(timeLoc, bakeTime);
                    GLES20.glUniform1f(bassLoc, bass);
                    GLES20.glUniform1f(midLoc, mid);
                    GLES20.glUniform1f(highLoc, high);
                    GLES20.glUniform1f(levelLoc, level);
                    GLES20.glUniform1f(pulseLoc, pulse);

                    GLES20.glUniform1i(sceneLoc, currentScene);
                    // Both scene slots get the same scene and mix is 0, so no blend happens.
                    GLES20.glUniform1i(scene2Loc, currentScene);

                    GLES20.glUniform1f(mixLoc, 0f);
                    // Grey palette with cycle 0, so the bake holds only shading that the post
                    // shader recolours.
                    GLES20.glUniform3fv(palLoc, 4, PALETTE, 0);
                    GLES20.glUniform1f(cycleLoc, 0f);
                    GLES20.glUniform1f(zoomLoc, bakeZoom);

                    double[] viewCenter = this.center;
                    GLES20.glUniform2f(centerLoc, (float) viewCenter[0], (float) viewCenter[1]);

                    // 20 iterations keep the bake cheap, and uAA 1 stays under the shader's 1.5
                    // threshold, so it takes one sample per pixel.
                    GLES20.glUniform1f(iterLoc, 20f);
                    GLES20.glUniform1f(rotLoc, 0f);
                    GLES20.glUniform1f(dimLoc, 1f);
                    GLES20.glUniform1f(aaLoc, 1f);

                    GLES20.glUniform4fv(pLoc, 5, sceneParams, 0);

                    GLES20.glEnableVertexAttribArray(positionAttr);
                    GLES20.glVertexAttribPointer(positionAttr, 2, 5126, false, 0, quadBuffer);

                    GLES20.glDrawArrays(5, 0, 4);

                    // Rebinds the screen so that the post pass below draws to it.
                    GLES20.glBindFramebuffer(36160, 0);

                    // Cleared only after a successful bake draw, so a failed one is retried.
                    lightBakeNeeded = false;

                    Log.i("Radiomarchy", "light bake " + bakeWidth + "x" + bakeHeight + " scene=" + FractalView.FRACTAL_TYPES[currentScene]);
                }
            }

            // Linked lazily; if linking fails, the frame ends here and linking is tried again next
            // frame because postProgram stays 0.
            if (postProgram == 0) {
                String blitVertex = "attribute vec2 aPos;\nvarying vec2 vUv;\nvoid main(){ vUv = aPos * 0.5 + 0.5; gl_Position = vec4(aPos, 0.0, 1.0); }\n";
                String blitFragment = "precision mediump float;\nvarying vec2 vUv;\nuniform sampler2D uTex;\nuniform float uTime, uPulse, uBass, uCycle, uDim, uLevel;\nuniform vec3 uPal[4];\nuniform int uHave;\nvec3 pal(float t){ t = fract(t) * 4.0; float k = fract(t); k = k * k * (3.0 - 2.0 * k);\n  if (t < 1.0) return mix(uPal[0], uPal[1], k); if (t < 2.0) return mix(uPal[1], uPal[2], k);\n  if (t < 3.0) return mix(uPal[2], uPal[3], k); return mix(uPal[3], uPal[0], k); }\nvoid main(){\n  float z = 1.0 + 0.14 * uPulse + 0.08 * uBass;\n  vec2 pan = 0.045 * vec2(sin(uTime * 0.07), cos(uTime * 0.053));\n  vec2 uv = (vUv - 0.5) / z + 0.5 + pan;\n  uv = clamp(uv, 0.001, 0.999);\n  float idx;\n  if (uHave > 0) idx = texture2D(uTex, uv).r;\n  else {\n    vec2 p = uv * 2.0 - 1.0;\n    idx = 0.5 + 0.25 * sin(p.x * 6.0 + uTime * 0.3) + 0.25 * sin(p.y * 5.0 - uTime * 0.2)\n        + 0.2 * sin((p.x + p.y) * 4.0 + uTime * 0.15);\n  }\n  vec3 c = pal(idx + uCycle) * (0.85 + 0.4 * uLevel);\n  c = c / (1.0 + c * 0.35);\n  gl_FragColor = vec4(c * uDim, 1.0);\n}\n";

                postProgram = linkProgram(blitVertex, blitFragment);

                if (postProgram == 0) {
                    return;
                }
                postPosLoc = GLES20.glGetAttribLocation(postProgram, "aPos");
                postTexLoc = GLES20.glGetUniformLocation(postProgram, "uTex");
                postTimeLoc = GLES20.glGetUniformLocation(postProgram, "uTime");
                postPulseLoc = GLES20.glGetUniformLocation(postProgram, "uPulse");
                postBassLoc = GLES20.glGetUniformLocation(postProgram, "uBass");
                postCycleLoc = GLES20.glGetUniformLocation(postProgram, "uCycle");
                postDimLoc = GLES20.glGetUniformLocation(postProgram, "uDim");
                postLevelLoc = GLES20.glGetUniformLocation(postProgram, "uLevel");
                postPalLoc = GLES20.glGetUniformLocation(postProgram, "uPal");
            }
            // The post pass always draws to the screen at full view size.
            GLES20.glBindFramebuffer(36160, 0);
            GLES20.glViewport(0, 0, viewWidth, viewHeight);
            GLES20.glUseProgram(postProgram);

            // Animates the replayed image: time pans it, the beat pulse and bass zoom it, drift
            // cycles its palette, and renderScale dims it.
            GLES20.glUniform1f(postTimeLoc, (now - elapsed2) / 1000.0f);
            GLES20.glUniform1f(postPulseLoc, fw);
            GLES20.glUniform1f(postBassLoc, audio.posX);
            GLES20.glUniform1f(postCycleLoc, drift);
            GLES20.glUniform1f(postDimLoc, host.renderScale);

            GLES20.glUniform1f(postLevelLoc, audio.alpha);
            GLES20.glUniform3fv(postPalLoc, 4, paletteCurrent, 0);
            int haveBake;
            // uHave is 1 only with a valid bake; otherwise the shader draws a moving sine pattern
            // in its place.
            if (bakeTexture != 0 && !lightBakeFailed) {
                haveBake = 1;
            } else {
                haveBake = 0;
            }
            GLES20.glUniform1i(GLES20.glGetUniformLocation(postProgram, "uHave"), haveBake);
            // The bake is bound on texture unit 0 (33984 is GL_TEXTURE0), the unit that uTex is
            // set to.
            if (bakeTexture != 0) {
                GLES20.glActiveTexture(33984);
                GLES20.glBindTexture(3553, bakeTexture);
                GLES20.glUniform1i(postTexLoc, 0);
            }
            GLES20.glEnableVertexAttribArray(postPosLoc);
            GLES20.glVertexAttribPointer(postPosLoc, 2, 5126, false, 0, quadBuffer);
            // 5 is GL_TRIANGLE_STRIP; the four quad corners cover the screen.
            GLES20.glDrawArrays(5, 0, 4);
        } else {
            int renderWidth = viewWidth;
            int renderHeight = viewHeight;

            int currentlyRenderDivisor = renderDivisor;

            // A divisor divides the height and keeps the aspect: a 2400x1080 view at divisor 2
            // renders 1200x540.
            if (currentlyRenderDivisor > 1) {
                if (renderHeight <= 0) {
                    // The 720-row fallback applies only when the height is not positive.
                    renderHeight = 720;
                }
                if (currentlyRenderDivisor > 1) {
                    renderHeight = Math.max(1, renderHeight / currentlyRenderDivisor);
                }
                renderWidth = Math.max(1, Math.round((float) renderHeight / (float) viewHeight * (float) viewWidth));
                // When the light buffer is ready it is bound, and the scene draws offscreen at the
                // reduced size.
                boolean useSmallerBuffer = ensureLightBuffer(renderWidth, renderHeight);

                if (useSmallerBuffer) {
                    GLES20.glViewport(0, 0, renderWidth, renderHeight);
                } else {
                    // Without a light buffer the scene draws at full size to the default
                    // framebuffer, because the failed setup rebound it.
                    renderWidth = viewWidth;
                    renderHeight = viewHeight;
                    GLES20.glViewport(0, 0, renderWidth, renderHeight);
                }
            } else {
                GLES20.glViewport(0, 0, renderWidth, renderHeight);
            }
            // The program includes the fade target when there is one, and quality picks its loop
            // limit.
            useSceneProgram(currentScene, pendingScene, quality);
            GLES20.glUseProgram(mainProgram);
            // Resolution is the render target's size, so aspect, pixel-sized antialias offsets and
            // mandel edge width match what is drawn.
            GLES20.glUniform2f(resolutionLoc, renderWidth, renderHeight);
            GLES20.glUniform1f(timeLoc, time);

            GLES20.glUniform1f(bassLoc, audio.posX);
            GLES20.glUniform1f(midLoc, audio.posY);
            GLES20.glUniform1f(highLoc, audio.scale);
            GLES20.glUniform1f(levelLoc, audio.alpha);
            GLES20.glUniform1f(pulseLoc, fw);
            GLES20.glUniform1i(sceneLoc, currentScene);

            // Without a fade, the second scene equals the first and mix is 0, so the shader skips
            // the second scene.
            GLES20.glUniform1i(scene2Loc, pendingScene < 0 ? currentScene : pendingScene);

            GLES20.glUniform1f(mixLoc, pendingScene < 0 ? 0.0F : sceneBlend);
            GLES20.glUniform3fv(palLoc, 4, paletteCurrent, 0);
            GLES20.glUniform1f(cycleLoc, drift);

            GLES20.glUniform1f(zoomLoc, zoom);

            GLES20.glUniform2f(centerLoc, (float) center[0], (float) center[1]);

            // Iterations rise with zoom depth up to the preset cap, then scale by detail. With
            // iterCap 400, zoomPhase 3 and detail 1: min(400, 220+90) = 310. Low precision is
            // fixed at 64.
            float iterations = lowPrecision
                    ? 64.0F
                    : Math.min(cap.iterCap, 0.55F * cap.iterCap + 30.0F * zoomPhase) * detail;

            GLES20.glUniform1f(iterLoc, iterations);
            // Rotation grows with time and zoom depth, and its sign comes from direction.
            GLES20.glUniform1f(rotLoc, direction * (0.03F * time + 0.15F * zoomPhase));
            GLES20.glUniform1f(dimLoc, host.renderScale);
            // Values above 1.5 make the shader average four samples per pixel.
            GLES20.glUniform1f(aaLoc, cap.aaAmount);
            GLES20.glUniform4fv(pLoc, 5, sceneParams, 0);
            GLES20.glEnableVertexAttribArray(positionAttr);
            GLES20.glVertexAttribPointer(positionAttr, 2, 5126, false, 0, quadBuffer);
            GLES20.glDrawArrays(5, 0, 4);

            // Upscales the offscreen render to the screen, but only when the scene was actually
            // drawn into the light buffer.
            if (renderDivisor > 1 && lightFramebuffer != 0) {
                GLES20.glBindFramebuffer(36160, 0);
                GLES20.glViewport(0, 0, viewWidth, viewHeight);
                if (blitProgram == 0) {
                    String simpleVertexShader = "attribute vec2 aPos;\nvarying vec2 vUv;\nvoid main(){ vUv = aPos * 0.5 + 0.5; gl_Position = vec4(aPos, 0.0, 1.0); }\n";

                    String passthroughFragmentShader = "precision mediump float;\nvarying vec2 vUv;\nuniform sampler2D uTex;\nvoid main(){ gl_FragColor = texture2D(uTex, vUv); }\n";

                    blitProgram = linkProgram(simpleVertexShader, passthroughFragmentShader);
                    if (blitProgram == 0) {
                        // When the blit program fails to link, this frame ends without the upscale
                        // and the link is retried next frame.
                        return;
                    }
                    blitPosLoc = GLES20.glGetAttribLocation(blitProgram, "aPos");
                    blitTexLoc = GLES20.glGetUniformLocation(blitProgram, "uTex");
                }
                GLES20.glUseProgram(blitProgram);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

                // The linear filter set in ensureLightBuffer smooths the stretch from reduced to
                // full size.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lightTexture);
                GLES20.glUniform1i(blitTexLoc, 0);

                GLES20.glEnableVertexAttribArray(blitPosLoc);
                GLES20.glVertexAttribPointer(blitPosLoc, 2, 5126, false, 0, quadBuffer);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            }
        }
    }

    @Override
    public final void onSurfaceChanged(GL10 gl,
                                       int width,
                                       int height) {
        // Sizes are kept at 1 or more, because later code divides by them.
        viewWidth = Math.max(1, width);
        viewHeight = Math.max(1, height);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] range = new int[2];
        int[] precision = new int[1];
        // Asks for the precision of high floats in fragment shaders (35632 is GL_FRAGMENT_SHADER
        // and 36338 is GL_HIGH_FLOAT); precision[0] holds log2 of that precision.
        GLES20.glGetShaderPrecisionFormat(35632, 36338, range, 0, precision, 0);

        boolean lowPrecision;
        if (precision[0] < 16) {
            lowPrecision = true;
        } else {
            lowPrecision = false;
        }
        this.lowPrecision = lowPrecision;

        // 7937 is GL_RENDERER. String.valueOf turns a null result into the text "null".
        gpuName = String.valueOf(GLES20.glGetString(7937));

        Context ctx = host.getContext();

        String gpu = gpuName;

        // Saves the GPU name in the app's private preferences; any failure there is swallowed so
        // that surface setup continues.
        if (ctx != null && gpu != null && !gpu.isEmpty()) {
            try {
                ctx.getApplicationContext()
                        .getSharedPreferences("dorravio", Context.MODE_PRIVATE)
                        .edit()
                        .putString("fractals.gpu", gpu)
                        .apply();
            } catch (Throwable ignored) {
            }
        }

        int initialQuality;
        // A level pinned by the host wins; otherwise FractalView picks a start level from RAM,
        // GPU, precision and the host's light preference.
        if (host.pendingIndex >= 0) {
            initialQuality = host.pendingIndex;
        } else {
            String gpuName = this.gpuName;

            boolean isTooSmall = lowPrecision;

            FractalView view = host;

            boolean sharedRam = view.preferLight;

            initialQuality = FractalView.pickFloatPrecision(view.totalRam, gpuName, isTooSmall, sharedRam);
        }
        quality = initialQuality;

        FractalView view = host;

        String gpu2 = gpuName;

        // The cap starts at the device ceiling before adjustQuality trims it.
        targetFps = FractalView.pickFpsTarget(view.totalRam, gpu2);
        // Buffers are dropped so both targets are rebuilt at the current sizes.
        releaseLightBuffer();
        releaseBakeBuffer();
        lightBakeNeeded = true;
        // Runs only after quality, gpuName and targetFps are set, since it reads all three.
        adjustQuality();
        // Low precision cannot show scenes 0 or 1, so the start scene is moved to plasma.
        if (lowPrecision && currentScene < 2) {
            currentScene = 2;
        }
        // Programs cached for an earlier context are not valid in a new one, so the cache and the
        // lazy programs are all rebuilt.
        shaderCache.clear();
        postProgram = 0;
        blitProgram = 0;
        String commonVertexShader = "attribute vec2 aPos;\nvarying vec2 vUv;\nvoid main(){ vUv = aPos; gl_Position = vec4(aPos, 0.0, 1.0); }\n";
        // Full shader with an empty scene mask and a 500-step loop; it is used until
        // useSceneProgram picks a variant, and after that as its link fallback.
        String commonFragmentShader = FractalView.buildShaderHeader(0, 500, lowPrecision) +
                "#ifndef MAXIT\n#define MAXIT 500\n#endif\nvarying vec2 vUv;\nuniform vec2 uRes; uniform float uTime, uBass, uMid, uHigh, uLevel, uPulse, uMix, uCycle, uZoom, uIter, uRot, uDim, uAA;\nuniform int uScene, uScene2; uniform vec3 uPal[4]; uniform vec2 uCenter; uniform vec4 uP[5];\nvec3 pal(float t){ t = fract(t) * 4.0; float k = fract(t); k = k * k * (3.0 - 2.0 * k);\n  if (t < 1.0) return mix(uPal[0], uPal[1], k); if (t < 2.0) return mix(uPal[1], uPal[2], k);\n  if (t < 3.0) return mix(uPal[2], uPal[3], k); return mix(uPal[3], uPal[0], k); }\nvec2 rot(vec2 p, float a){ float c = cos(a), s = sin(a); return vec2(c * p.x - s * p.y, s * p.x + c * p.y); }\nvec3 shade(float n, float m2, float de, float px, float glow){\n  float sn = max(0.0, n - log2(max(1.0001, log2(m2))) + 4.0);\n  float t = log2(sn + 1.0) * 0.38 + uCycle;\n  float fade = clamp(log2(sn + 1.0) / 6.0, 0.0, 1.0);\n  float edge = exp(-de / (px * 2.5));\n  return pal(t) * (0.16 + 0.6 * fade) * (0.85 + 0.5 * uLevel) + pal(t + 0.25) * edge * (0.8 + glow); }\nvec3 mandel(vec2 p){\n  vec2 c = uCenter + rot(p, uRot) * uZoom; vec2 z = vec2(0.0), dz = vec2(0.0); float n = 0.0, m2 = 0.0, trap = 1e9;\n  for (int i = 0; i < MAXIT; i++) { if (float(i) >= uIter) break;\n    dz = 2.0 * vec2(z.x * dz.x - z.y * dz.y, z.x * dz.y + z.y * dz.x) + vec2(1.0, 0.0);\n    z = vec2(z.x * z.x - z.y * z.y, 2.0 * z.x * z.y) + c;\n    m2 = dot(z, z); trap = min(trap, abs(z.y)); if (m2 > 256.0) break; n += 1.0; }\n  if (m2 <= 256.0) return pal(uCycle * 2.0 + trap * 3.0) * (0.05 + 0.22 * uPulse);\n  float de = 0.25 * sqrt(m2) * log(m2) / max(length(dz), 1e-20);\n  return shade(n, m2, de, 2.0 * uZoom / uRes.y, uPulse); }\nvec3 julia(vec2 p){\n  vec4 q = uP[1]; float a = uTime * 0.21 + uMid * 1.5;\n  vec2 c = q.xy + q.z * vec2(cos(a), sin(a * 1.3)) * (1.0 + uBass);\n  float sc = q.w - 0.1 * uPulse; vec2 z = rot(p, uTime * 0.05) * sc, dz = vec2(1.0, 0.0); float n = 0.0, m2 = 0.0, trap = 1e9;\n  for (int i = 0; i < MAXIT; i++) { if (float(i) >= uIter * 0.7) break;\n    dz = 2.0 * vec2(z.x * dz.x - z.y * dz.y, z.x * dz.y + z.y * dz.x);\n    z = vec2(z.x * z.x - z.y * z.y, 2.0 * z.x * z.y) + c;\n    m2 = dot(z, z); trap = min(trap, length(z - vec2(0.0, 0.3 * sin(uTime * 0.3)))); if (m2 > 256.0) break; n += 1.0; }\n  if (m2 <= 256.0) return pal(uCycle + trap) * (0.08 + 0.2 * uPulse) + pal(uCycle + 0.5) * exp(-trap * 5.0) * (0.3 + 0.7 * uHigh);\n  float de = 0.25 * sqrt(m2) * log(m2) / max(length(dz), 1e-20);\n  return shade(n, m2, de, 2.0 * sc / uRes.y, uPulse) + pal(uCycle + 0.5) * exp(-trap * 6.0) * 0.4 * uHigh; }\nvec3 plasma(vec2 p){\n  vec4 q = uP[2]; float t = uTime * (0.6 + 0.5 * uMid); p *= 1.3 + 0.5 * uBass;\n  float v = sin(p.x * q.x + t) + sin((p.y * q.y + t) * 0.8) + sin((p.x + p.y) * q.z * 0.7 + t * 1.3)\n    + sin(length(p * q.w + vec2(sin(t * 0.3), cos(t * 0.5)) * 3.0) - t * 2.0);\n  return pal(v * 0.125 + uCycle) * (0.7 + 0.5 * uBass + 0.4 * uPulse); }\nvec3 tunnel(vec2 p){\n  vec4 q = uP[3];\n  p = rot(p, uTime * 0.2 * q.z + 0.3 * sin(uTime * 0.37)); p += 0.15 * vec2(sin(uTime * 0.5), cos(uTime * 0.4));\n  float r = max(length(p), 0.001), a = atan(p.y, p.x);\n  float u = 0.35 / r + uTime * q.w * (0.5 + 0.9 * uBass), v = a / 3.14159265 * q.y + q.z * 0.2 / r + uTime * 0.07;\n  float ch = mod(floor(u * q.x) + floor(v), 2.0);\n  vec3 c = pal(u * 0.07 + uCycle) * (0.45 + 0.55 * ch);\n  float ring = exp(-abs(fract(u * 0.5) - 0.5) * 18.0) * uPulse;\n  return c * smoothstep(0.0, 0.5, r) * (0.8 + 0.4 * uLevel) + ring * pal(uCycle + 0.5) * 1.2; }\nvec3 kali(vec2 p){\n  vec4 q = uP[4]; vec2 z = rot(p, uTime * 0.04) * q.z * (0.9 + 0.1 * sin(uTime * 0.13));\n  vec2 c = q.xy + vec2(0.1 * sin(uTime * 0.071), 0.1 * cos(uTime * 0.053)) + vec2(uMid, -uBass) * 0.035;\n  float acc = 0.0, lo = 1e9;\n  for (int i = 0; i < 16; i++) { if (float(i) >= q.w) break; z = abs(z) / max(dot(z, z), 0.0005) + c; float l = length(z); lo = min(lo, l); acc += exp(-l * 1.6); }\n  vec3 col = pal(acc * 0.08 + uCycle) * acc * 0.17;\n  return col * (0.7 + 0.6 * uHigh + 0.4 * uPulse) + pal(uCycle + 0.3) * exp(-lo * 9.0) * (0.3 + uHigh); }\n"
                +
                "vec3 scene(int s, vec2 p){\n"
                + "#if !defined(LOWP) && (!defined(ONLY) || defined(S0))\n  if (s == 0) return mandel(p);\n#endif\n"
                + "#if !defined(LOWP) && (!defined(ONLY) || defined(S1))\n  if (s == 1) return julia(p);\n#endif\n"
                + "#if !defined(ONLY) || defined(S3)\n  if (s == 3) return tunnel(p);\n#endif\n"
                + "#if !defined(ONLY) || defined(S4)\n  if (s == 4) return kali(p);\n#endif\n"
                + "  return plasma(p); }\n"
                +
                "vec3 frame(vec2 uv){\n  vec2 p = uv * vec2(uRes.x / uRes.y, 1.0);\n  vec3 c = scene(uScene, p);\n  if (uMix > 0.0) c = mix(c, scene(uScene2, p), smoothstep(0.0, 1.0, uMix));\n  return c; }\nvoid main(){\n"
                +
                "  vec3 c = frame(vUv);\n  if (uAA > 1.5) {\n    vec2 px = 1.0 / uRes;\n    c += frame(vUv + vec2(px.x, 0.0)) + frame(vUv + vec2(0.0, px.y)) + frame(vUv + px);\n    c *= 0.25; }\n"
                +
                "  c = c / (1.0 + c * 0.35);\n  float vig = 1.0 - 0.28 * dot(vUv * 0.75, vUv * 0.75);\n  float n = fract(sin(dot(gl_FragCoord.xy, vec2(12.9898, 78.233)) + uTime) * 43758.5453);\n  c = c * vig * uDim + (n - 0.5) / 255.0;\n  gl_FragColor = vec4(max(c, 0.0), 1.0); }\n";
        int linked = linkProgram(commonVertexShader, commonFragmentShader);

        mainProgram = linked;
        // On failure mainProgram stays 0, and onDrawFrame then draws nothing.
        if (linked == 0) {
            return;
        }

        cachedProgram = linked;

        positionAttr = GLES20.glGetAttribLocation(linked, "aPos");
        resolutionLoc = GLES20.glGetUniformLocation(mainProgram, "uRes");
        timeLoc = GLES20.glGetUniformLocation(mainProgram, "uTime");
        bassLoc = GLES20.glGetUniformLocation(mainProgram, "uBass");
        midLoc = GLES20.glGetUniformLocation(mainProgram, "uMid");
        highLoc = GLES20.glGetUniformLocation(mainProgram, "uHigh");
        levelLoc = GLES20.glGetUniformLocation(mainProgram, "uLevel");
        pulseLoc = GLES20.glGetUniformLocation(mainProgram, "uPulse");
        sceneLoc = GLES20.glGetUniformLocation(mainProgram, "uScene");
        scene2Loc = GLES20.glGetUniformLocation(mainProgram, "uScene2");
        mixLoc = GLES20.glGetUniformLocation(mainProgram, "uMix");
        palLoc = GLES20.glGetUniformLocation(mainProgram, "uPal");
        cycleLoc = GLES20.glGetUniformLocation(mainProgram, "uCycle");
        zoomLoc = GLES20.glGetUniformLocation(mainProgram, "uZoom");
        centerLoc = GLES20.glGetUniformLocation(mainProgram, "uCenter");
        iterLoc = GLES20.glGetUniformLocation(mainProgram, "uIter");
        rotLoc = GLES20.glGetUniformLocation(mainProgram, "uRot");
        dimLoc = GLES20.glGetUniformLocation(mainProgram, "uDim");
        aaLoc = GLES20.glGetUniformLocation(mainProgram, "uAA");
        pLoc = GLES20.glGetUniformLocation(mainProgram, "uP");
        // 32 bytes hold 8 floats, four 2D corners. A direct, native-order buffer is what
        // glVertexAttribPointer reads.
        FloatBuffer floatBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();

        quadBuffer = floatBuffer;
        // Rewinds the buffer to 0 so attribute reads start at the first corner.
        floatBuffer.put(new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f}).position(0);

        sceneStartTime = SystemClock.elapsedRealtime();
        // Every scene gets parameters up front, so any scene picked later has its uP slot filled;
        // scene 0 also sets center and zoomPhase.
        for (int i = 0; i < FractalView.FRACTAL_TYPES.length; i++) {
            initSceneParams(i);
        }
        if (lowPrecision) {
            // The start scene is random: 2 to 4 on low precision, 0 to 4 otherwise.
            currentScene = 2 + random.nextInt(3);
        } else {
            currentScene = random.nextInt(5);
        }
        // Runs last so the host sizes the surface for the quality just chosen.
        host.updateSurfaceSize();
    }
}
