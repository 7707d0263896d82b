// Stand-in for the IM client API that no registry serves; see README.md.
package com.sun.im.service;

public class PresenceTuple
{
    private String _status;

    PresenceTuple(String status)
    {
	_status = status;
    }

    public String getStatus()
    {
	return _status;
    }
}
