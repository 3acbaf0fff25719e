package com.evrorex.ui.models;

/**
 * One message of a chat/GetChannelMessages reply. date is epoch seconds as text, type 1 is a text
 * message, and sent tells that the logged-in user wrote it.
 */
public class ChatChannelResponseMessageModel
{
    private String messageId;
    private String date;
    private int type;
    private String body;
    private boolean sent;

    public String getMessageId()
    {
        return messageId;
    }

    public String getDate()
    {
        return date;
    }

    public int getType()
    {
        return type;
    }

    public String getBody()
    {
        return body;
    }

    public boolean isSent()
    {
        return sent;
    }
}
