// Stand-in for the IM client API that no registry serves; see README.md.
package com.sun.im.service;

public interface Conference
{
    InviteMessage createInviteMessage();
    void invite(int timeout, Message message,
		InviteMessageStatusListener listener)
	throws CollaborationException;
    void leave();
}
