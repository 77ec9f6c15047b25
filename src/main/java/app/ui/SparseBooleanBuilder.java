/*
 * Collects integer flags, each marked true in a SparseBooleanArray, and turns them into a FlagSet
 * exactly once.
 */
package app.ui;

import android.util.SparseBooleanArray;

import common.FlagSet;
import com.google.common.base.Preconditions;

/**
 * Single-use builder. Once build has run, any further add or build call fails Preconditions.checkState.
 */
public final class SparseBooleanBuilder {
    public final Object contents;
    public boolean built;

    public SparseBooleanBuilder() {
        this.contents = new SparseBooleanArray();
    }

    public void add(int flag) {
        // Adding a flag twice leaves it true; append is cheapest when flags arrive in ascending
        // order and falls back to an ordinary insert otherwise.
        Preconditions.checkState(!this.built);
        ((SparseBooleanArray) this.contents).append(flag, true);
    }

    public FlagSet build() {
        Preconditions.checkState(!this.built);
        // built is set before the FlagSet is created, so no later add or build can reach the array
        // through this builder.
        this.built = true;
        return new FlagSet((SparseBooleanArray) this.contents);
    }

    public SparseBooleanBuilder(String contents, boolean built) {
        this.built = built;
        this.contents = contents;
    }
}
