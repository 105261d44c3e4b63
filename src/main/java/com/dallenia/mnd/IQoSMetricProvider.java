/*
 * Base for metric providers that evaluate a metric, prepare a response and stop work per metric
 * type; UNKNOWN gives subclasses a shared placeholder string.
 */
package com.dallenia.mnd;

import com.dallenia.nwd.common.NWDQoSMetricInfo;

public abstract class IQoSMetricProvider {

    public final static String UNKNOWN = "UNKNOWN";

    public abstract boolean EvaluateMetric(final NWDQoSMetricInfo metricInfo);

    public abstract boolean PrepareResponse(NWDQoSMetricInfo.NWDQoSMetricType type);

    public abstract void Stop(NWDQoSMetricInfo.NWDQoSMetricType type);

}
