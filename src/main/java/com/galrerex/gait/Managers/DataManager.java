/*
 * Keeps one eagerly created instance of mutable session fields shared by the app. NetworkManager
 * stores userID and userName here and reads key from here, and Circle reads density.
 */
package com.galrerex.gait.Managers;

public class DataManager {

    private static DataManager ourInstance = new DataManager();

    public static DataManager getInstance() {

        return ourInstance;
    }

    public String senderId;
    public String receiverId;
    public String messageId;
    public String receiverUsername;
    public String matchedUserId;
    public String userName;
    public String userID;
    public String firstUserId;
    public String secondUserId;
    public String key;
    public String senderBlocked;
    public int chat_dirty ;
    public int density;
    public String currentReceiverId;

    private DataManager() {
    }
}
