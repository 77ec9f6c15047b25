/*
 * Orders items for sorting in one of three ways chosen by kind: by a Filter's score, by a
 * pinned-then-recent launcher rank, or by position in a given key list.
 */
package app.config;

import app.ui.AppListAdapter;
import app.ui.LauncherItem;

import java.util.Comparator;
import java.util.List;

public final class OrderComparator implements Comparator {
    public final int kind;
    public final Object source;

    public OrderComparator(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                Filter filter = (Filter) this.source;
                // Higher scores sort first: with a score of 1 for the first item and 0 for the
                // second, the result is -1.
                return filter.matchesFilter(obj2) - filter.matchesFilter(obj);
            case 1:
                // Pinned apps first, then recent ones, then the rest by label
                LauncherItem resolveInfo = (LauncherItem) obj;
                LauncherItem resolveInfo2 = (LauncherItem) obj2;
                AppListAdapter subtitleCue = (AppListAdapter) this.source;
                // The rank is the pinned index, else the recent index plus 10000, else
                // Integer.MAX_VALUE. Example: an app pinned at index 2 ranks 2, and the third
                // recent app ranks 10002. Ranks overlap once the pinned list reaches 10000
                // entries.
                int indexOf = subtitleCue.pinnedApps.indexOf(resolveInfo.key);
                if (indexOf < 0) {
                    int indexOf2 = subtitleCue.recentApps.indexOf(resolveInfo.key);
                    if (indexOf2 >= 0) {
                        indexOf2 += 10000;
                    } else {
                        indexOf2 = Integer.MAX_VALUE;
                    }
                    indexOf = indexOf2;
                }
                int indexOf3 = subtitleCue.pinnedApps.indexOf(resolveInfo2.key);
                if (indexOf3 < 0) {
                    int indexOf4 = subtitleCue.recentApps.indexOf(resolveInfo2.key);
                    if (indexOf4 >= 0) {
                        indexOf3 = indexOf4 + 10000;
                    } else {
                        indexOf3 = Integer.MAX_VALUE;
                    }
                }
                // The label breaks ties only when ranks are equal, which happens among apps in
                // neither list or apps sharing a key.
                return indexOf != indexOf3 ? Integer.compare(indexOf, indexOf3) : resolveInfo.label.compareToIgnoreCase(resolveInfo2.label);
            default:
                LauncherItem resolveInfo3 = (LauncherItem) obj;
                LauncherItem resolveInfo4 = (LauncherItem) obj2;
                List subtitleCue2 = (List) this.source;
                // Keys missing from the list all rank Integer.MAX_VALUE and compare as equal, so a
                // stable sort keeps their incoming order after all listed keys.
                int indexOf5 = subtitleCue2.indexOf(resolveInfo3.key);
                int indexOf6 = subtitleCue2.indexOf(resolveInfo4.key);
                if (indexOf5 < 0) {
                    indexOf5 = Integer.MAX_VALUE;
                }
                if (indexOf6 < 0) {
                    indexOf6 = Integer.MAX_VALUE;
                }
                return Integer.compare(indexOf5, indexOf6);
        }
    }
}
