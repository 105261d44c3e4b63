/*
 * Builds descriptions of R* tree tables over one to five resources. Each table is paired with a
 * converter that turns an object instance's values into the array of numbers stored for that
 * instance. The int and double variants either take a caller's converter or supply a default one
 * that reads each listed resource by its descriptor id. Each table keeps its version id, resource
 * list, converter and a type tag matching the converter's element type. The size and null checks
 * run once, in the table constructor.
 */
package com.dallenia.p2m.core.factory;

import com.dallenia.p2m.core.IP2MDbRTreeTable;
import com.dallenia.p2m.core.IP2MDbRTreeTableConverter;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.def.IP2MResourceDesc;

import java.util.List;

/**
 * Factory class for creating an instance of {@link IP2MDbRTreeTable}
 */
public final class P2MDbRTreeTableFactory {
    public static IP2MDbRTreeTable createRTreeDoubleTable(
            final int versionId,
            final List<IP2MResourceDesc> resources) {
        // The default converter and the table hold the same resource list reference, so both see
        // any later edits to it.
        return new RTreeTableImpl<>(versionId, resources, new DoubleConverter(resources), IP2MDbRTreeTable.RTreeType.DOUBLE);
    }

    public static IP2MDbRTreeTable createRTreeDoubleTable(
            final int versionId,
            final List<IP2MResourceDesc> resources,
            final IP2MDbRTreeTableConverter<Double> converter) {
        return new RTreeTableImpl<>(versionId, resources, converter, IP2MDbRTreeTable.RTreeType.DOUBLE);
    }

    public static IP2MDbRTreeTable createRTreeIntTable(
            final int versionId,
            final List<IP2MResourceDesc> resources) {
        return new RTreeTableImpl<>(versionId, resources, new IntConverter(resources), IP2MDbRTreeTable.RTreeType.INT);
    }

    public static IP2MDbRTreeTable createRTreeIntTable(
            final int versionId,
            final List<IP2MResourceDesc> resources,
            final IP2MDbRTreeTableConverter<Integer> converter) {
        return new RTreeTableImpl<>(versionId, resources, converter, IP2MDbRTreeTable.RTreeType.INT);
    }

    private static final class IntConverter implements IP2MDbRTreeTableConverter<Integer> {
        List<IP2MResourceDesc> resources;

        IntConverter(List<IP2MResourceDesc> resources) {
            this.resources = resources;
        }

        @Override
        public Integer[] convert(final long instanceId, P2MObjInstanceValue instanceValue) {
            return convertInts(instanceId, instanceValue);
        }

        /**
         * The output has two slots per resource, and resource i's value is written to both 2i and
         * 2i+1: values 3 and 7 give {3, 3, 7, 7}. Each value is looked up in
         * instanceValue.resources by descriptor id and converted with asInteger.
         */
        public Integer[] convertInts(final long instanceId, P2MObjInstanceValue instanceValue) {
            Integer[] array = new Integer[resources.size() * 2];
            for (int i = 0; i < resources.size(); i++) {
                final Integer value = (instanceValue.resources.get(resources.get(i).getId()).asInteger());
                array[i * 2 + 1] = value;
                array[i * 2] = value;
            }
            return array;

        }
    }

    private static final class DoubleConverter implements IP2MDbRTreeTableConverter<Double> {
        List<IP2MResourceDesc> resources;

        DoubleConverter(List<IP2MResourceDesc> resources) {
            this.resources = resources;
        }

        @Override
        public Double[] convert(final long instanceId, P2MObjInstanceValue instanceValue) {
            return convertDoubles(instanceId, instanceValue);
        }

        /**
         * Same layout as the int converter, but through asDouble, so values 1.5 and 2.0 give {1.5,
         * 1.5, 2.0, 2.0}.
         */
        public Double[] convertDoubles(final long instanceId, P2MObjInstanceValue instanceValue) {
            Double[] array = new Double[resources.size() * 2];
            for (int i = 0; i < resources.size(); i++) {
                final Double value = (instanceValue.resources.get(resources.get(i).getId()).asDouble());
                array[i * 2 + 1] = value;
                array[i * 2] = value;
            }
            return array;

        }
    }

    /**
     * The type tag is not checked against T here; only the factory methods pair DOUBLE with Double
     * converters and INT with Integer ones.
     */
    private static final class RTreeTableImpl<T> implements IP2MDbRTreeTable {
        private final int versionId;
        private final List<IP2MResourceDesc> resources;
        private final IP2MDbRTreeTableConverter<T> converter;
        private final RTreeType type;

        RTreeTableImpl(final int versionId,
                       final List<IP2MResourceDesc> resources,
                       final IP2MDbRTreeTableConverter<T> converter,
                       final RTreeType type) {
            // An empty list, or one with six or more entries, throws IllegalArgumentException; a
            // null list throws NullPointerException on size().
            if (resources.size() < 1 || resources.size() > 5) {
                throw new IllegalArgumentException("Must have 1-5 resources for R* Tree");
            }

            // Checked explicitly because a caller-supplied converter may be null; the default
            // converters never are.
            if (converter == null) {
                throw new NullPointerException("Converter can't be null");
            }

            this.versionId = versionId;
            this.resources = resources;
            this.converter = converter;
            this.type = type;
        }

        @Override
        public int getVersionId() {
            return versionId;
        }

        @Override
        public RTreeType getType() {
            return type;
        }

        @Override
        public List<IP2MResourceDesc> getResources() {
            return resources;
        }

        @Override
        public IP2MDbRTreeTableConverter<T> getConverter() {
            return converter;
        }
    }
}
