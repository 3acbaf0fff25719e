/*
 * Connects a ChatView to a chat channel and keeps that channel's messages in step with the chat
 * API and with local shared preferences. initChat picks a channel from a prefixed recipient id,
 * either loading a saved copy or building a temporary one, and hands it to the view. sendMessage
 * and getChannelFromServer later read that channel back from the view, post or fetch through
 * HttpClientHelper, unwrap the "results" node and merge any new messages into it. Each merge
 * advances the channel's last-updated string through isNewerMessage and saves the channel once it
 * has a server id. The user-to-channel map is cached on the single shared instance after its first
 * load.
 */
package com.evrorex.service.util;

import com.evrorex.R;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.models.ChatChannelModel;
import com.evrorex.ui.models.ChatChannelResponseMessageModel;
import com.evrorex.ui.models.ChatChannelResponseModel;
import com.evrorex.ui.models.ChatMessageModel;
import com.evrorex.ui.models.ChatSendResponseModel;
import com.evrorex.ui.views.ChatView;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.UUID;

public class ChatHelper
{
    /**
     * Created eagerly and returned by getInstance, so the cached map below is shared by every
     * caller.
     */
    private static ChatHelper instance = new ChatHelper();

    private static final String CHAT_CHANNEL_PREFIX = "CHANNEL_DATA_";
    private static final String CHAT_CHANNEL_TO_USER_MAP = "CHAT_CHANNEL_TO_USER_MAP";

    /**
     * Loaded lazily by getUserChannelMaps and null until the first lookup.
     */
    private CompactMap<String, String> channelToUserMap;

    public static ChatHelper getInstance()
    {
        return instance;
    }

    /**
     * The recipient is "c-" plus a channel id or "u-" plus a user id, with the prefix matched
     * case-insensitively; anything else is taken whole as a channel id. A user id is turned into a
     * channel id through the cached map, and a user with no mapping gets a temporary channel
     * addressed by user id.
     */
    public void initChat(String recipient, String recipientName, ChatView chatview)
    {
        String channelId = recipient;
        String userId = "";
        boolean hasUserId = false;
        
        // substring(2) strips exactly the two-character prefix, so "C-abc" gives "abc".
        if (recipient != null && recipient.toLowerCase().startsWith("c-"))
        {
            channelId = recipient.substring(2);
        }
        else if (recipient != null && recipient.toLowerCase().startsWith("u-"))
        {
            userId = recipient.substring(2);
            channelId = getUserChannelMaps().get(userId);
            hasUserId = true;
        }

        //confirm if the input is a UUID
        try
        {
            // Only the id that will address the server is checked. A malformed id, or a null
            // recipient (fromString throws on null), makes initChat return without setting any
            // channel data on the view.
            if (!hasUserId)
                UUID.fromString(channelId);
            else
                UUID.fromString(userId);
        }
        catch (Exception ex)
        {
            return;
        }

        ChatChannelModel chatChannel = null;

        // When the channel id is known, a saved copy is preferred; otherwise a temporary channel
        // is built that already carries the id.
        if (channelId != null) {
            //try to load the saved chat
            chatChannel = getChannelFromDisk(channelDiskKey(channelId));
            if (chatChannel == null) {
                //the user has no saved chat, we need to create a temp channel
                chatChannel = getTempChannelForChannelId(channelId, recipientName);
            }
        }
        else if (userId != null) {
            //this is a temp channel, we don't have a saved chat yet
            chatChannel = getTempChannelToUser(userId, recipientName);
        }

        chatview.setChannelData(chatChannel);
    }

    /**
     * Returns null for a null or empty message, or when the response can't be parsed (Jackson
     * parse errors are IOExceptions). Otherwise it returns the view's own channel object, updated
     * in place. The view must already hold channel data, as set by initChat.
     */
    public ChatChannelModel sendMessage(ChatView chatView, String message, ChatView.OnSentMessageListener listener) throws ABSystemException
    {
        ChatChannelModel channelModel = null;

        //Validate the message
        if (message == null || message.isEmpty())
            return channelModel;

        channelModel = chatView.getChannelData();
        String endPoint = Session.getInstance().getApplicationContext().getResources().getString(R.string.global_api_base) + "chat/SendMessage";
        CompactMap<String, String> parameters = new CompactMap<String, String>();
        parameters.add("body", message);

        // A channel with an id is addressed by that id. A temporary user channel has no id, so the
        // user id is sent instead, or an empty string when that is missing too.
        if (channelModel.getChannelId() != null)
        {
            parameters.add("channelId", channelModel.getChannelId());
        }
        else
        {
            parameters.add("userId", channelModel.getTempRecipientId() != null ? channelModel.getTempRecipientId() : "");
        }

        parameters.add("token", AuthHelper.getAuthToken());
        // Type "1" is the only message type that getChannelFromServer keeps when merging.
        parameters.add("type", "1");

        String rawData = HttpClientHelper.getInstance().getDataAsStringPost(endPoint, parameters);

        JsonNode node = null;
        ChatSendResponseModel data = null;

        try
        {
            //on valid response we add the message to the channel, otherwise it might have errored
            node = ParserHelper.getObjectMapper().readValue(rawData, JsonNode.class);
            node = node.get("results");
            data = ParserHelper.getObjectMapper().convertValue(node, ChatSendResponseModel.class);

            channelModel.setChannelName(data.getChannelName());

            // The server assigns an id to a temporary channel. Clearing the temp flag is what lets
            // saveChannelToDisk persist the channel.
            if (channelModel.isTempChannel())
            {
                channelModel.setChannelId(data.getChannelId());
                channelModel.setTempChannel(false);
            }

            boolean haveNewMessages = false;
            // Advances the last-updated string if this date is later. The returned flag is not
            // used here, so duplicate detection rests on the message id check below.
            this.isNewerMessage(channelModel, data.getDate());

            if (!channelModel.haveMessage(data.getMessageId()))
            {
                ChatMessageModel chatMessageModel = new ChatMessageModel();

                chatMessageModel.setMessageId(data.getMessageId());
                chatMessageModel.setMessage(data.getBody());
                // The server date is in seconds and is stored in milliseconds, so "12.5" becomes
                // 12500.0.
                chatMessageModel.setTimestamp(Double.valueOf(data.getDate()) * 1000.0);
                chatMessageModel.setType(ChatMessageModel.Type.SENT);
                haveNewMessages = true;

                channelModel.addMessage(chatMessageModel);
            }

            //If we've got any messages, save the channel data to disk
            if (haveNewMessages)
            {
                saveChannelToDisk(channelModel);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            channelModel = null;
        }

        return channelModel;
    }

    public boolean isDisplayingChatChannel()
    {
        return false;
    }
    
    /**
     * Reads the JSON map from shared preferences once. A missing or unparsable value leaves an
     * empty map, so callers never get null.
     */
    @SuppressWarnings("unchecked")
    private CompactMap<String, String> getUserChannelMaps()
    {
        if (this.channelToUserMap == null)
        {
            try
            {
                this.channelToUserMap = (CompactMap) ParserHelper.getObjectMapper().readValue(IOHelper.getSharedPreferences(CHAT_CHANNEL_TO_USER_MAP, ""), new TypeReference<CompactMap<String, Object>>(){});
            }
            catch (Exception ex)
            {
            }
            
            if (this.channelToUserMap == null)
                this.channelToUserMap = new CompactMap<String, String>();
        }
        
        return this.channelToUserMap;
    }
    
    /**
     * Writes to the field directly, so getUserChannelMaps must have run first. The whole map is
     * re-serialised and stored; if serialising fails, the entry stays only in memory.
     */
    private void addUserChannelMap(String channelId, String userId)
    {
        this.channelToUserMap.add(channelId, userId);
        
        try
        {
            String data = ParserHelper.getObjectMapper().writeValueAsString(this.channelToUserMap);
            IOHelper.writeSharedPreferences(CHAT_CHANNEL_TO_USER_MAP, data);
        }
        catch (JsonProcessingException e)
        {
        }
    }
    
    private String channelDiskKey(String channelId)
    {
        return ChatHelper.CHAT_CHANNEL_PREFIX + channelId;
    }

    /**
     * Adds the prefix once more to the key it is given. initChat passes a key that is already
     * prefixed, so stored channels sit under the prefix twice, which matches saveChannelToDisk.
     * Missing or unreadable data yields null.
     */
    public ChatChannelModel getChannelFromDisk(String chatChannelKey)
    {
        ChatChannelModel model = null;
        
        try
        {
            String data = IOHelper.getSharedPreferences(channelDiskKey(chatChannelKey), "");
            model = ParserHelper.getObjectMapper().readValue(data, new TypeReference<ChatChannelModel>(){});
        }
        catch (Exception ex)
        {
        }
        
        return model;
    }

    public void saveChannelToDisk(ChatChannelModel chatChannel)
    {
        // A temporary channel is never saved, so a channel is only written once the server has
        // given it an id. Serialisation and write errors are swallowed.
        if (chatChannel == null || chatChannel.isTempChannel())
            return;
        
        try
        {
            String data = ParserHelper.getObjectMapper().writeValueAsString(chatChannel);
            IOHelper.writeSharedPreferences(channelDiskKey(channelDiskKey(chatChannel.getChannelId())), data);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Once a last-updated string exists, it is passed as "date". Returns null on a parse failure,
     * though changes already made to the view's channel object remain.
     */
    public ChatChannelModel getChannelFromServer(ChatView chatView) throws ABSystemException
    {
        ChatChannelModel channelModel = chatView.getChannelData();

        String endPoint = Session.getInstance().getApplicationContext().getResources().getString(R.string.global_api_base) + "chat/GetChannelMessages";
        CompactMap <String, String> parameters = new CompactMap <String, String>();
        if (channelModel.getChannelId() != null) {
            parameters.add("channelId", channelModel.getChannelId());
        } else {
            parameters.add("userId", channelModel.getTempRecipientId() != null ? channelModel.getTempRecipientId() : "");
        }
        parameters.add("token", AuthHelper.getAuthToken());

        if (channelModel.getLastUpdatedString() != null)
            parameters.add("date", channelModel.getLastUpdatedString());

        String rawData = HttpClientHelper.getInstance().getDataAsString(endPoint, parameters);

        //on valid response we add the message to the channel, otherwise it might have errored
        JsonNode node = null;
        ChatChannelResponseModel data = null;
        try {
            node = ParserHelper.getObjectMapper().readValue(rawData, JsonNode.class);
            node = node.get("results");
            data = ParserHelper.getObjectMapper().convertValue(node, ChatChannelResponseModel.class);

            // On the first fetch, a temporary channel adopts the server's id and name, which makes
            // it saveable.
            if (channelModel.isTempChannel()) {
                channelModel.setChannelId(data.getChannelId());
                channelModel.setChannelName(data.getName());
                channelModel.setTempChannel(false);
            }

            boolean haveNewMessages = false;
            for (int i = 0; i < data.getMessages().size(); i++) {
                ChatChannelResponseMessageModel dataMessage = data.getMessages().get(i);
                // Messages of any type other than 1 are skipped without touching the last-updated
                // string.
                if (dataMessage.getType() != 1)
                    continue;

                //This application doesn't know how to display other types

                this.isNewerMessage(channelModel, dataMessage.getDate());
                // The message id guards against duplicates when the same message comes back on a
                // later fetch.
                if (!channelModel.haveMessage(dataMessage.getMessageId())) {
                    ChatMessageModel chatMessageModel = new ChatMessageModel(dataMessage);
                    channelModel.addMessage(chatMessageModel);
                    haveNewMessages = true;
                }
            }

            //If we've got any messages, save the channel data to disk
            if (haveNewMessages) {
                saveChannelToDisk(channelModel);
            }
        } catch (IOException e) {
            e.printStackTrace();
            channelModel = null;
        }

        return channelModel;
    }

    /**
     * Keeps the channel's last-updated string at the largest date seen. Dates are compared as
     * doubles, but the original text is stored for API calls. Example: with "10.5" stored, a
     * message date of "12" replaces it and returns true, while "9" changes nothing and returns
     * false. An unparsable message date returns false, and an unparsable stored value is simply
     * replaced.
     */
    private boolean isNewerMessage(ChatChannelModel channel, String messageDateString)
    {
        double messageDateDouble;

        try
        {
            messageDateDouble = Double.parseDouble(messageDateString);
        }
        catch (Exception ex)
        {
            // bad message date stamp, don't save it
            return false;
        }

        //We need to keep track of the last timestamp to the millisecond, we'll convert
        //it to a double for this and store the original string for the api calls
        if (channel.getLastUpdatedString() == null)
        {
            channel.setLastUpdatedString(messageDateString);
        }
        else
        {
            double lastUpdatedDouble;

            try
            {
                lastUpdatedDouble = Double.parseDouble(channel.getLastUpdatedString());
                if (messageDateDouble > lastUpdatedDouble)
                    channel.setLastUpdatedString(messageDateString);
                else
                {
                    // not a newer message, so don't save it
                    return false;
                }
            }
            catch (Exception ex)
            {
                channel.setLastUpdatedString(messageDateString);
                // unable to parse the last message date to double, set to the new one
                return true;
            }
        }
        
        return true;
    }

    /**
     * Builds a temporary channel for a user with no known channel. It has no channel id, so
     * requests for it go by user id.
     */
    private ChatChannelModel getTempChannelToUser(String userId, String name)
    {
        ChatChannelModel chatChannel = new ChatChannelModel();
        chatChannel.setTempChannel(true);
        chatChannel.setChannelName(name);
        chatChannel.setTempRecipientId(userId);
        return chatChannel;
    }

    /**
     * Builds a temporary channel whose id is known but which has no saved copy; requests for it go
     * by channel id.
     */
    private ChatChannelModel getTempChannelForChannelId(String channelId, String name)
    {
        ChatChannelModel chatChannel = new ChatChannelModel();
        chatChannel.setTempChannel(true);
        chatChannel.setChannelId(channelId);
        chatChannel.setChannelName(name);
        return chatChannel;
    }
}
