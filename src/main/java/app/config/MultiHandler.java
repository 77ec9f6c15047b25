/*
 * Adapts one small object to many callback interfaces: the constructor stores an integer kind and
 * a target, and most methods switch on kind to choose what the target is cast to and what work is
 * done, while the rest use the target alone. Config-editing kinds change a passed JSONObject in
 * place, for example by appending to a bounded queue, rerolling theme and wallpaper, or writing
 * dotted setting keys. Other kinds forward media events, update render state, encode subtitle cues
 * or build sample lists. Callers must pair each kind with a target of the matching type, or the
 * cast throws ClassCastException.
 */
package app.config;

import android.content.Context;
import android.content.Intent;

import app.cue.CueGroup;
import app.frame.Frame;
import app.frame.FrameSource;
import app.media.AudioFocusRequest;
import app.media.Binding;
import app.media.CancelableTask;
import app.media.FormatInfo;
import app.media.MediaMetadata2;
import app.media.Metadata;
import app.media.PlaybackException;
import app.playback.masking.MediaChunkInfo;
import app.playback.masking.MediaLoadData;
import app.render.RenderConfig;
import app.render.RenderState;
import app.sample.SampleListFactory;
import app.scale.ScaleInfo;
import app.scale.Scaler;
import app.session.AudioSession;
import app.session.TickDelta;
import app.subtitle.SubtitleCue;
import app.subtitle.SubtitleResult;
import app.subtitle.SubtitleTrack;
import app.track.Attachable;
import app.track.SampleItem;
import app.track.SampleSource;
import app.ui.ActionHandler;
import app.ui.JsonArrayCallback;
import app.ui.JsonHandler;
import app.ui.ListEntry;
import app.ui.LocalizedAction;
import app.ui.BotStore;
import app.ui.ProviderEntry;
import app.ui.TextUpdate;
import app.ui.TvSettings;
import app.util.Binder;
import app.util.ByteConsumer;
import app.util.Util;

import app.web.DebateException;
import app.web.JsonPatch;
import app.web.PageException;
import app.web.PageMutation;
import app.web.SettingDef;
import app.web.SettingsRegistry;
import app.web.ShiftException;

import com.dorravio.home.AgentActivity;
import com.dorravio.home.AskActivity;
import com.dorravio.home.CinemarchyActivity;
import com.dorravio.home.MainActivity;
import com.dorravio.home.OfficeActivity;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kinds handled here: handle(JSONObject) 2, 3, 6 and default; apply2 11 and default; accept 16 and
 * default; attach 19 to 27 and default; handle(TextUpdate) 1 and default. Any other kind goes to
 * the default branch and is not rejected.
 */
public final class MultiHandler implements Filter, ActionHandler, JsonHandler, JsonPatch, Attachable, Scaler, SampleListFactory, ByteConsumer, Binder {
    /**
     * Fixed at construction and read by the switching methods.
     */
    public final int kind;
    /**
     * Its runtime type depends on kind; the methods cast it without checking.
     */
    public final Object target;

    public MultiHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void handle(JSONObject config) throws PageException, ShiftException, DebateException, IOException, JSONException {
        Object obj = this.target;
        switch (this.kind) {
            case 2:
                String[] labels = CinemarchyActivity.sourceLabels;
                JSONObject cinemarchy = config.optJSONObject("cinemarchy");
                if (cinemarchy == null) {
                    // The missing section is created empty and attached to config, so the later
                    // puts land in config itself.
                    cinemarchy = Utils.createChildObject("cinemarchy", config);
                }
                JSONArray queue = cinemarchy.optJSONArray("queue");
                if (queue == null) {
                    queue = new JSONArray();
                    cinemarchy.put("queue", queue);
                }
                // Removes only one oldest entry per append, so a queue holding 100 stays at 100
                // after the put, while a longer queue keeps its length instead of shrinking.
                if (queue.length() >= 100) {
                    queue.remove(0);
                }
                JSONObject item = new JSONObject();
                ListEntry listEntry = (ListEntry) obj;
                // New entries go at the end, which is why trimming removes index 0; the position
                // is stored under "pos".
                queue.put(item.put("title", listEntry.title).put("subtitle", listEntry.subtitle).put("url", listEntry.url).put("live", listEntry.live).put("pos", listEntry.position));
                return;
            case 3:
                Random random = new Random();
                // Snake-case keys win over camel-case ones, and both default to true, so a config
                // with neither key randomizes both theme and wallpaper.
                boolean randomTheme = config.optBoolean("random_theme", config.optBoolean("randomTheme", true));
                boolean randomWallpaper = config.optBoolean("random_wallpaper", config.optBoolean("randomWallpaper", true));
                if (randomTheme || randomWallpaper) {
                    try {
                        // Only the "all" scope (the default is "intros") draws from the target
                        // theme array; any other scope goes straight to the table-based logic.
                        if (randomTheme && "all".equals(config.optString("randomScope", "intros"))) {
                            String[] themes = (String[]) obj;
                            // With a random wallpaper, 1 in 8 times fall through to the table-based pick below
                            if (themes != null && themes.length > 1 && (!randomWallpaper || random.nextInt(8) != 0)) {
                                JSONObject currentTheme = config.optJSONObject("theme");
                                // The current name comes from the theme object when there is one,
                                // else from a plain string "theme" value, defaulting to empty.
                                String currentName = currentTheme != null ? currentTheme.optString("name", "") : config.optString("theme", "");
                                String picked = themes[random.nextInt(themes.length)];
                                if (picked.equals(currentName)) {
                                    // Rerolls to a different index, uniformly: an offset of 1 + r
                                    // with r in [0, n-2] skips the drawn slot. Example: n = 4,
                                    // drawn index 2, r = 0, 1, 2 gives indices 3, 0, 1. indexOf
                                    // finds the first equal entry, so duplicate names can still
                                    // land on the current one.
                                    picked = themes[(Arrays.asList(themes).indexOf(picked) + 1 + random.nextInt(themes.length - 1)) % themes.length];
                                }
                                // Copying through toString keeps the other theme fields while the
                                // object in config is replaced, not edited.
                                JSONObject newTheme = currentTheme == null ? new JSONObject() : new JSONObject(currentTheme.toString());
                                newTheme.put("name", picked);
                                newTheme.put("source", "tv");
                                config.put("theme", newTheme);
                                if (randomWallpaper) {
                                    config.put("wallpaper", "omarchy");
                                    // The background index is drawn from 0 to 11.
                                    config.put("wallpaper_bg", random.nextInt(12));
                                }
                                return;
                            }
                        }
                        JSONObject themeObject = config.optJSONObject("theme");
                        // Defaults apply when config has no theme or wallpaper yet, and they feed
                        // the current-row searches below.
                        String themeName = themeObject != null ? themeObject.optString("name", "last-horizon") : config.optString("theme", "last-horizon");
                        int wallpaperBg = config.optInt("wallpaper_bg", 0);
                        String wallpaper = config.optString("wallpaper", "omarchy");
                        // 2 in 7 chance of a campfire wallpaper, never the one already set
                        String campfireWallpaper = null;
                        if (randomWallpaper) {
                            int roll = random.nextInt(7);
                            // Rolls 5 and 6 map to scene indices 0 and 1; rolls 0 to 4 leave
                            // campfireWallpaper null.
                            int index = roll - 5;
                            if (index >= 0) {
                                String[] campfireWallpapers = TvSettings.omafireScenes;
                                campfireWallpaper = campfireWallpapers[index];
                                if (campfireWallpaper.equals(wallpaper)) {
                                    // Switches to the other scene: roll 5 becomes 1, and 1 % 2 =
                                    // 1; roll 6 becomes 2, and 2 % 2 = 0. This needs at least two
                                    // scenes.
                                    roll -= 4;
                                    campfireWallpaper = campfireWallpapers[roll % 2];
                                }
                            }
                        }
                        if (campfireWallpaper != null) {
                            // The campfire theme is forced only when themes are randomized; the
                            // background index is reset to 0 either way.
                            if (randomTheme) {
                                if (themeObject == null) {
                                    themeObject = new JSONObject();
                                } else {
                                    themeObject = new JSONObject(themeObject.toString());
                                }
                                themeObject.put("name", "campfire");
                                themeObject.put("source", "tv");
                                config.put("theme", themeObject);
                            }
                            config.put("wallpaper", campfireWallpaper);
                            config.put("wallpaper_bg", 0);
                        } else {
                            // Each row holds a theme name, a background index as a decimal string
                            // and a wallpaper name, and every loop below walks exactly five rows.
                            String[][] table = TvSettings.wallpaperImages;
                            if (randomTheme && randomWallpaper) {
                                // The current row is the one whose theme and background both
                                // match; it stays -1 when none matches, so any row may be drawn.
                                int current = -1;
                                for (int i3 = 0; i3 < 5; i3++) {
                                    if (table[i3][0].equals(themeName) && Integer.parseInt(table[i3][1]) == wallpaperBg) {
                                        current = i3;
                                        break;
                                    }
                                }
                                int nextInt = random.nextInt(5);
                                if (nextInt == current) {
                                    // Same uniform reroll as above with n = 5: for current 4, r =
                                    // 0 to 3 gives rows 0, 1, 2, 3.
                                    nextInt = (nextInt + 1 + random.nextInt(4)) % 5;
                                }
                                String[] row = table[nextInt];
                                if (themeObject == null) {
                                    themeObject = new JSONObject();
                                } else {
                                    themeObject = new JSONObject(themeObject.toString());
                                }
                                themeObject.put("name", row[0]);
                                themeObject.put("source", "tv");
                                config.put("theme", themeObject);
                                config.put("wallpaper", "omarchy");
                                config.put("wallpaper_bg", Integer.parseInt(row[1]));
                            } else if (!randomTheme) {
                                int current = -1;
                                for (int i5 = 0; i5 < 5; i5++) {
                                    if (table[i5][2].equals(wallpaper) || ("omarchy".equals(wallpaper) && table[i5][0].equals(themeName) && Integer.parseInt(table[i5][1]) == wallpaperBg)) {
                                        current = i5;
                                        break;
                                    }
                                }
                                int nextInt = random.nextInt(5);
                                if (nextInt == current) {
                                    nextInt = (nextInt + 1 + random.nextInt(4)) % 5;
                                }
                                String[] row = table[nextInt];
                                // When the drawn row belongs to the current theme, its background
                                // is shown on "omarchy"; otherwise the row's own wallpaper is
                                // used. Both paths set the row's background index.
                                if (row[0].equals(themeName)) {
                                    config.put("wallpaper", "omarchy");
                                    config.put("wallpaper_bg", Integer.parseInt(row[1]));
                                } else {
                                    config.put("wallpaper", row[2]);
                                    config.put("wallpaper_bg", Integer.parseInt(row[1]));
                                }
                            } else {
                                // Theme only: draws from the first two default entries, and if the
                                // draw equals the current theme it takes the first entry that
                                // differs; when both equal it, the draw stands.
                                String[] defaults = TvSettings.defaultWallpapers;
                                String picked = defaults[random.nextInt(2)];
                                if (picked.equals(themeName)) {
                                    int i6 = 0;
                                    while (true) {
                                        if (i6 >= 2) {
                                            break;
                                        }
                                        String candidate = defaults[i6];
                                        if (!candidate.equals(themeName)) {
                                            picked = candidate;
                                            break;
                                        }
                                        i6++;
                                    }
                                }
                                if (themeObject == null) {
                                    themeObject = new JSONObject();
                                } else {
                                    themeObject = new JSONObject(themeObject.toString());
                                }
                                themeObject.put("name", picked);
                                themeObject.put("source", "tv");
                                config.put("theme", themeObject);
                            }
                        }
                        return;
                    } catch (Exception unused) {
                        return;
                    }
                }
                // Neither flag is set, so config is left untouched.
                return;
            // Forwards to the target's apply2, so a MultiHandler of kind 11 can serve as that
            // target.
            case 6:
                ((JsonPatch) obj).apply2(config);
                return;
            default:
                // Creates an empty widgets array when none exists; the callback gets the same
                // instance that is stored in config, so anything it adds lands in config.
                JSONArray widgets = config.optJSONArray("widgets");
                if (widgets == null) {
                    widgets = new JSONArray();
                    config.put("widgets", widgets);
                }
                ((JsonArrayCallback) obj).deliver(widgets);
                return;
        }
    }

    @Override
    public void accept(Object obj) {
        int kind = this.kind;
        // The cast comes before the switch, so every kind needs a SubtitleResult argument.
        SubtitleResult result = (SubtitleResult) obj;
        switch (kind) {
            case 16:
                SubtitleTrack track = (SubtitleTrack) this.target;
                // These getClass() calls serve as null checks and throw NullPointerException for a
                // null track or encoder.
                track.getClass();
                long startTime = result.startTime;
                track.encoder.getClass();
                ImmutableList cues = result.cues;
                // The result's cues are encoded together with its duration and paired with its
                // start time.
                byte[] bytes = CueBytes.encode(result.duration, cues);
                SubtitleCue cue = new SubtitleCue(startTime, bytes);
                // Every cue is kept in track.cues, and only writing is gated. With seekTime at
                // -9223372036854775807 every cue is written; otherwise only cues starting at or
                // after seekTime are written, so seekTime 5000 skips a cue at 4000 but writes one
                // at 5000.
                track.cues.add(cue);
                long seekTime = track.seekTime;
                if (seekTime == -9223372036854775807L || result.startTime >= seekTime) {
                    track.write(cue);
                }
                return;
            default:
                ((ImmutableList.Builder) this.target).add(result);
                return;
        }
    }

    @Override
    public Object apply(Object obj) {
        Frame frame = (Frame) obj;
        ((FrameSource) this.target).getClass();
        return frame;
    }

    @Override
    public long scaleAndClamp(long time) {
        ScaleInfo scaleInfo = (ScaleInfo) this.target;
        return Util.clamp(time * scaleInfo.sampleRate / 1000000L, 0L, scaleInfo.sampleCount - 1L);
    }

    @Override
    public int matchesFilter(Object obj) {
        ImageLoadTask2 task = (ImageLoadTask2) obj;
        task.getClass();
        FormatInfo format = (FormatInfo) this.target;
        boolean typeMatches = false;
        if (task.type.equals(format.sampleType) || task.type.equals(KeyNames.alternativeOf(format))) {
            typeMatches = true;
        }
        if (typeMatches && task.matches(format, false)) {
            return 1;
        }
        return 0;
    }

    @Override
    public ImmutableList createSampleList(int groupIndex, CancelableTask group, int[] supports) {
        ImmutableList.Builder builder = ImmutableList.builder();
        for (int i2 = 0; i2 < group.length; i2++) {
            builder.add(new SampleItem(groupIndex, group, i2, (SampleSource) this.target, supports[i2]));
        }
        return builder.build();
    }

    /**
     * When disabled, drops a pending hire that no longer matches the office state: it is cleared
     * in memory and from the "pending" entry of the "office" preferences, then the UI is
     * refreshed. A pending hire that matches, or none at all, is left alone.
     */
    public void resetPending(boolean enabled) {
        OfficeActivity officeActivity = (OfficeActivity) this.target;
        if (!enabled) {
            ProviderEntry pending = officeActivity.pendingHire;
            if (pending != null && !BotStore.matchesTarget(officeActivity.officeState, pending)) {
                officeActivity.pendingHire = null;
                officeActivity.getSharedPreferences("office", 0).edit().remove("pending").apply();
                officeActivity.refreshUi();
            }
        } else {
            String[] keys = OfficeActivity.PROVIDER_IDS;
            // When enabled, the call only checks that the activity is non-null and changes no
            // state.
            officeActivity.getClass();
        }
    }

    @Override
    public void apply2(JSONObject config) throws PageException, JSONException {
        Object obj = this.target;
        switch (this.kind) {
            case 11:
                // A LinkedHashMap iterates in insertion order, so when two entries touch the same
                // path the later one wins.
                for (Map.Entry entry : (Set<Map.Entry>) ((LinkedHashMap) obj).entrySet()) {
                    SettingDef setting = (SettingDef) entry.getKey();
                    String[][] groups = SettingsRegistry.GROUPS;
                    // Settings whose keys start with "ha." are skipped entirely.
                    if (!setting.key.startsWith("ha.")) {
                        SettingDef setting2 = (SettingDef) entry.getKey();
                        Object value = entry.getValue();
                        if ("theme".equals(setting2.key)) {
                            // A theme setting replaces the whole theme object, dropping any other
                            // theme fields, tags it with source tv and resets the background index
                            // to 0.
                            config.put("theme", new JSONObject().put("name", value).put("source", "tv"));
                            config.put("wallpaper_bg", 0);
                        } else {
                            // Dotted keys address nested objects, created on demand
                            String[] split = setting2.key.split("\\.");
                            JSONObject parent = config;
                            // Walks every segment except the last. Example: key a.b.c creates or
                            // reuses config.a and then a.b, and sets c there. A segment whose
                            // value is not an object is replaced by a fresh empty one.
                            for (int i = 0; i < split.length - 1; i++) {
                                JSONObject child = parent.optJSONObject(split[i]);
                                if (child == null) {
                                    child = Utils.createChildObject(split[i], parent);
                                }
                                parent = child;
                            }
                            String str = split[split.length - 1];
                            // JSONObject.NULL deletes the leaf instead of storing null, while any
                            // intermediate objects created on the way remain.
                            if (value == JSONObject.NULL) {
                                parent.remove(str);
                            } else {
                                parent.put(str, value);
                            }
                        }
                    }
                }
                return;
            // Any kind other than 11 casts the target to PageMutation.
            default:
                ((PageMutation) obj).handle(config);
                return;
        }
    }

    @Override
    public void attach(Object obj) {
        switch (this.kind) {
            case 19:
                ((Binding) obj).onMediaMetadata((MediaMetadata2) this.target);
                return;
            case 20:
                ((Binding) obj).onAudioFocusRequest((AudioFocusRequest) this.target);
                return;
            case 21:
                ((Binding) obj).onCueGroup((CueGroup) this.target);
                return;
            // Reads the owner's metadata when attach runs, not at construction, so later changes
            // on the owner are picked up.
            case 22:
                ((Binding) obj).onMediaMetadata(((AudioSession) this.target).owner.mediaMetadata);
                return;
            case 23:
                ((Binding) obj).onMetadata((Metadata) this.target);
                return;
            case 25:
                ((RenderState) obj).playbackError = (PlaybackException) this.target;
                return;
            case 26:
                RenderState renderState = (RenderState) obj;
                TickDelta delta = (TickDelta) this.target;
                // The deltas accumulate, so each repeated attach adds them again.
                renderState.x += delta.deltaX;
                renderState.y += delta.deltaY;
                return;
            case 27:
                RenderState renderState2 = (RenderState) obj;
                renderState2.getClass();
                // Only the chunk info's data type is kept, which pairs with the kind-27
                // constructor.
                renderState2.loadDataType = ((MediaChunkInfo) this.target).dataType;
                return;
            default:
                ((RenderState) obj).getClass();
                return;
        }
    }

    /**
     * Fixes kind 27 and keeps only the chunk info; the config, load data, error and cancel flag
     * are not stored.
     */
    public MultiHandler(RenderConfig renderConfig, MediaLoadData loadData, MediaChunkInfo mediaChunkInfo, IOException error, boolean canceled) {
        this.kind = 27;
        this.target = mediaChunkInfo;
    }

    /**
     * The render config is not stored; kind and target behave as in the two-argument constructor.
     */
    public MultiHandler(RenderConfig renderConfig, Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Fixes kind 28, which attach handles in its default branch; the config and time are not
     * stored.
     */
    public MultiHandler(RenderConfig renderConfig, Object target, long time) {
        this.kind = 28;
        this.target = target;
    }

    @Override
    public boolean handle(TextUpdate update) {
        Object obj = this.target;
        switch (this.kind) {
            case 1:
                int mode = AskActivity.DEFAULT_MODE;
                Context context = (AskActivity) obj;
                context.getClass();
                context.startActivity(new Intent(context, AgentActivity.class));
                return false;
            default:
                ((LocalizedAction) obj).action.run();
                return false;
        }
    }
}
