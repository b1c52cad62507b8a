/*
 * Passes strings between threads in first-in, first-out order: put appends and wakes every waiting
 * thread, while take removes the head and peek reads it without removing it. Both block while the
 * queue is empty, and a wait that ends with the queue still empty throws when a timeout message
 * was given.
 */
package com.ibm.etools.webtools.debug;

import java.util.LinkedList;
import java.util.concurrent.TimeoutException;

public class StringQueue implements IStringAcceptor, IStringOfferer {
	protected LinkedList<String> queue = new LinkedList<String>();
	private String timeoutMessage;
	private int timeout;
	
	public StringQueue(String message_to_send_if_timeout, int secondsToWait) {
		timeoutMessage = message_to_send_if_timeout;
		setTimeout(secondsToWait);
	}
	
	public synchronized int setTimeout(int secondsToWait) {
		int oldTimeout = timeout;
		// Seconds become milliseconds for wait; setTimeout(-1) gives -1000, which becomes
		// Integer.MAX_VALUE, and 0 stays 0, meaning wait without limit.
		timeout = 1000*secondsToWait;
		if (timeout < 0)
			timeout = Integer.MAX_VALUE;
		return oldTimeout;
	}
	
	public synchronized void put(String msg) {
		queue.addLast(msg);
		notifyAll();
	}
	
	public synchronized void clear() {
		queue.clear();
	}
	
	public synchronized String take() throws TimeoutException {
		String msg = waitOnQueue();
		if(msg == null) {
			msg = queue.removeFirst();
		}
		return msg;
	}
	
	public synchronized String peek() throws TimeoutException {
		String msg = waitOnQueue();
		if(msg == null) {
			msg = queue.getFirst();
		}
		return msg;
	}

	private String waitOnQueue() throws TimeoutException {
		while(queue.isEmpty()) {
			try {
				wait(timeout);
			} catch (InterruptedException e) {
				// On interruption the exception text is handed back as the message, so take then
				// removes nothing from the queue.
				return e.toString();
			}
			// With a null timeout message the loop simply waits again, so the caller blocks until
			// a string arrives.
			if (queue.isEmpty() && timeoutMessage!=null)
				throw new TimeoutException(timeoutMessage);
		}
		return null;
	}
	
}
