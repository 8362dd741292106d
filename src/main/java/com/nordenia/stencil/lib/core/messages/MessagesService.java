package com.nordenia.stencil.lib.core.messages;

import com.nordenia.stencil.lib.core.messages.entity.Messages;

import java.util.List;
import java.util.Observer;

/**
 * <p>
 * Messages service.
 * </p>
 * <p>
 * A module to send suggestions and to get the messages list.
 * To get the messages list there is a get list function and a register observer method.
 * </p>
 */
public interface MessagesService {

    /**
     * Snapshot of the message state passed to observers when it changes. The downloading name and
     * percentage only carry meaning when isDownloading() returns true.
     */
    public static interface Notification {
        int getCount();
        boolean hasUnread();
        
        boolean isDownloading();
        String getDownloadingName();
        float getDownloadingPercentage();
    }
    
    /**
    * Sends a message to service.
    *
    * @param suggestions string to send to service
    * @return true if message is sent
    */
    boolean sendSugesstions(String suggestions);

    /**
    * Get the list of messages
    *
    * @return List of messages
    */
    List<Messages> getMessages();

    /**
    * Registers an observer in the plugin to listen the event of messages change.
    * @param observer An object of the classs typed with {@link Observer} interface.
    */
    void registerObserver(Observer observer);

    /**
     * Un Regsiters an observer in the plugin to listen the event of messages change.
     * @param observer An object of the classs typed with {@link Observer} interface.
     */
    void unregisterObserver(Observer observer);

    /**
     * Notifies the registered observers of the current messages state on the main thread.
     */
    public void notifyChangeData();
    
    /**
     * The messages that have not been seen yet
     * @return Count of unreaded messages
     */
    int countMessages();
    
    /**
     * Set a message as Readed by message Id
     * @param messageId to set as readed
     */
    void setAsReaded(String messageId);

    /**
     * @return true if there are unreaded messages,
     * false otherwise
     */
    boolean hasUnreadedMessages();
    
    /**
     * Feeds observers receive feed status updates and are kept apart from the message observers.
     * Registering one does not send an immediate notification.
     */
    void registerFeedsObserver(Observer observer);
    void unregisterFeedsObserver(Observer observer);

}
