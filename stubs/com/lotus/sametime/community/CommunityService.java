// Stand-in for the host chat toolkit's community service component.
package com.lotus.sametime.community;

public interface CommunityService {
}
