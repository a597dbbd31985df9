/*
 * Caches one folder's messages in memory. The first call that needs them fetches the folder from
 * the server through MessageRestClient; after that, adds, deletes and read marks change only the
 * cached list. free drops the cache, so the next use fetches again. The public methods are
 * synchronized on the folder, and messages() relies on that lock.
 */
package com.zentatia.docbookandroid;

import android.content.Context;
import android.util.Log;

import com.zentatia.docbookandroid.rest.MessageRestClient;
import com.zentatia.docbookandroid.rest.RestException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One message folder of the user (inbox, saved or sent), loaded from the server on first use and
 * then kept up to date locally until freed.
 */
public class MessageFolder {

	public enum Type { INBOX, SAVED, SENT }

	private static final String TAG = "ZentaTia.MessageFolder";

	private final Type mType;
	private final MessageRestClient mRestClient;
	private List<Message> mMessages;

	public MessageFolder(Context c, UserProfile profile, Type type) {
		mType = type;
		mRestClient = new MessageRestClient(c, profile, false);
	}

	public synchronized boolean isLoaded() {
		return mMessages != null;
	}

	/** Drops the messages held, so the next use loads them again. */
	public synchronized void free() {
		mMessages = null;
	}

	private List<Message> messages() {
		if (mMessages == null) {
			try {
				// The fetch call is chosen by folder type; SENT takes the last branch and uses
				// getSent.
				Message[] loaded = mType == Type.INBOX ? mRestClient.getInbox()
						: mType == Type.SAVED ? mRestClient.getSaved() : mRestClient.getSent();
				// Copied into an ArrayList because Arrays.asList is fixed-size, and add and delete
				// need a resizable list.
				mMessages = new ArrayList<Message>(Arrays.asList(loaded));
			} catch (RestException e) {
				Log.w(TAG, "Could not load " + mType + " messages", e);
				// On failure a throwaway empty list is returned and mMessages stays null, so the
				// next call tries again; changes made to that list are lost.
				return new ArrayList<Message>();
			}
		}
		return mMessages;
	}

	public synchronized int getUnreadCount() {
		int count = 0;
		for (Message m : messages()) {
			if (!m.getRead()) {
				count++;
			}
		}
		return count;
	}

	/** Newest first. */
	public synchronized Message[] toArray() {
		List<Message> sorted = new ArrayList<Message>(messages());
		Collections.sort(sorted, new Comparator<Message>() {
			public int compare(Message a, Message b) {
				// Descending id: compare(7, 3) gives 3 - 7 = -4, so id 7 is placed first.
				return b.getId() - a.getId();
			}
		});
		return sorted.toArray(new Message[sorted.size()]);
	}

	public synchronized void add(Message msg) {
		// Removing any message with the same id first keeps one copy per id, so adding a message
		// again replaces it.
		delete(msg);
		messages().add(msg);
	}

	public synchronized void delete(Message msg) {
		// Walks backwards so that removing index i does not shift the entries still to be checked.
		for (int i = messages().size() - 1; i >= 0; i--) {
			if (messages().get(i).getId() == msg.getId()) {
				messages().remove(i);
			}
		}
	}

	public synchronized void markRead(Message msg) {
		for (Message m : messages()) {
			if (m.getId() == msg.getId()) {
				m.setRead(true);
			}
		}
	}
}
