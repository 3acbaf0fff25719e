package com.evrorex.ui.models;

/**
 * One chat message as shown and saved with its channel. The timestamp is in milliseconds.
 */
public class ChatMessageModel
{
    public enum Type
    {
        SENT, RECEIVED
    }

    private String messageId;
    private String message;
    private double timestamp;
    private Type type = Type.RECEIVED;

    public ChatMessageModel()
    {
    }

    /**
     * From a server message: its date is epoch seconds as text ("1500000000.25"), kept here in
     * milliseconds; an unreadable date gives 0.
     */
    public ChatMessageModel(ChatChannelResponseMessageModel responseMessage)
    {
        this.messageId = responseMessage.getMessageId();
        this.message = responseMessage.getBody();
        try
        {
            this.timestamp = Double.valueOf(responseMessage.getDate()) * 1000.0;
        }
        catch (Exception ex)
        {
            this.timestamp = 0;
        }
        this.type = responseMessage.isSent() ? Type.SENT : Type.RECEIVED;
    }

    public String getMessageId()
    {
        return messageId;
    }

    public void setMessageId(String messageId)
    {
        this.messageId = messageId;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public double getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(double timestamp)
    {
        this.timestamp = timestamp;
    }

    public Type getType()
    {
        return type;
    }

    public void setType(Type type)
    {
        this.type = type;
    }
}
