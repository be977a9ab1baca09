// Stand-in for the host client's community configuration: the login token and its type.
package com.ibm.collaboration.realtime.im.community.config;

public class CommunityConfig {

    private volatile String loginTokenType;
    private volatile String loginToken;

    public String getLoginTokenType() {
        return loginTokenType;
    }

    public void setLoginTokenType( String loginTokenType ) {
        this.loginTokenType = loginTokenType;
    }

    public String getLoginToken() {
        return loginToken;
    }

    public void setLoginToken( String loginToken ) {
        this.loginToken = loginToken;
    }
}
