/*
 * Holds one process-wide JAIN SIP stack, its header, address and message factories, and one
 * SipProvider per transport. It relays every stack callback to the listeners registered through
 * addSipListener. The static initializer creates the single instance. init must run before the
 * getters return anything but null, and uninit needs a prior init because it uses the stack. start
 * binds each configured transport by scanning a port range, starts the stack and parses an
 * optional outbound proxy; getSipProvider then picks a provider by the transport a URI asks for.
 * Each callback iterates a copy of the listener list, so listeners may be added or removed during
 * delivery.
 */
package com.ibm.collaboration.realtime.telephony.softphone.sip;

import com.ibm.collaboration.realtime.telephony.softphone.util.LoggingUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.HeaderFactory;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;

public class SIPDispatcher implements SipListener {
    public static final String DEFAULT_SIP_STACK_PATH = "com.ibm.ws";
    public static final String DEFAULT_SIP_STACK_NAME = "Sametime-Softphone";

    /**
     * Supplied as javax.sip.ROUTER_PATH when the config names none.
     */
    public static final String DEFAULT_SIP_ROUTER_PATH = Router.class.getName();
    public static final String DEFAULT_SIP_LISTENING_ADDRESS = "0.0.0.0";
    public static final String DEFAULT_SIP_LISTENING_PORT = "5090";
    /**
     * Number of ports from the base that start may try; with the defaults, the bases tried are
     * 5090, 5092, and so on up to 6088.
     */
    public static final String DEFAULT_SIP_LISTENING_PORT_RANGE = "1000";
    /**
     * A whitespace-separated list; each token gets its own listening point and provider.
     */
    public static final String DEFAULT_SIP_LISTENING_TRANSPORTS = ListeningPoint.UDP;//UDP, TCP, TLS

    private static final String CNAME = SIPDispatcher.class.getName();
    private static final Logger LOGGER = LoggingUtil.LOGGER;
    /**
     * Receives only the SIP message dumps from logMessage; the static initializer gives it a
     * sip.log handler when FINE is enabled.
     */
    private static final Logger SIP_LOGGER = Logger.getLogger(CNAME);
    private static SIPDispatcher instance = null;

    static {
        // Runs once, when the class is loaded; whether sip.log is attached and the system
        // properties are dumped depends on the main logger's level at that moment.
        synchronized (SIPDispatcher.class) {
            if (instance == null) {
                instance = new SIPDispatcher();
                if (LOGGER.isLoggable(Level.FINE)) {
                    LoggingUtil.addHandler(SIP_LOGGER, LOGGER.getLevel(), "sip.log");
                }
                if (LOGGER.isLoggable(Level.FINEST)) {
                    LOGGER.finest(new StringBuilder()
                    .append("System properties:").append('\n')
                    .append(LoggingUtil.getPropertiesAsString(System.getProperties())).toString());
                }
            }
        }
    }

    private SipStack sipStack = null;
    /**
     * Keys are upper-cased transport names, so lookups in getSipProvider ignore case; a repeated
     * transport overwrites the earlier entry.
     */
    private final Map sipProviderMap; //key=transport->SipProvider values
    private HeaderFactory headerFactory = null;
    private MessageFactory messageFactory = null;
    private AddressFactory addressFactory = null;
    /**
     * A synchronized list, because listeners may be added or removed while stack callbacks iterate
     * over a copy of it.
     */
    private final List listeners;
    /**
     * Null unless the config names a non-empty outbound proxy.
     */
    private SipURI sipProxyURI=null;

    private SIPDispatcher() {
        listeners = new Vector(1);
        sipProviderMap = new Hashtable(3);
    }

    /**
     * config must not be null. Any failure outside the port loop is logged and rethrown as
     * IllegalStateException.
     */
    private void start(Properties config) {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.logp(Level.FINER, CNAME, "start", new StringBuilder()
            .append("config=").append(LoggingUtil.getPropertiesAsString(config)).toString());
        }

        String address = config.getProperty("sip.listening.address", DEFAULT_SIP_LISTENING_ADDRESS);
        int portBase = Integer.parseInt(config.getProperty("sip.listening.port", DEFAULT_SIP_LISTENING_PORT));
        int portRange = Integer.parseInt(config.getProperty("sip.listening.port.range", DEFAULT_SIP_LISTENING_PORT_RANGE));
        String listeningTransports = config.getProperty("sip.listening.transports", DEFAULT_SIP_LISTENING_TRANSPORTS);
        // Defaults are written into the caller's Properties, so createSipStack sees them and the
        // caller's config keeps them.
        if (!config.containsKey("javax.sip.STACK_NAME")) {
            config.setProperty("javax.sip.STACK_NAME", DEFAULT_SIP_STACK_NAME);
        }
        if (!config.containsKey("javax.sip.ROUTER_PATH")) {
            config.setProperty("javax.sip.ROUTER_PATH", DEFAULT_SIP_ROUTER_PATH);
        }
        try {
            SipFactory sipFactory = SipFactory.getInstance();
            sipFactory.setPathName(config.getProperty("sip.stack.path", DEFAULT_SIP_STACK_PATH));
            // At FINE the stack's own logger gets a handler; only at FINER does it log at the
            // current level to sipstack.log, otherwise it logs warnings only and gets no log file.
            if (LOGGER.isLoggable(Level.FINE)) {
                Level level = LOGGER.getLevel();
                String log = "sipstack.log";
                if (!LOGGER.isLoggable(Level.FINER)) {
                    level = Level.WARNING;
                    log = null;
                }
                LoggingUtil.addHandler(Logger.getLogger(sipFactory.getPathName()), level, log);
            }
            sipStack = sipFactory.createSipStack(config);
            headerFactory = sipFactory.createHeaderFactory();
            addressFactory = sipFactory.createAddressFactory();
            messageFactory = sipFactory.createMessageFactory();

            // Each pass tries to bind every transport at port i and breaks out when all succeed.
            // An ObjectInUseException or any other error moves on to the next base, two ports
            // higher. If no base works, the loop simply ends.
            for (int i=portBase; i<portBase+portRange;i+=2) {
                try {
                    StringTokenizer st = new StringTokenizer(listeningTransports);
                    while(st.hasMoreTokens()) {
                        String transport = st.nextToken();
                        // TLS takes the next port: with base 5090 and "UDP TCP TLS", UDP and TCP
                        // bind 5090 and TLS binds 5091. The loop variable keeps that increment, so
                        // a failed pass resumes at 5093.
                        if (transport.equalsIgnoreCase(ListeningPoint.TLS)) {
                            i++;
                        }
                        ListeningPoint lp = sipStack.createListeningPoint(address, i, transport);
                        SipProvider provider = sipStack.createSipProvider(lp);
                        // Makes this dispatcher the provider's listener, so stack events reach the
                        // relay methods below.
                        provider.addSipListener(this);
                        sipProviderMap.put(transport.toUpperCase(), provider);
                    }
                    break;
                } catch (ObjectInUseException oiue) {
                    LOGGER.logp(Level.FINER, CNAME, "start", new StringBuilder().append(oiue.getLocalizedMessage()).append(" (port ").append(i).append(")").toString(), oiue);
                } catch (Throwable t) {
                    LOGGER.logp(Level.SEVERE, CNAME, "start", t.toString(),t);
                }
            }

            // Started even when no port could be bound.
            sipStack.start();

            if (LOGGER.isLoggable(Level.FINE)) {
                StringBuffer sb = new StringBuffer();
                sb.append("Created SipStack:").append(sipStack.getClass()).append(" config:").append(LoggingUtil.getPropertiesAsString(config)).append('\n');
                for (Iterator it = sipStack.getSipProviders();it.hasNext();) {
                    SipProvider sp = (SipProvider) it.next();
                    sb.append("\tSipProvider:").append(sp).append('\n');
                    ListeningPoint[] lps = sp.getListeningPoints();
                    for (int i=0;i<lps.length;i++) {
                        sb.append("\t\tListeningPoint:").append(lps[i].getIPAddress()).append(':').append(lps[i].getPort()).append('/').append(lps[i].getTransport()).append('\n');
                    }
                    sb.append('\n');
                }
                LOGGER.logp(Level.FINE, CNAME, "start", sb.toString());
            }
            String outboundProxy = config.getProperty("javax.sip.OUTBOUND_PROXY");
            if (outboundProxy != null && !outboundProxy.equals("")) {
                // The outbound proxy is given as host:port/transport; the slash becomes the URI's
                // transport parameter so it parses as a SIP URI.
                outboundProxy = outboundProxy.replace("/", ";transport=");
                // A null user gives a host-only URI that carries the transport as a parameter.
                sipProxyURI = addressFactory.createSipURI(null, outboundProxy);
            }
        } catch (Throwable t) {
            LOGGER.logp(Level.SEVERE, CNAME, "start", t.toString(),t);
            // The caller learns that the stack could not be set up.
            throw new IllegalStateException(t);
        }
    }

    /**
     * Removes this listener from each provider and deletes it, then deletes each listening point,
     * then stops the stack; each failure is logged and the loop goes on. The finally empties the
     * provider map and the listener list, so listeners must register again after a new init.
     */
    private void shutdown() {
        for (Iterator it = snapshot(sipStack.getSipProviders());it.hasNext();) {
            SipProvider sp = (SipProvider) it.next();
            sp.removeSipListener(this);
            try {
                sipStack.deleteSipProvider(sp);
            } catch (Throwable t) {
                LOGGER.logp(Level.SEVERE, CNAME, "shutdown", t.toString(),t);
            }
        }
        for (Iterator it = snapshot(sipStack.getListeningPoints());it.hasNext();) {
            ListeningPoint lp = (ListeningPoint) it.next();
            try {
                sipStack.deleteListeningPoint(lp);
            } catch (Throwable t) {
                LOGGER.logp(Level.SEVERE, CNAME, "shutdown", t.toString(),t);
            }
        }
        try {
            sipStack.stop();
        } catch (Throwable t) {
            LOGGER.logp(Level.SEVERE, CNAME, "shutdown", t.toString(),t);
        } finally {
            sipProviderMap.clear();
            listeners.clear();
        }
    }

    /**
     * Copies the stack's iterator, since deleting a provider or listening point changes the
     * collection it iterates.
     */
    private static Iterator snapshot(Iterator it) {
        List list = new ArrayList();
        while (it.hasNext()) {
            list.add(it.next());
        }
        return list.iterator();
    }

    /**
     * Must be called before the getters and getSipProvider; throws IllegalStateException when
     * setup fails.
     */
    public static void init(Properties config) {
        instance.start(config);
    }

    public static void uninit() {
        instance.shutdown();
    }

    /**
     * A listener takes effect from the next callback, since each callback iterates a copy of the
     * list.
     */
    public static void addSipListener(SipListener l) {
        instance.listeners.add(l);
    }

    public static void removeSipListener(SipListener l) {
        instance.listeners.remove(l);
    }

    /**
     * Utility method to retrieve an appropriate SipProvider for sending out a
     * SIP Message (request or response).
     * @param uri
     *            the URI of where the request or response is destined for.
     *            A secure SipURI selects the TLS provider, otherwise the
     *            transport param within the URI determines the provider.
     *            Without a transport param the first available provider is
     *            used.
     *
     * @return SipProvider a particular provider which a client can use to send
     *         out requests or responses with
     */
    public static SipProvider getSipProvider(URI uri) {
        String transport = null;
        if (uri.isSipURI()) {
            SipURI sipUri = (SipURI) uri;
            if (sipUri.isSecure()) {
                transport = ListeningPoint.TLS;
            } else {
                // For sip:host;transport=tcp this yields "tcp", which is upper-cased at lookup to
                // match the map's "TCP" key.
                transport = sipUri.getTransportParam();
            }
        }
        if (transport == null || transport.equals("")) {//use default or first available provider
            // Hashtable key order is not insertion order, so with several providers this need not
            // be the first one bound. An empty map falls back to UDP, and the lookup then returns
            // null, as it does for any transport without a provider.
            transport = instance.sipProviderMap.size() > 0 ? (String)instance.sipProviderMap.keySet().iterator().next() : ListeningPoint.UDP;
        }
        return (SipProvider) instance.sipProviderMap.get(transport.toUpperCase());
    }

    public static AddressFactory getAddressFactory() {
        return instance.addressFactory;
    }

    public static HeaderFactory getHeaderFactory() {
        return instance.headerFactory;
    }

    public static SipStack getSipStack() {
        return instance.sipStack;
    }

    public static MessageFactory getMessageFactory() {
        return instance.messageFactory;
    }

    public static SipURI getSipProxyURI() {
        return instance.sipProxyURI;
    }

    /**
     * Logs at FINE to both the main logger and SIP_LOGGER, so the dump reaches sip.log as well;
     * out only chooses the header line. In this class only incoming messages are logged, with out
     * set to false.
     */
    public static void logMessage(boolean out, Message msg) {
        if (LOGGER.isLoggable(Level.FINE)) {
            StringBuffer sb = new StringBuffer();
            if (out) {
                sb.append(">>> SIP MESSAGE OUT:\n");
            } else  {
                sb.append("<<< SIP MESSAGE IN:\n");
            }
            sb.append(LoggingUtil.getMessageAsString(msg));
            sb.append('\n');
            String s = sb.toString();
            LOGGER.fine(s);
            SIP_LOGGER.fine(s);
        }
    }

    /**
     * Logs the request, then hands the same event to each listener in a copy of the list. A
     * listener that throws ends delivery of that event to the listeners after it, and the error is
     * logged rather than passed back to the stack.
     */
    public void processRequest(RequestEvent requestReceivedEvent) {
        try {
            logMessage(false, requestReceivedEvent.getRequest());
            for (Object listener : listeners.toArray()) {
                ((SipListener)listener).processRequest(requestReceivedEvent);
            }
        } catch (Throwable t) {
            LOGGER.logp(Level.SEVERE, CNAME, "processRequest", t.toString(),t);
        }
    }

    /**
     * Same relay as processRequest, applied to responses.
     */
    public void processResponse(ResponseEvent responseReceivedEvent) {
        try {
            logMessage(false, responseReceivedEvent.getResponse());
            for (Object listener : listeners.toArray()) {
                ((SipListener)listener).processResponse(responseReceivedEvent);
            }
        } catch (Throwable t) {
            LOGGER.logp(Level.SEVERE, CNAME, "processResponse", t.toString(),t);
        }
    }

    /**
     * This and the relays below log only a FINE line for the event, not a message dump, and
     * otherwise follow the same delivery rules as processRequest.
     */
    public void processTimeout(TimeoutEvent timeoutEvent) {
        try {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "processTimeout", new StringBuilder()
                .append("evt: ").append(timeoutEvent).toString());
            }
            for (Object listener : listeners.toArray()) {
                ((SipListener)listener).processTimeout(timeoutEvent);
            }
        } catch (Throwable t) {
            LOGGER.logp(Level.SEVERE, CNAME, "processTimeout", t.toString(),t);
        }
    }

    public void processDialogTerminated(DialogTerminatedEvent dte) {
        try {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "processDialogTerminated", new StringBuilder()
                .append("evt: ").append(dte).toString());
            }
            for (Object listener : listeners.toArray()) {
                ((SipListener)listener).processDialogTerminated(dte);
            }
        } catch (Throwable t) {
            LOGGER.logp(Level.SEVERE, CNAME, "processDialogTerminated", t.toString(),t);
        }
    }

    /**
     * Passes each transport error to every listener in turn; for example, a registration may
     * re-send its REGISTER from its own handler.
     */
    public void processIOException(IOExceptionEvent ioee) {
        try {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "processIOException", new StringBuilder()
                .append("evt: ").append(ioee).toString());
            }
            for (Object listener : listeners.toArray()) {
                ((SipListener)listener).processIOException(ioee);
            }
        } catch (Throwable t) {
            LOGGER.logp(Level.SEVERE, CNAME, "processIOException", t.toString(),t);
        }
    }

    public void processTransactionTerminated(TransactionTerminatedEvent tte) {
        try {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, CNAME, "processTransactionTerminated", new StringBuilder()
                .append("evt: ").append(tte).toString());
            }
            for (Object listener : listeners.toArray()) {
                ((SipListener)listener).processTransactionTerminated(tte);
            }
        } catch (Throwable t) {
            LOGGER.logp(Level.SEVERE, CNAME, "processTransactionTerminated", t.toString(),t);
        }
    }
}
