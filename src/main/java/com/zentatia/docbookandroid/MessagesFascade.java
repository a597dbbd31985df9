package com.zentatia.docbookandroid;

import android.content.Context;
import android.content.Intent;

import com.zentatia.docbookandroid.rest.MessageRestClient;
import com.zentatia.docbookandroid.rest.RestException;
import com.zentatia.docbookandroid.utility.L;

/**
 * This is a Singleton object that deals with telling the REST client
 * what to do when users peform certain actions (mark a message saved, 
 * mark it read, etc) and also manages the list of messages on the 
 * device.
 * 
 * It is not clear that retrieving messages and managing the lists need
 * to be tied together, but for the time being they will be
 */
public class MessagesFascade {

    /***
     * Intent action to be flung after any message folder changes.
     */
    public static final String FOLDER_UPDATE_INTENT = "com.zentatia.docbookandroid.intent.FOLDER_UPDATE";

    private static MessagesFascade mInstance = null;
    private MessageFolder mInbox;
    private MessageFolder mSaved;
    private MessageFolder mSent;
    private MessageRestClient mRestClient;
    private Context mContext;
    private UserProfile mProfile;

    /* Constructors */

    // Singleton get function
    public static MessagesFascade getInstance(Context c, UserProfile profile) {
        // The first caller's context and profile are kept until another profile logs in; later calls
        // with the same profile ignore both arguments.
        if (mInstance == null || mInstance.mProfile != profile) {
            mInstance = new MessagesFascade(c, profile);
        }
        return mInstance;
    }

    // Singleton private constructor
    private MessagesFascade(Context c, UserProfile profile) {
        mContext = c;
        mProfile = profile;
        mRestClient = new MessageRestClient(c, profile, true);
        mInbox = new MessageFolder(c, profile, MessageFolder.Type.INBOX);
        mSaved = new MessageFolder(c, profile, MessageFolder.Type.SAVED);
        mSent = new MessageFolder(c, profile, MessageFolder.Type.SENT);
    }

    /**
     * True only once all three folders report loaded.
     */
    public boolean isLoaded() {
        return mInbox.isLoaded() &&
               mSaved.isLoaded() &&
               mSent.isLoaded();
    }
    
    public void free() {
        mInbox.free();
        mSaved.free();
        mSent.free();
    }

    public int getUnreadCount() {
        return mInbox.getUnreadCount();
    }

    public Message[] getInbox() {
        return mInbox.toArray();
    }

    public Message[] getSent() {
        return mSent.toArray();
    }

    public Message[] getSaved() {
        return mSaved.toArray();
    }

    public void addNewMessage(Message msg) {
        mInbox.add(msg);
        broadcastIntent();
    }

    /**
     * If the REST send throws, the message is never added to the sent folder and no broadcast goes
     * out.
     */
    public void send(Message msg) throws RestException {
        mRestClient.send(msg);
        mSent.add(msg);
        mSent.markRead(msg);
        broadcastIntent();
    }

    /**
     * The server delete is issued first, then the message is dropped from every folder, since it
     * may sit in any of them.
     */
    public void delete(Message msg) {
        mRestClient.deleteMessage(msg);
        mInbox.delete(msg);
        mSaved.delete(msg);
        mSent.delete(msg);
        broadcastIntent();
    }

    public void markAsRead(Message msg) {
        msg.setRead(true);
        mRestClient.markMessageRead(msg.getId());
        mInbox.markRead(msg);
        mSaved.markRead(msg);
        broadcastIntent();
    }

    /**
     * Saving moves the message: it leaves the inbox and joins the saved folder, with the flag set
     * before the server call.
     */
    public void save(Message msg) {
        msg.setSaved(true);
        mRestClient.markMessageSaved(msg.getId());
        mInbox.delete(msg);
        mSaved.add(msg);
        broadcastIntent();
    }

    /********************** private functions **********************/

    private void broadcastIntent() {
        Intent intent = new Intent();
        intent.setAction(MessagesFascade.FOLDER_UPDATE_INTENT);
        L.d("broadcasting " + intent.getAction());
        mContext.sendBroadcast(intent);
    }
}
