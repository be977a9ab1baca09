package com.ibm.collaboration.realtime.telephony.softphone.sip;

import javax.sip.SipStack;

import gov.nist.javax.sip.stack.DefaultRouter;

/**
 * The SIP stack's router: a request goes to its top Route header, else to the outbound proxy,
 * else to its request URI.
 */
public class Router extends DefaultRouter {

    /**
     * JAIN-SIP creates a configured router through a (SipStack, String) constructor, so this
     * signature must stay.
     */
    public Router( SipStack sipStack, String outboundProxy ) {

        super( sipStack, outboundProxy );
    }
}
