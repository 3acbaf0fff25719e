/*
 * Holds one chat channel's ids, name, temp flag and recipient, its messages and a last-updated
 * string, as public fields with matching getters and setters. The chat fetch and send tasks read
 * and sort the messages list directly through the field.
 */
package com.evrorex.ui.models;

import java.util.ArrayList;
import java.util.List;

public class ChatChannelModel
{
    public boolean isTempChannel = false;

    public String channelId;
    public String channelName;
    public String tempRecipientId;

    /**
     * Starts as an empty list, so haveMessage and addMessage work on a fresh model; setMessages
     * replaces the list outright.
     */
    public List<ChatMessageModel> messages = new ArrayList<ChatMessageModel>();

    public String lastUpdatedString = null;

    public boolean isTempChannel()
    {
        return isTempChannel;
    }

    public void setTempChannel(boolean tempChannel)
    {
        isTempChannel = tempChannel;
    }

    public String getChannelId()
    {
        return channelId;
    }

    public void setChannelId(String channelId)
    {
        this.channelId = channelId;
    }

    public String getChannelName()
    {
        return channelName;
    }

    public void setChannelName(String channelName)
    {
        this.channelName = channelName;
    }

    public String getTempRecipientId()
    {
        return tempRecipientId;
    }

    public void setTempRecipientId(String tempRecipientId)
    {
        this.tempRecipientId = tempRecipientId;
    }

    public List<ChatMessageModel> getMessages()
    {
        return messages;
    }

    public void setMessages(ArrayList<ChatMessageModel> messages)
    {
        this.messages = messages;
    }

    /**
     * Linear scan that stops at the first message whose id equals messageId ignoring case.
     * messageId must be non-null because equalsIgnoreCase is called on it, while a stored message
     * with a null id simply does not match.
     */
    public boolean haveMessage(String messageId)
    {
        boolean result = false;

        for (ChatMessageModel m : messages)
        {
            if(messageId.equalsIgnoreCase(m.getMessageId()))
            {
                result = true;
                break;
            }
        }

        return result;
    }

    public void addMessage(ChatMessageModel message)
    {
        messages.add(message);
    }

    public String getLastUpdatedString()
    {
        return lastUpdatedString;
    }

    public void setLastUpdatedString(String lastUpdatedString)
    {
        this.lastUpdatedString = lastUpdatedString;
    }

}
