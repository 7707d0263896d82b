package com.meltatra.im.client.servlet;

import com.sun.im.service.Conference;

class LeaverThread extends Thread
{
    private Conference _conference;

    public LeaverThread(Conference c)
    {
	_conference = c;
    }

    public void run()
    {
	try {
	    synchronized (this) {
		wait();
	    }
	} catch (InterruptedException e) {
	}

	_conference.leave();
    }
}
