/*
 * Keeps one SIP registration with a proxy alive. The constructor runs init, which may first erase
 * existing bindings with a wildcard unregister. It then sends the first REGISTER and, for a
 * positive expiry, schedules this task to refresh at three quarters of the expiry, plus a
 * keep-alive task on non-UDP transports. Every REGISTER runs on a single-thread executor while the
 * caller blocks on its Future, so the shared cseq is only incremented on that one thread.
 * processResponse tracks whether the registration is active and, when an active one fails,
 * schedules a one-shot retry. cancel stops the tracked tasks, this task and the executor, and the
 * canceled flag makes later runs and retries do nothing.
 */
package com.ibm.collaboration.realtime.telephony.softphone.sip;

import com.ibm.collaboration.realtime.telephony.softphone.SoftphoneEvent;
import com.ibm.collaboration.realtime.telephony.softphone.strings.Messages;
import com.ibm.collaboration.realtime.telephony.softphone.util.LoggingUtil;
import com.ibm.collaboration.realtime.telephony.softphone.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sip.ListeningPoint;
import javax.sip.header.RetryAfterHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Response;

import org.eclipse.osgi.util.NLS;

class Registration extends TimerTask {
    private static final String CNAME = Registration.class.getName();
    private static final Logger LOGGER = LoggingUtil.LOGGER;

    private static String WILDCARD_CONTACT = "*";
    private static String MAX_NUM_CONTACTS_EXCEEDED = "The maximum number of contacts has been exceeded";

    private static final int MIN_RETRY_DELAY = 30;//seconds

    /**
     * Set by cancel while holding the timerTasks lock; run and retry check it, so nothing is sent
     * or scheduled once cancel has run.
     */
    private boolean canceled = false;

    private SIPSoftphone softphone = null;
    private String authUserName = null;
    private String authPassword = null;
    private String authTokens = null;
    private String proxyUserName = null;
    private String proxyAddress = null;
    private int expires;
    private int keepAlive;
    private String contact = null;
    private String callId = null;
    /**
     * Last CSeq used; sendRegister pre-increments it, so a value of 5 passed in makes the first
     * REGISTER carry 6.
     */
    private long cseq = 0L;
    /**
     * Upper bound in seconds, handed with MIN_RETRY_DELAY to Util.random when a failure response
     * carries no Retry-After header.
     */
    private int retryDelay = 0;//seconds
    /**
     * When true and expires is positive, init erases all existing bindings before the first
     * REGISTER.
     */
    private boolean removeBindings = true;

    private String regId = null;
    private List<TimerTask> timerTasks = null;

    private ExecutorService executor = null;

    /**
     * True only after a 200 to a REGISTER with a positive expiry. A failure while it is true is
     * what triggers a retry, and processIOException re-registers only while it is true.
     */
    private boolean registrationIsActive = false;

    /**
     * Runs init before returning, so by the time the caller holds the instance the first REGISTER
     * has been sent and its response processed.
     */
    Registration(
            SIPSoftphone softphone,
            String user, String password, String tokens,
            String proxyUser, String address, int expires, int keepAlive,
            String contact, String callId, long cseq, int retryDelay,
            boolean removeBindings) throws Throwable {
        this.softphone = softphone;
        this.authUserName = user;
        this.authPassword = password;
        this.authTokens = tokens;
        this.proxyUserName = proxyUser;
        this.proxyAddress = address;
        this.expires = expires;
        this.keepAlive = keepAlive;
        this.contact = contact;
        this.callId = callId;
        this.cseq = cseq;
        this.retryDelay =retryDelay;
        this.removeBindings=removeBindings;

        this.regId = "1";
        this.timerTasks = Collections.synchronizedList(new ArrayList<TimerTask>(3));

        // A single thread keeps REGISTER sends in order and gives sendRegister one place to
        // increment cseq; cancel shuts it down.
        this.executor = Executors.newSingleThreadExecutor();
        // A failed init stops the tasks and the thread it started, since the caller never gets
        // the instance to cancel.
        try {
            init();
        } catch (Throwable t) {
            cancel();
            throw t;
        }
    }
    public String getAuthUserName() {
        return authUserName;
    }
    public String getAuthPassword() {
        return authPassword;
    }
    public String getAuthTokens() {
        return authTokens;
    }
    public String getProxyUserName() {
        return proxyUserName;
    }
    public String getProxyAddress() {
        return proxyAddress;
    }
    public int getExpires() {
        return expires;
    }
    public int getKeepAlive() {
        return keepAlive;
    }
    public String getContact() {
        return contact;
    }
    public String getCallId() {
        return callId;
    }
    public long getCseq() {
        return cseq;
    }
    public String getRegId() {
        return regId;
    }
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Re-sends the current REGISTER after a transport error, but only while the registration is
     * active; errors are logged, not thrown.
     */
    public void processIOException() {
        if (registrationIsActive) {
            try {
                sendRegister(expires, contact, true);
            } catch (Throwable t) {
                LOGGER.logp(Level.SEVERE, CNAME, "processIOException", t.toString(),t);
            }
        } else {
            LOGGER.logp(Level.WARNING, CNAME, "processIOException", "ignoring IOException because registration is not active");
        }
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "processIOException", this.toString());
        }
    }

    /**
     * Optionally erases all bindings with a wildcard unregister right away, then schedules a
     * single REGISTER after delay milliseconds on the softphone timer. That REGISTER's response
     * goes through processResponse, which will not retry again because registrationIsActive is
     * already false; the periodic run keeps re-registering meanwhile.
     */
    private void retry(final boolean eraseBindings, long delay) {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "retry", new StringBuilder()
                    .append("eraseBindings=").append(eraseBindings)
                    .append(" delay=").append(delay).append(' ')
                    .append(toStringInternal()).toString());
        }
        // A failed unregister is logged at FINEST only, so the retry is still scheduled.
        if (eraseBindings) {
            try {
                sendRegister(0, WILDCARD_CONTACT, false);
            } catch (Throwable t) {
                LOGGER.logp(Level.FINEST, CNAME, "retry", t.toString(),t);
            }
        }

        // Captured so the retry can log how long it actually waited before firing.
        final long start = System.currentTimeMillis();
        TimerTask retryTask = new TimerTask(){
            @Override
            public void run() {
                try {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.logp(Level.FINE, CNAME, "retry", new StringBuilder()
                                .append("retry elapsed time=")
                                .append(System.currentTimeMillis() - start)
                                .append(":").append(toStringInternal()).toString());
                    }
                    sendRegister(expires, contact, true);
                } catch (Throwable t) {
                    LOGGER.logp(Level.SEVERE, CNAME, "retry", t.toString(),t);
                }
            }
        };
        // Tracked so that cancel also stops a retry that has not yet fired; none is scheduled
        // once cancel has run.
        synchronized (timerTasks) {
            if (!canceled) {
                timerTasks.add(retryTask);
                softphone.getTimer().schedule(retryTask, delay);
            }
        }
    }

    /**
     * The wildcard unregister, whose errors are swallowed, must come before the REGISTER so it
     * does not erase the new binding. Refreshes are scheduled only after the first REGISTER has
     * returned. With expires 0 nothing is scheduled and a single REGISTER is sent.
     */
    private void init() throws Throwable {
        if (expires>0 && removeBindings) {
            try {
                //unregister before registering again
                sendRegister(0, WILDCARD_CONTACT, false);
            } catch (Throwable t) {
                LOGGER.logp(Level.FINEST, CNAME, "init", t.toString(),t);
            }
        }
        sendRegister(expires, contact, true);
        if (expires>0) {
            long delay;
            // Refresh before the binding lapses: expires=3600 gives round(3600*1000*0.75) =
            // 2,700,000 ms, so the first refresh comes after 45 minutes and then every 45 minutes.
            delay = Math.round(expires*1000*0.75);
            softphone.getTimer().scheduleAtFixedRate(this, delay, delay);
            if (shouldKeepAlive()) {
                TimerTask keepAliveTask = createKeepAliveTask();
                timerTasks.add(keepAliveTask);
                // Tracked in timerTasks so cancel stops it; keepAlive=40 gives round(40*1000*0.75)
                // = 30,000 ms between keep-alives.
                delay = Math.round(keepAlive*1000*0.75);
                softphone.getTimer().scheduleAtFixedRate(keepAliveTask, delay, delay);
            }
        }
    }

    /**
     * Blocks until the executor thread has sent the request and received its response or error.
     * With handleResponse, the response, or null when the send threw, goes to processResponse,
     * which may itself throw. Without it, a Throwable from the send is rethrown to the caller and
     * any response is ignored.
     */
    private void sendRegister(final int expires, final String contact, boolean handleResponse) throws Throwable {
        /*
         * the request is sent on the executor thread and the calling thread
         * waits for its response or error
         */
        final Object[] result = new Object[1];
        Future<Object[]> future = executor.submit(new Runnable(){
            public void run() {
                try{
                    // The increment runs on the executor thread, so each call, unregisters
                    // included, uses the next CSeq with the same Call-ID.
                    Response res = softphone.sendRegister(
                            authUserName, authPassword, authTokens,
                            proxyUserName, proxyAddress, expires, contact,
                            regId, callId, ++cseq);
                    result[0] = res;
                } catch (Throwable t) {
                    result[0] = t;
                }
            }
        }, result);
        // submit(Runnable, result) makes the Future return this same array once run has filled it.
        Object r[] = future.get();//sync
        if (handleResponse) {
            processResponse(expires, r[0] instanceof Response ? (Response)r[0]:null);
        } else {
            if (r[0] instanceof Throwable) {
                throw (Throwable)r[0];
            }
        }
    }

    /**
     * A null response from a failed send counts as status -1 and so as a failure. Success needs
     * both a positive expiry and 200 OK. With expires 0 even a 200 is reported as failed, and
     * because registrationIsActive stays false, no retry follows.
     */
    private void processResponse(int expires, Response res) throws Exception {
        int statusCode = res != null ? res.getStatusCode() : -1;
        int etype;
        if (expires > 0 && statusCode == Response.OK) {
            etype = 14;//registration succeeded
            // The address shown to the user is the To header URI of the 200 response.
            String address = ((ToHeader)res.getHeader(ToHeader.NAME)).getAddress().getURI().toString();
            softphone.dispatchPhoneStatus(NLS.bind(Messages.sucessfully_registered, address));
            registrationIsActive = true;
            // On stream transports a keep-alive goes out at once after each successful REGISTER,
            // besides the periodic task.
            if (shouldKeepAlive()) {
                softphone.sendKeepAlive(this.proxyAddress);
            }
        } else {
            etype = 15;//registration failed
            // Only the change from active to failed schedules a retry, so repeated failures do not
            // pile up retries.
            if (registrationIsActive) {
                registrationIsActive = false;
                // A 403 whose reason phrase matches, ignoring case, reports too many contacts; the
                // retry then erases all bindings first.
                boolean eraseBindings = statusCode == Response.FORBIDDEN &&
                res != null && MAX_NUM_CONTACTS_EXCEEDED.equalsIgnoreCase(res.getReasonPhrase());

                RetryAfterHeader retryAfter = (RetryAfterHeader)(res != null ? res.getHeader(RetryAfterHeader.NAME) : null);

                // Both Retry-After and the random fallback are in seconds; a Retry-After of 60
                // leads to retry(..., 60000).
                long delay = retryAfter!=null?retryAfter.getRetryAfter():Util.random(MIN_RETRY_DELAY, retryDelay);
                //retry registering later
                retry(eraseBindings, delay * 1000);
            }
        }
        // When no response came, listeners get an event with an empty call ID and a null payload.
        dispatch(etype, res != null ? softphone.getCallId(res) : "", res);
    }

    /**
     * Errors from sendKeepAlive are caught and logged, so the fixed-rate task and the shared timer
     * keep running.
     */
    private TimerTask createKeepAliveTask() {
        return new TimerTask() {
            // The local flag also stops a run already under way from sending.
            boolean cancelled = false;
            @Override
            public boolean cancel() {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.logp(Level.FINE, CNAME, "cancel", new StringBuilder("keep alive task cancelled:").append(toStringInternal()).toString());
                }
                cancelled = true;
                return super.cancel();
            }
            @Override
            public void run() {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.logp(Level.FINE, CNAME, "run", new StringBuilder("keep alive task running:").append(toStringInternal()).toString());
                }
                if (!cancelled) {
                    try {
                        softphone.sendKeepAlive(proxyAddress);
                    } catch (Throwable t) {
                        LOGGER.logp(Level.SEVERE, CNAME, "run", t.toString(),t);
                    }
                }
            }
        };
    }

    private void dispatch(int type,
            String callId,
            Object responseOrThrowable) {
        SoftphoneEvent evt = new SoftphoneEvent(
                type,
                callId,
                proxyUserName,
                proxyAddress,
                proxyUserName,
                responseOrThrowable);
        softphone.dispatch(evt);
    }

    /**
     * Keep-alives are needed only when the hop to the proxy is not UDP; a keepAlive of zero or
     * less disables them. Exceptions from getHop reach init or processResponse.
     */
    private boolean shouldKeepAlive() throws Exception {
        return keepAlive > 0 &&
        !softphone.getHop(this.proxyAddress).getTransport().equals(ListeningPoint.UDP);
    }

    /**
     * Cancels and forgets all tracked tasks, and sets canceled inside the same lock retry uses, so
     * no retry can be added afterwards. It then stops this periodic task and interrupts the
     * executor thread. It always returns true.
     */
    @Override
    public boolean cancel() {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "cancel", this.toString());
        }
        synchronized (timerTasks) {
            for (int i=0;i<timerTasks.size();i++) {
                timerTasks.get(i).cancel();
            }
            timerTasks.clear();
            canceled = true;
        }
        super.cancel();
        executor.shutdownNow();
        return true;
    }
    @Override
    public void run() {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "run", this.toString());
        }
        if (!canceled) {
            try {
                sendRegister(expires, contact, true);
            } catch (Throwable t) {
                LOGGER.logp(Level.SEVERE, CNAME, "run", t.toString(),t);
            }
        }
    }
    private String toStringInternal() {
        StringBuffer sb = new StringBuffer();
        sb.append("canceled=").append(canceled);
        sb.append(" authUserName=").append(authUserName);
        // Every character except line breaks is replaced by an asterisk, so logs show only the
        // length of the password and tokens.
        sb.append(" authPassword=").append(authPassword!=null?authPassword.replaceAll(".", "*"):"");
        sb.append(" authTokens=").append(authTokens!=null?authTokens.replaceAll(".", "*"):"");
        sb.append(" proxyUserName=").append(proxyUserName);
        sb.append(" proxyAddress=").append(proxyAddress);
        sb.append(" expires=").append(expires);
        sb.append(" keepAlive=").append(keepAlive);
        sb.append(" contact=").append(contact);
        sb.append(" regId=").append(regId);
        sb.append(" callId=").append(callId);
        sb.append(" cseq=").append(cseq);
        sb.append(" retryDelay=").append(retryDelay);
        sb.append(" removeBindings=").append(removeBindings);
        sb.append(" timerTasks=").append(timerTasks);
        return sb.toString();
    }
    @Override
    public String toString() {
        return toStringInternal();
    }
}
