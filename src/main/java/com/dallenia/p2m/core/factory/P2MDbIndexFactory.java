/*
 * Builds descriptions of database indexes, either from an ordered list of resource and sort-order
 * pairs or from a raw SQL string. Each description carries an id and a uniqueness flag.
 * getIndexedResources returns null for a raw SQL index, and getRawSQL returns null for a
 * resource-list index.
 */
package com.dallenia.p2m.core.factory;

import android.util.Pair;

import com.dallenia.p2m.core.IP2MDbIndex;
import com.dallenia.p2m.core.P2MResourceOrder;
import com.dallenia.p2m.core.def.IP2MResourceDesc;
import com.dallenia.p2m.util.Objects;

import java.util.Collections;
import java.util.List;

/**
 * Factory class for creating an instance of {@link IP2MDbIndex}
 */
public final class P2MDbIndexFactory {
    /**
     * Wraps the single pair in a one-element immutable list and delegates to the list variant.
     */
    public static IP2MDbIndex createDbIndex(
            final int indexId,
            final boolean unique,
            final Pair<IP2MResourceDesc, P2MResourceOrder> resourceOrderPair) {
        return createDbIndex(indexId, unique, Collections.singletonList(resourceOrderPair));
    }

    public static IP2MDbIndex createDbIndex(
            final int indexId,
            final boolean unique,
            final List<Pair<IP2MResourceDesc, P2MResourceOrder>> resourceOrderPairList) {
        return new DbIndexImpl(indexId, unique, resourceOrderPairList);
    }

    public static IP2MDbIndex createDbIndex(
            final int indexId,
            final boolean unique,
            final String rawSql) {
        return new DbIndexImpl(indexId, unique, rawSql);
    }

    /**
     * Instances are made only by the factory methods above; each constructor sets one of
     * indexedResources and rawSql and leaves the other null.
     */
    private static final class DbIndexImpl implements IP2MDbIndex {
        private final int indexId;
        private final boolean unique;
        private final List<Pair<IP2MResourceDesc, P2MResourceOrder>> indexedResources;

        private final String rawSql;

        private DbIndexImpl(
                final int indexId,
                final boolean unique,
                final List<Pair<IP2MResourceDesc, P2MResourceOrder>> indexedResources) {
            this.indexId = indexId;
            this.unique = unique;
            // unmodifiableList is a read-only view, not a copy, so later changes to the caller's
            // list still show through getIndexedResources.
            this.indexedResources = Collections.unmodifiableList(indexedResources);
            rawSql = null;
        }

        private DbIndexImpl(
                final int indexId,
                final boolean unique,
                final String rawSql) {
            this.rawSql = Objects.requireNonNull(rawSql);
            this.indexId = indexId;
            this.unique = unique;
            indexedResources = null;
        }

        @Override
        public int getId() {
            return indexId;
        }

        @Override
        public boolean isUnique() {
            return unique;
        }

        @Override
        public List<Pair<IP2MResourceDesc, P2MResourceOrder>> getIndexedResources() {
            return indexedResources;
        }

        @Override
        public String getRawSQL() {
            return rawSql;
        }
    }
}
