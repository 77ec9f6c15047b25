package app.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BotStore {
    public static final String[] palette = { "#f7768e", "#ff9e64", "#e0af68", "#9ece6a", "#73daca", "#7dcfff", "#7aa2f7", "#bb9af7", "#c0caf5", "#ff79c6", "#50fa7b" };
    public static final HashMap colorNames = new HashMap();
    public static final List statuses;
    public static final Pattern hirePattern;
    public static final Pattern officePattern;
    public static final Pattern namePattern;
    public static final Pattern greetingPattern;
    public static final Pattern rolePattern;
    public static final Pattern claudePattern;
    public static final Pattern gptPattern;
    public static final Pattern vendorPattern;
    public static final Pattern leadInPattern = Pattern.compile("^[\\s,.:;!-]*(bot|agent|agente)?\\s*(that|who|to|for|che|per|der|die|qui|pour|que|para)?\\s+", 2);

    static {
        String[][] pairs = { { "red", "#f7768e" }, { "orange", "#ff9e64" }, { "yellow", "#e0af68" }, { "green", "#9ece6a" }, { "teal", "#73daca" }, { "cyan", "#7dcfff" }, { "blue", "#7aa2f7" }, { "purple", "#bb9af7" }, { "violet", "#bb9af7" }, { "pink", "#ff79c6" }, { "white", "#c0caf5" }, { "lime", "#50fa7b" }, { "grey", "#a9b1d6" }, { "gray", "#a9b1d6" } };
        for (int i = 0; i < 14; i++) {
            String[] pair = pairs[i];
            colorNames.put(pair[0], pair[1]);
        }
        statuses = Arrays.asList("working", "idle", "done", "error");

        // Multilingua: IT, EN, DE, FR, ES.
        hirePattern = Pattern.compile("\\b(hire|recruit|onboard|assumi|assumere|ingaggia|recluta|einstellen|stell\\w*\\s+ein|embauche|recrute|contrata|contratar)\\b|\\b(add|new|aggiungi|nuovo)\\s+(a\\s+|un\\s+)?bot\\b", 66);
        officePattern = Pattern.compile("\\b(office|ufficio|b(\u00fc|u)ro|bureau|oficina|my bots|i miei bot|team)\\b", 66);
        namePattern = Pattern.compile("(?:called|named|name it|chiamat[oa]|di nome|nome|namens|genannt|nomm\u00e9|appel\u00e9|llamad[oa])\\s+[\"\u201c'\u00ab]?([A-Za-z\u00c0-\u00ff0-9_-]{2,20})", 66);
        greetingPattern = Pattern.compile("^\\s*(please|per favore|bitte|s'il te pla\u00eet|por favor|grokbot|grok bot|ok|hey)[\\s,]+", 2);
        rolePattern = Pattern.compile("^[\\s,.:;!-]*(a|an|un|una|uno|ein|eine|einen|une|me)?\\s*(new|nuovo|nuova|neuen|nouveau|nuevo)?\\s*(bot|agent|agente)?\\s*(that|who|to|for|che|per|a|der|die|qui|pour|que|para)?\\s+", 2);
        claudePattern = Pattern.compile("\\b(claude|anthropic)\\b", 2);
        gptPattern = Pattern.compile("\\b(chat\\s?gpt|openai|gpt)\\b", 2);
        vendorPattern = Pattern.compile("\\b(on|with|su|con|mit|avec|sur)?\\s*(claude|anthropic|chat\\s?gpt|openai|gpt)\\b", 2);
    }

    public static boolean matchesTarget(VoiceInput state, ProviderEntry entry) {
        boolean matched = false;
        if (entry != null && state != null) {
            String name = entry.name;
            boolean empty = name.isEmpty();
            List items = (List) state.target;
            if (!empty) {
                for (Bot item : (List<Bot>) items) {
                    if (item.name.equalsIgnoreCase(name)) {
                        return true;
                    }
                }
                return false;
            }
            if (items.size() > entry.version) {
                matched = true;
            }
        }
        return matched;
    }

    public static long stableHash(String text) {
        int hash = 0;
        for (int index = 0; index < text.length(); index++) {
            hash = hash * 31 + text.charAt(index);
        }
        return Math.abs((long) hash);
    }

    public static String providerColor(String name) {
        String str;
        if (name == null) {
            str = "";
        } else {
            str = name;
        }
        switch (str) {
            case "grok":
                return "#7aa2f7";
            case "anthropic":
            case "claude":
                return "#ff9e64";
            case "openai":
            case "chatgpt":
                return "#9ece6a";
            case "gemini":
            case "google":
                return "#bb9af7";
            default:
                return "#a9b1d6";
        }
    }

    public static JSONObject findOfficeById(String json, String id) {
        if (id == null) {
            return null;
        }
        for (String line : json.split("\n")) {
            try {
                JSONObject envelope = new JSONObject(line.trim());
                if ("message".equals(envelope.optString("event"))) {
                    JSONObject message = new JSONObject(envelope.optString("message", ""));
                    if (id.equals(message.optString("id"))) {
                        return message.optJSONObject("office");
                    }
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    public static JSONArray toNameArray(VoiceInput state) {
        JSONArray names = new JSONArray();
        if (state != null) {
            for (Bot bot : (List<Bot>) state.target) {
                names.put(bot.name);
            }
        }
        return names;
    }

    public static VoiceInput mergeState(VoiceInput base, JSONObject object) {
        if (base == null) base = VoiceInput.createEmpty();
        if (object == null) return base;
        List list = new ArrayList((List) base.target);
        if (object.optJSONArray("bots") != null) {
            JSONObject wrapper = new JSONObject();
            JSONArray bots = object.optJSONArray("bots");
            try { wrapper.put("bots", bots); } catch (Exception ex) {}
            list = (List) parseState(wrapper).target;
        }
        Bot hired = parseBot(object.opt("hired"));
        if (hired != null && list.size() < 24) {
            boolean found = false;
            for (Bot existing : (List<Bot>) list) {
                found |= existing.id.equals(hired.id);
            }
            if (!found) list.add(hired);
        }
        GeocodeResult usage = parseUsage(object.opt("usage"));
        String title = object.has("title") ? cleanText(32, object.opt("title")) : (String) base.prompt;
        return new VoiceInput(title, list, usage == null ? (GeocodeResult) base.listener : usage, (ArrayList) (List) base.recognizer);
    }

    public static String providerKey(Object value) {
        String key = (value != null && value != JSONObject.NULL ? String.valueOf(value) : "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]+", "");
        if (key.length() > 16) key = key.substring(0, 16);
        return key.isEmpty() ? "grok" : key;
    }

    public static GeocodeResult parseUsage(Object value) {
        if (!(value instanceof JSONObject)) {
            return null;
        }
        JSONObject obj = (JSONObject) value;
        String key = "weekly_pct";
        if (!obj.has("weekly_pct")) {
            key = "weeklyPct";
            if (!obj.has("weeklyPct")) {
                key = "pct";
            }
        }
        Object raw = obj.opt(key);
        double doubleValue;
        if (raw instanceof Number) {
            doubleValue = ((Number) raw).doubleValue();
        } else {
            if (!(raw instanceof String)) {
                return null;
            }
            String text = (String) raw;
            if (!text.matches("\\s*\\d+(\\.\\d+)?\\s*%?\\s*")) {
                return null;
            }
            doubleValue = Double.parseDouble(text.replace("%", "").trim());
        }
        if (!Double.isNaN(doubleValue) && !(doubleValue < 0.0) && !(doubleValue > 100.0)) {
            return new GeocodeResult(((double) Math.round(doubleValue * 10.0)) / 10.0, cleanText(24, obj.opt("label")), cleanText(32, obj.opt(!obj.has("resets") ? "resets_at" : "resets")));
        }
        return null;
    }

    public static String cleanText(int limit, Object value) {
        String text = (value != null && value != JSONObject.NULL ? String.valueOf(value) : "")
                .replaceAll("[\\u0000-\\u001F\\u007F<>]", "")
                .replaceAll("\\s+", " ")
                .trim();
        return text.length() > limit ? text.substring(0, limit) : text;
    }

    public static String parseColor(Object value, String name) {
        if (value instanceof String) {
            String normalized = ((String) value).trim().toLowerCase(Locale.ROOT);
            if (normalized.matches("#[0-9a-f]{6}")) {
                return normalized;
            }
            if (normalized.matches("#[0-9a-f]{3}")) {
                return "#" + normalized.charAt(1) + normalized.charAt(1) + normalized.charAt(2) + normalized.charAt(2) + normalized.charAt(3) + normalized.charAt(3);
            }
            HashMap colors = colorNames;
            if (colors.containsKey(normalized)) {
                return (String) colors.get(normalized);
            }
        }
        return palette[(int) (stableHash(name == null ? "" : name) % 11)];
    }

    public static Bot parseBot(Object value) {
        if (!(value instanceof JSONObject)) {
            return null;
        }
        JSONObject obj = (JSONObject) value;
        String name = cleanText(24, obj.opt(!obj.has("name") ? "shortName" : "name"));
        if (name.isEmpty()) {
            return null;
        }
        String id = slugify(cleanText(80, obj.opt("id")));
        if (id.isEmpty()) {
            id = slugify(name);
        }
        String safeId = id.isEmpty() ? "bot" : id;
        String rawStatus = cleanText(10, obj.opt("status"));
        Locale locale = Locale.ROOT;
        String status = rawStatus.toLowerCase(locale);
        Object colorValue = obj.opt(!obj.has("color") ? "fill" : "color");
        String assistant = cleanText(64, obj.opt("assistant")).toLowerCase(locale).replaceAll("[^a-z0-9._-]", "");
        Bot bot;
        return bot = new Bot(
            safeId,
            name,
            cleanText(40, obj.opt("role")),
            parseColor(colorValue, name),
            !statuses.contains(status) ? "idle" : status,
            cleanText(60, obj.opt("task")),
            providerKey(obj.opt("provider")),
            assistant.length() > 32 ? assistant.substring(0, 32) : assistant
        );
    }

    public static VoiceInput parseState(JSONObject object) {
        ArrayList bots = new ArrayList();
        HashSet seen = new HashSet();
        JSONArray botsArray = object.optJSONArray("bots");
        int providerIndex = 0;
        for (int botIndex = 0; botsArray != null && botIndex < botsArray.length() && bots.size() < 24; botIndex++) {
            Bot bot = parseBot(botsArray.opt(botIndex));
            if (bot != null && seen.add(bot.id)) {
                bots.add(bot);
            }
        }
        String title = cleanText(32, object.opt("title"));
        GeocodeResult usage = parseUsage(object.opt("usage"));
        JSONArray providersArray = object.optJSONArray("providers_usage");
        ArrayList providers = new ArrayList();
        for (;
                providersArray != null && providerIndex < providersArray.length() && providers.size() < 6;
                providerIndex++) {
            Object value = providersArray.opt(providerIndex);
            boolean isObject = value instanceof JSONObject;
            UsageRecord record = null;
            if (isObject) {
                JSONObject entry = (JSONObject) value;
                Object spent = entry.opt("spent");
                if (spent instanceof Number && !(spent instanceof Boolean)) {
                    double doubleValue = ((Number) spent).doubleValue();
                    if (!Double.isNaN(doubleValue) && !Double.isInfinite(doubleValue)) {
                        double budget = 0.0;
                        if (!(doubleValue < 0.0)) {
                            Object budgetValue = entry.opt("budget");
                            if (budgetValue instanceof Number && !(budgetValue instanceof Boolean)) {
                                Number budgetNumber = (Number) budgetValue;
                                if (budgetNumber.doubleValue() > 0.0) {
                                    budget = ((double) Math.round(budgetNumber.doubleValue() * 100.0)) / 100.0;
                                }
                            }
                            String unit = cleanText(4, entry.opt("unit"));
                            String provider = providerKey(entry.opt("provider"));
                            double spentRounded = ((double) Math.round(doubleValue * 100.0)) / 100.0;
                            if (unit.isEmpty()) unit = "$";
                            String label = cleanText(24, entry.opt("label"));
                            String resets = cleanText(32, entry.opt("resets"));
                            record = new UsageRecord(provider, spentRounded, unit, label, budget, resets);
                        }
                    }
                }
            }
            if (record != null) {
                providers.add(record);
            }
        }
        return new VoiceInput(title, bots, usage, providers);
    }

    /** Serializes the state to JSON; returns an empty object if that fails. */
    public static JSONObject toJson(VoiceInput state) {
        build: {
            JSONArray botsArray;
            List bots;
            Exception error;
            try {
                botsArray = new JSONArray();
                bots = (List) state.target;
            } catch (Exception ex) {
                error = ex;
                break build;
            }
            List providers = (List) state.recognizer;
            String prompt = (String) state.prompt;
            Iterator iterator;
            try {
                iterator = bots.iterator();
            } catch (Exception ex) {
                error = ex;
                break build;
            }
            botsLoop:
            while (true) {
                Bot item;
                JSONObject entry;
                String id;
                botBody: {
                    JSONObject root;
                    try {
                        if (iterator.hasNext()) {
                            item = (Bot) iterator.next();
                            entry = new JSONObject();
                            id = item.id;
                            break botBody;
                        }
                        root = new JSONObject().put("bots", botsArray);
                        if (!prompt.isEmpty()) {
                            root.put("title", prompt);
                        }
                    } catch (Exception ex) {
                        error = ex;
                        break;
                    }
                    GeocodeResult usage = (GeocodeResult) state.listener;
                    usageBlock: {
                        JSONArray providersArray;
                        Iterator providerIterator;
                        try {
                            if (usage != null) {
                                root.put("usage", new JSONObject().put("weekly_pct", usage.latitude).put("label", usage.label).put("resets", usage.code));
                            }
                            if (providers.isEmpty()) {
                                break usageBlock;
                            }
                            providersArray = new JSONArray();
                            providerIterator = providers.iterator();
                        } catch (Exception ex) {
                            error = ex;
                            break;
                        }
                        while (true) {
                            UsageRecord record;
                            JSONObject providerJson;
                            String providerName;
                            try {
                                if (!providerIterator.hasNext()) {
                                    root.put("providers_usage", providersArray);
                                    break;
                                }
                                record = (UsageRecord) providerIterator.next();
                                providerJson = new JSONObject();
                                providerName = record.name;
                            } catch (Exception ex) {
                                error = ex;
                                break botsLoop;
                            }
                            String resets = record.note;
                            String label = record.label;
                            try {
                                JSONObject providerObject = providerJson.put("provider", providerName).put("spent", record.amount).put("unit", record.code);
                                if (!label.isEmpty()) {
                                    providerObject.put("label", label);
                                }
                                double budget = record.total;
                                if (budget > 0.0) {
                                    providerObject.put("budget", budget);
                                }
                                if (!resets.isEmpty()) {
                                    providerObject.put("resets", resets);
                                }
                                providersArray.put(providerObject);
                            } catch (Exception ex) {
                                error = ex;
                                break botsLoop;
                            }
                        }
                    }
                    try {
                        return root;
                    } catch (Exception ex) {
                        error = ex;
                        break;
                    }
                }
                String assistant = item.assistant;
                try {
                    JSONObject botJson = entry.put("id", id).put("name", item.name).put("role", item.role).put("color", item.color).put("status", item.status).put("task", item.task).put("provider", item.provider);
                    if (assistant.isEmpty()) assistant = null;
                    botsArray.put(botJson.put("assistant", assistant));
                } catch (Exception ex) {
                    error = ex;
                    break;
                }
            }
        }
        return new JSONObject();
    }

    public static void saveState(File file, VoiceInput state) throws IOException {
        File parentFile = file.getParentFile();
        if (parentFile != null && !parentFile.isDirectory() && !parentFile.mkdirs()) {
            throw new IOException("no dir");
        }
        File tmpFile = new File(file.getPath() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(tmpFile)) {
            stream.write(toJson(state).toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!tmpFile.renameTo(file)) {
            throw new IOException("rename");
        }
    }

    public static String slugify(String text) {
        String slug = (text == null ? "" : text).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        return slug.length() > 40 ? slug.substring(0, 40) : slug;
    }

    public static VoiceInput loadState(File file) {
        try {
            if (file.isFile() && file.length() <= 262144L) {
                int size = (int) file.length();
                byte[] bytes = new byte[size];
                FileInputStream stream = new FileInputStream(file);
                int offset = 0;
                VoiceInput state;
                try {
                    while (offset < size) {
                        int read = stream.read(bytes, offset, size - offset);
                        if (read < 0) break;
                        offset += read;
                    }
                    String json = new String(bytes, 0, offset, StandardCharsets.UTF_8);
                    try {
                        state = parseState(new JSONObject(json));
                    } catch (Exception e) {
                        state = VoiceInput.createEmpty();
                    }
                } catch (Throwable e) {
                    try { stream.close(); } catch (Throwable e1) { e.addSuppressed(e1); }
                    throw e;
                }
                stream.close();
                return state;
            }
            return VoiceInput.createEmpty();
        } catch (Exception e) {
            return VoiceInput.createEmpty();
        }
    }
}
