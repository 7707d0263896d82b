// Stand-in for the IM client API that no registry serves; see README.md.
package com.sun.im.service;

public interface Message
{
    MessagePart newPart();
    void addPart(MessagePart part);
    void addRecipient(String destination);
}
