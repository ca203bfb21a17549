/*
 * Buffers stats events and packs them into size-limited upload batches while uploading is enabled.
 * init() creates the helper and registers a config listener; a config timeout then enables
 * uploading for a window through setDuration. shouldUpload() lazily ends the window once it
 * expires. collectEvents() picks a byte limit by network type, and buildEvents() serializes items
 * until the encoded size passes that limit. init() must run before createEvent() or
 * collectEvents(), since both read statsHelper.
 */
package com.xiaomi.stats;

import com.xiaomi.channel.commonutils.android.DeviceInfo;
import com.xiaomi.channel.commonutils.network.NetworkUtils;
import com.xiaomi.push.service.ConfigCenter;
import com.xiaomi.push.service.XMPushService;
import com.xiaomi.push.thrift.ChannelStatsType;
import com.xiaomi.push.thrift.StatsEvent;
import com.xiaomi.push.thrift.StatsEvents;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.XmPushTBinaryProtocol;

/**
 * Dot manager that manage dot thru stats config
 */
public class StatsManager {

    private String uuid;
    private StatsHelper statsHelper;
    private boolean enabled = false;

    /**
     * The span of time in which the dot will be uploaded, if time limit exceeded, upload will stop.
     */
    private long startTime;
    /**
     * The window length in milliseconds, after setDuration's conversion.
     */
    private int duration;

    private com.xiaomi.channel.commonutils.stats.StatsBuffer statsBuffer = com.xiaomi.channel.commonutils.stats.StatsBuffer.getInstance();

    public static StatsManager getInstance() {
        return StatsHolder.instance;
    }

    public static StatsHelper getHelper() {
        // Locks the same monitor as the synchronized methods, so it sees the helper set by init().
        synchronized (StatsHolder.instance) {
            return StatsHolder.instance.statsHelper;
        }
    }

    public synchronized void init(XMPushService service) {
        statsHelper = new StatsHelper(service);
        uuid = "";
        ConfigCenter.getInstance().addListener(new StatsPushListener(this));
    }

    public boolean isEnabled() {
        return enabled;
    }


    /**
     * Enable dot uploading.
     *
     * @param duration Max duration in sec for uploading dot.
     */
    public void setDuration(int duration) {
        // 604800000 ms is seven days; the multiply uses a long, so 3600 s becomes 3,600,000 ms and
        // 1,000,000 s is capped at 604,800,000 ms.
        final int MAX = 604800000; // one week
        if (duration > 0) {
            duration = (int) Math.min(duration * 1000L, MAX); // transfer unit to ms

            // Resending the same duration while enabled keeps the original start time rather than
            // extending the window.
            if (this.duration != duration || !enabled) {
                enabled = true;
                startTime = System.currentTimeMillis();
                this.duration = duration;
                com.xiaomi.channel.commonutils.logger.Logger.v("enable dot duration = " + duration + " start = " + startTime);
            }
        }
    }

    private void checkExpired() {
        if (!enabled) return;
        long now = System.currentTimeMillis();
        long past = now - startTime;

        // With a 3,600,000 ms window, uploading turns off once more than an hour has passed since
        // startTime.
        if (past > duration) {
            enabled = false;
            startTime = 0;
        }
    }

    boolean shouldUpload() {
        checkExpired();
        return enabled && statsBuffer.getCount() > 0;
    }

    synchronized StatsEvents collectEvents() {
        if (shouldUpload()) {
            // The limit is 750 bytes on Wi-Fi and 375 otherwise.
            int maxMsgLength = NetworkUtils.isWifi(statsHelper.service) ? 750 : 375;
            return buildEvents(maxMsgLength);
        } else {
            return null;
        }
    }

    /**
     * Compose events to be uploaded within limit of message length.
     *
     * @return Events to be uploaded
     */
    private StatsEvents buildEvents(int maxMsgLength) {
        List<StatsEvent> eventList = new ArrayList<StatsEvent>();

        // eventList is passed in by reference, so events added below end up in the returned
        // StatsEvents.
        StatsEvents statsEvents = new StatsEvents(uuid, eventList);

        if (!NetworkUtils.isWifi(statsHelper.service)) {
            statsEvents.setOperator(DeviceInfo.getOperator(statsHelper.service));
        }

        // Serialize into a memory buffer to measure the message length.
        org.apache.thrift.transport.TMemoryBuffer transport = new org.apache.thrift.transport.TMemoryBuffer(maxMsgLength);
        org.apache.thrift.protocol.TProtocol protocol = new
                XmPushTBinaryProtocol.Factory().getProtocol(transport);

        try {
            // The wrapper is written first, so the measured length includes its header; write
            // errors are ignored.
            statsEvents.write(protocol);
        } catch (TException e) {
        }

        LinkedList<com.xiaomi.channel.commonutils.stats.StatsItem> dotList = statsBuffer.getItems();

        try {
            while (dotList.size() > 0) {
                // Items are taken from the end of the list and removed only after they fit.
                com.xiaomi.channel.commonutils.stats.StatsItem dot = dotList.getLast();
                StatsEvent event = toStatsEvent(dot);

                if (event != null) {
                    event.write(protocol);
                }

                // The event that pushes the length past the limit is neither added nor removed, so
                // it remains for a later batch.
                if (transport.length() > maxMsgLength) {
                    break;
                }
                // An item that yields no event is still removed.
                if (event != null) {
                    eventList.add(event);
                }
                dotList.removeLast();
            }
        } catch (NoSuchElementException e) {
        } catch (TException e) {
        }

        return statsEvents;
    }

    synchronized StatsEvent createEvent() {
        StatsEvent dotEvent = new StatsEvent();
        dotEvent.setConnpt(NetworkUtils.getActiveConnPoint(statsHelper.service));
        dotEvent.chid = 0;
        dotEvent.value = 1;
        // Time is stored as whole seconds since the epoch.
        dotEvent.setTime((int) (System.currentTimeMillis() / 1000));

        if (statsHelper.connection != null) {
            dotEvent.setClientIp(statsHelper.connection.getClientIp());
        }
        return dotEvent;
    }

    private StatsEvent toStatsEvent(com.xiaomi.channel.commonutils.stats.StatsItem dot) {

        StatsEvent event = null;
        // Key 0 marks an item that carries a ready event object; any other key becomes a counter
        // event with the key as its subvalue.
        if (dot.key == 0) {
            if (dot.obj instanceof StatsEvent) {
                event = (StatsEvent) dot.obj;
            }
        } else {
            event = createEvent();
            event.setType(ChannelStatsType.CHANNEL_STATS_COUNTER.getValue());
            event.setSubvalue(dot.key);
            event.setAnnotation(dot.annotation);
        }
        return event;
    }

    synchronized void addEvent(StatsEvent event) {
        statsBuffer.add(event);
    }

}
