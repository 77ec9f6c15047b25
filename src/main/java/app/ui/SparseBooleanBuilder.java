package app.ui;

import android.util.SparseBooleanArray;

import common.FlagSet;
import util.Checks;

/**
 * Single-use builder. Once build has run, any further add or build call fails Checks.checkState.
 */
public final class SparseBooleanBuilder {
    public final Object contents;
    public boolean built;

    public SparseBooleanBuilder() {
        this.contents = new SparseBooleanArray();
    }

    public void add(int flag) {
        Checks.checkState(!this.built);
        ((SparseBooleanArray) this.contents).append(flag, true);
    }

    public FlagSet build() {
        Checks.checkState(!this.built);
        this.built = true;
        return new FlagSet((SparseBooleanArray) this.contents);
    }

    public SparseBooleanBuilder(String contents, boolean built) {
        this.built = built;
        this.contents = contents;
    }
}
