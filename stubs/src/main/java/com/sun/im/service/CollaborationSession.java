// Stand-in for the IM client API that no registry serves; see README.md.
package com.sun.im.service;

public interface CollaborationSession
{
    Object accessService(String service);
    void logout();
}
