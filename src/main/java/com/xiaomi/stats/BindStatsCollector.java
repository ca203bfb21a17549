/*
 * Tracks one client's bind attempt and reports its outcome as a single stats event. register()
 * attaches the collector as a status listener on the client and captures the current connection.
 * Each status change queues a BindStatsTask, which calls done() on the service's job thread.
 * done() unregisters the listener and, when a transition out of binding was recorded, maps the
 * final status and error code to a bind stats type and hands the event to StatsManager.
 */
package com.xiaomi.stats;

import com.xiaomi.push.service.ClientInfo;
import com.xiaomi.push.service.ClientStatusListener;
import com.xiaomi.push.service.PushClientsManager;
import com.xiaomi.push.service.XMPushService;
import com.xiaomi.push.thrift.ChannelStatsType;
import com.xiaomi.push.thrift.StatsEvent;

class BindStatsCollector implements ClientStatusListener {

    private XMPushService service;
    private PushClientsManager.ClientStatus lastStatus;
    /**
     * Set on the first change whose old status is binding; later changes then leave lastStatus and
     * errorCode untouched.
     */
    private boolean bindingStarted=false;
    private int errorCode;
    private ClientInfo registry;
    private com.xiaomi.smack.Connection connection;

    BindStatsCollector(XMPushService service, ClientInfo registry) {
        this.service = service;
        this.lastStatus = PushClientsManager.ClientStatus.binding;
        this.registry = registry;
    }

    void register(){
        registry.addStatusListener(this);
        // done() reads this connection's host, so register() must run before any status change
        // arrives.
        connection = service.getCurrentConnection();
    }

    /**
     * Called by ClientInfo when the client status changes.
     */
    @Override
    public void onChange(PushClientsManager.ClientStatus old,
                                      PushClientsManager.ClientStatus now,
                                      int errorCode) {

        if (!this.bindingStarted && old == PushClientsManager.ClientStatus.binding) {
            this.lastStatus = now;
            this.errorCode = errorCode;
            this.bindingStarted = true;
        }
        // A job is queued on every change, including ignored ones, and the first job to run
        // removes the listener.
        service.executeJob(new BindStatsTask(this, 4));
    }

    private void unregister() {
        registry.removeStatusListener(this);
    }

    final void done(){
        unregister();
        // Nothing is reported if no change left binding or if the recorded error code is 11.
        if (bindingStarted && errorCode != 11) {
            StatsEvent statsEvent = StatsManager.getInstance().createEvent();
            switch (this.lastStatus) {
                case binded:
                    statsEvent.type = ChannelStatsType.BIND_SUCCESS.getValue();
                    break;
                case unbind:
                    if (this.errorCode == 17) {
                        statsEvent.type = ChannelStatsType.BIND_TCP_READ_TIMEOUT.getValue();
                    } else if (this.errorCode == 21) {
                        statsEvent.type =  ChannelStatsType.BIND_TIMEOUT.getValue();;
                    } else {
                        // A NullPointerException, such as the one toBindError throws when there is
                        // no last exception, sets the event to null so nothing is added.
                        try {
                            ErrorDetail detail = ExceptionMapper.toBindError(StatsManager.getHelper().getLastException());
                            statsEvent.type = detail.statsType.getValue();
                            statsEvent.setAnnotation(detail.annotation);
                        } catch (NullPointerException e) {
                            statsEvent = null;
                        }
                    }
                    break;
                // For any other status, the event is still sent, with no type set here.
                default:
                    break;
            }

            if (statsEvent != null) {
                statsEvent.setHost(connection.getHost());
                statsEvent.setUser(registry.userId);
                statsEvent.value = 1;


                try {
                    // The channel id is cast to a byte, so "300" becomes 44; a non-numeric id
                    // leaves the chid of 0 set by createEvent.
                    statsEvent.setChid((byte) Integer.parseInt(registry.chid));
                } catch (NumberFormatException e) {
                }
                StatsManager.getInstance().addEvent(statsEvent);
            }
        }
    }
}
