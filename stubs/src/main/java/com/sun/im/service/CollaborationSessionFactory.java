// Stand-in for the IM client API that no registry serves; see README.md.
package com.sun.im.service;

public class CollaborationSessionFactory
{
    public CollaborationSession getSession(String serviceUrl, String user,
					   String password,
					   CollaborationSessionListener listener)
	throws CollaborationException
    {
	return new ServiceSession(serviceUrl, user, password, listener);
    }
}
