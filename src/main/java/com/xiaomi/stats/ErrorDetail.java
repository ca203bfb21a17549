/*
 * Pairs the stats type that ExceptionMapper chose with an optional annotation.
 */
package com.xiaomi.stats;

import com.xiaomi.push.thrift.ChannelStatsType;

class ErrorDetail {
	ChannelStatsType statsType;
	String annotation;
}
