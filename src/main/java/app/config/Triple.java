package app.config;

/** Three values held together (series id, meeting, session for the next racing session). */
public final class Triple {
    public final Object first, second, third;

    public Triple(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
