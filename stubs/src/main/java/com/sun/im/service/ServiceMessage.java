// Stand-in for the IM client API that no registry serves; see README.md.
package com.sun.im.service;

import java.util.ArrayList;

// An invitation, and a part of one: the parts make up its text.
class ServiceMessage implements InviteMessage, MessagePart
{
    String _content = "";
    ArrayList _recipients = new ArrayList();

    public MessagePart newPart()
    {
	return new ServiceMessage();
    }

    public void setContent(String content)
    {
	_content = content;
    }

    public void addPart(MessagePart part)
    {
	_content += ((ServiceMessage)part)._content;
    }

    public void addRecipient(String destination)
    {
	_recipients.add(destination);
    }
}
