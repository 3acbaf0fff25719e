package com.evrorex.ui.models;

/**
 * The "results" of a chat/SendMessage reply: the channel the message went to (a new one for a
 * first message to a user) and the stored message.
 */
public class ChatSendResponseModel
{
    private String channelId;
    private String channelName;
    private String messageId;
    private String date;
    private String body;

    public String getChannelId()
    {
        return channelId;
    }

    public String getChannelName()
    {
        return channelName;
    }

    public String getMessageId()
    {
        return messageId;
    }

    public String getDate()
    {
        return date;
    }

    public String getBody()
    {
        return body;
    }
}
