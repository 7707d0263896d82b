/*
 * Waits up to 30 seconds unless an acceptance is signalled, then leaves the conference.
 */
package com.meltatra.im.client.servlet;

import com.sun.im.service.Conference;

class LeaverThread extends Thread
{
    private Conference _conference;
    boolean _accepted = false;

    public LeaverThread(Conference c)
    {
	_conference = c;
    }

    public void run()
    {
	try {
	    synchronized (this) {
		// leave when nobody accepts within the invitation's 30 seconds
		if (!_accepted) {
		    wait(30000);
		}
	    }
	} catch (InterruptedException e) {
	}

	// Reached after acceptance, timeout or interrupt alike.
	_conference.leave();
    }
}
