package com.ibm.collaboration.realtime.telephony.softphone.sip;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.sip.SipException;
import javax.sip.SipStack;
import javax.sip.address.Hop;
import javax.sip.message.Request;

import gov.nist.javax.sip.stack.DefaultRouter;

/**
 * The SIP stack's router. A request given a one-off hop with {@link #setRequestHop} goes to that
 * hop once; every other request is routed by the Route header, the outbound proxy or the
 * request URI.
 */
public class Router extends DefaultRouter {

    /**
     * Keyed by identity: a keep-alive request has no Call-ID, and a message's hash needs one.
     */
    private static final Map<Request, Hop> requestHops = new IdentityHashMap<Request, Hop>();

    public Router( SipStack sipStack, String outboundProxy ) {

        super( sipStack, outboundProxy );
    }

    /**
     * Route the request to the hop once.
     * 
     * @param request
     *           - the request
     * @param hop
     *           - the next hop
     */
    public static void setRequestHop( Request request, Hop hop ) {

        synchronized ( requestHops ) {
            requestHops.put( request, hop );
        }
    }

    @Override
    public Hop getNextHop( Request request ) throws SipException {

        Hop hop;
        synchronized ( requestHops ) {
            hop = requestHops.remove( request );
        }
        return hop != null ? hop : super.getNextHop( request );
    }
}
