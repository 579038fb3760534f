/*
 * Holds an account's fields, each with a getter and setter, for the screens and LocalDataSource to
 * pass around. The User table has a column for each field, and its primary key is the id.
 */
package com.cyberia.data;

/**
 * An SDK account as the server gives it and the User table stores it.
 */
public class Account {
    private String _id;
    private String _token;
    private String _regTime;
    private String _email;
    private String _channelId;
    /**
     * In the tests, a Facebook login gives channel type 1 with the Facebook user id as channel id,
     * and email registration puts the address in the channel id.
     */
    private int _channelType;
    /**
     * Kept as a number, unlike the registration time, which is text; the table stores it in its
     * integer column expired.
     */
    private long _expiredTime;

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public String getToken() {
        return _token;
    }

    public void setToken(String token) {
        _token = token;
    }

    public String getRegTime() {
        return _regTime;
    }

    public void setRegTime(String regTime) {
        _regTime = regTime;
    }

    public String getEmail() {
        return _email;
    }

    public void setEmail(String email) {
        _email = email;
    }

    public String getChannelId() {
        return _channelId;
    }

    public void setChannelId(String channelId) {
        _channelId = channelId;
    }

    public int getChannelType() {
        return _channelType;
    }

    public void setChannelType(int channelType) {
        _channelType = channelType;
    }

    public long getExpiredTime() {
        return _expiredTime;
    }

    public void setExpiredTime(long expiredTime) {
        _expiredTime = expiredTime;
    }
}
