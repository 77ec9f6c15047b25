package app.config;

/** Scores an item for sorting: 1 when it matches, 0 otherwise (OrderComparator kind 0). */
public interface Filter {
    int matchesFilter(Object item);
}
