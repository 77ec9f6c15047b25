/*
 * Turns free-form spoken or typed text into launch targets and links. parseAppName pulls the app
 * name out of an open/launch request. findBestMatch ranks candidate records against that name
 * using normalized exact, prefix, infix and bounded edit-distance matches. Two further patterns
 * pick out video IDs and general http(s) URLs.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class CommandParser {
  /** Riconosce un comando vocale "apri/avvia X" in italiano, inglese o tedesco e cattura il nome dell'app. */
  public static final Pattern APP_COMMAND_PATTERN =
      Pattern.compile(
          "^\\s*(?:hey\\s+|ok\\s+|ehi\\s+)?"
              + "(?:(?:please|per favore|bitte)\\s+)?"
              + "(?:can you\\s+|puoi\\s+)?"
              + "(open|launch|start|run|apri|avvia|lancia|fai partire|metti|öffne|offne|starte)"
              + "\\s+(?:(?:the|la|il|lo|app|application|applicazione|die)\\s+)*"
              + "(.+?)(?:\\s+(?:app|application|applicazione))?\\s*(?:please|per favore|bitte)?[.!?]*\\s*$",
          Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

  /** Restituisce il nome dell'app pronunciato se l'utente chiede di aprirla, altrimenti una stringa vuota. L'elisione "l'" viene rimossa prima del confronto. */
  public static String parseAppName(String command) {
    if (command == null) {
      return "";
    }
    // Stripping the elision first turns "apri l'app X" into "apri app X", whose "app" is then
    // eaten by the filler group before the name.
    String cleaned = command.replaceAll("\\b[lL]['’]\\s*", ""); // rimuove l'elisione ("l’", "L’")
    Matcher matcher = APP_COMMAND_PATTERN.matcher(cleaned);
    if (!matcher.matches()) {
      return "";
    }
    // Group 2 is lazy, so a trailing "app", "please" word or punctuation goes to the optional tail
    // groups instead of the name.
    String name = matcher.group(2).trim();
    // Evitare di interpretare conversazioni più lunghe come un nome di app
    if (name.length() < 2 || name.length() > 40 || name.split("\\s+").length > 4) {
      return "";
    }
    return name;
  }

  /**
   * Candidates: elenco di {@code String[]}; del campo 1 si confronta solo la parte dopo l'ultimo punto.
   * Punteggio: corrispondenza esatta > prefisso > infisso > distanza di modifica, con "+" trasformato in "plus" da entrambi i lati.
   * Restituisce l'indice del candidato migliore, o -1 se nessuno è abbastanza simile.
   */
  public static int findBestMatch(String command, ArrayList<String[]> candidates) {
    // Lowercases the text, turns "+" into "plus" and drops everything but a-z and 0-9, so "Foo+
    // TV" becomes "fooplustv"; non-ASCII letters vanish entirely.
    String cleaned = command.toLowerCase(Locale.ROOT).replace("+", "plus").replaceAll("[^a-z0-9]", "");
    if (cleaned.length() < 2) {
      return -1;
    }
    int bestIndex = -1;
    // Lower is better, and 1e9 means no match, so a candidate whose every field scores 1e9 never
    // wins.
    double bestScore = 1e9;
    for (int i = 0; i < candidates.size(); i++) {
      // Every field is scored and a candidate keeps its best field. On a tie the earlier candidate
      // stays, since only a strictly lower score replaces it.
      for (int f = 0; f < candidates.get(i).length; f++) {
        String field;
        if (f == 1) {
          field = candidates.get(i)[f];
          if (field == null) {
            field = "";
          } else {
            // Field 1 is cut to its last dot-separated segment, so "com.example.player" is
            // compared as "player".
            int afterDot = field.lastIndexOf('.');
            if (afterDot >= 0) {
              field = field.substring(afterDot + 1);
            }
          }
        } else {
          field = candidates.get(i)[f];
        }
        String target =
            field == null ? "" : field.toLowerCase(Locale.ROOT).replace("+", "plus").replaceAll("[^a-z0-9]", "");
        if (target.isEmpty()) {
          continue;
        }
        double score;
        if (target.equals(cleaned)) {
          score = 0;
        } else if (target.startsWith(cleaned) || (cleaned.startsWith(target) && target.length() >= 3)) {
          score = 1.0 + Math.abs(target.length() - cleaned.length()) / 100.0;
        } else if (target.indexOf(cleaned) > 0 && cleaned.length() >= 3) {
          score = 2.0;
        } else {
          // Distanza di Levenshtein, accettata solo entro una soglia conservativa
          int[] prev = new int[target.length() + 1];
          for (int j = 0; j <= target.length(); j++) {
            prev[j] = j;
          }
          // Rolling two-row dynamic programming: prev holds the previous row, so memory grows only
          // with the target length.
          for (int i0 = 1; i0 <= cleaned.length(); i0++) {
            int[] curr = new int[target.length() + 1];
            curr[0] = i0;
            for (int j = 1; j <= target.length(); j++) {
              curr[j] =
                  Math.min(
                      Math.min(prev[j] + 1, curr[j - 1] + 1),
                      prev[j - 1] + (cleaned.charAt(i0 - 1) == target.charAt(j - 1) ? 0 : 1));
            }
            prev = curr;
          }
          int distance = prev[target.length()];
          // Allowed distance is a quarter of the shorter length, at least 1. "kodu" against "kodi"
          // has distance 1 within 1, scoring 4. "radoi" against "radio" has distance 2 over 1, so
          // it is rejected.
          int allowed = Math.max(1, Math.min(cleaned.length(), target.length()) / 4);
          score = distance <= allowed ? distance + 3 : 1e9;
        }
        if (score < bestScore) {
          bestScore = score;
          bestIndex = i;
        }
      }
    }
    return bestIndex;
  }

  /** URL di YouTube (watch, shorts, live, embed, youtu.be): il gruppo 1 è l'ID video di 11 caratteri. */
  public static final Pattern YOUTUBE_URL_PATTERN =
      Pattern.compile(
          "^https?://(?:www\\.|m\\.|music\\.)?(?:youtube\\.com/(?:watch\\?(?:[^#]*&)?v=|shorts/|live/"
              + "|embed/)|youtu\\.be/)([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])");

  /** True for a URL of a YouTube video (watch, shorts, live, embed, youtu.be). */
  public static boolean isYouTubeUrl(String url) {
    return url != null && YOUTUBE_URL_PATTERN.matcher(url).find();
  }

  /** The 11-character video id of a YouTube video URL; null for any other URL. */
  public static String extractVideoId(String url) {
    if (url == null) {
      return null;
    }
    Matcher matcher = YOUTUBE_URL_PATTERN.matcher(url);
    return matcher.find() ? matcher.group(1) : null;
  }
  /**
   * Stops at whitespace, angle brackets, quotes, apostrophes, ")" or "]", so a URL wrapped in
   * "(...)" or "<...>" does not take its closing delimiter.
   */
  public static final Pattern URL_PATTERN = Pattern.compile("https?://[^\\s<>\"')\\]]+");
}
