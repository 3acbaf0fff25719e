package com.evrorex.ui.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The "results" of a chat/GetChannelMessages reply: the channel and its messages newer than the
 * date that was asked for.
 */
public class ChatChannelResponseModel
{
    private String channelId;
    private String name;
    private List<ChatChannelResponseMessageModel> messages = new ArrayList<ChatChannelResponseMessageModel>();

    public String getChannelId()
    {
        return channelId;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Never null, also when the reply carries no messages.
     */
    public List<ChatChannelResponseMessageModel> getMessages()
    {
        if (messages == null)
            messages = new ArrayList<ChatChannelResponseMessageModel>();
        return messages;
    }
}
