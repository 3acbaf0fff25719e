/*
 * Sends the typed message through ChatHelper on a background thread, and gets back a channel
 * model. When that model is present, its messages are merged into the ChatView and the input box
 * is cleared. The merge sorts by timestamp and adds only messages newer than the view's last
 * timestamp, raising it each time. Any exception while sending is printed and leaves the result
 * null, so no messages are added and the typed text stays in the input.
 */
package com.evrorex.ui.tasks;

import com.evrorex.service.util.ChatHelper;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.ui.models.ChatChannelModel;
import com.evrorex.ui.models.ChatMessageModel;
import com.evrorex.ui.views.ChatView;

import java.util.Collections;
import java.util.Comparator;

public class ChatSentAsyncTask extends InlineAsyncTask
{
    private final ChatView chatView;
    private final String message;
    private final ChatView.OnSentMessageListener listener;

    public ChatSentAsyncTask(final ChatView chatView, final String message, final ChatView.OnSentMessageListener listener)
    {
        this.chatView = chatView;
        this.message = message;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Void... params)
    {
        ChatChannelModel result = null;

        try
        {
            result = ChatHelper.getInstance().sendMessage(chatView, message, listener);
        }
        catch (final Exception ex)
        {
            ex.printStackTrace();
            // result stays null
        }

        return result;
    }

    @Override
    protected void onPostExecute(Object result)
    {
        if (result != null)
        {
            ChatChannelModel data = (ChatChannelModel) result;

            // Ascending order matters because each added message raises the view's last timestamp.
            // With a mark of 4 and an unsorted 7 before 5, the 7 would be added first and the 5
            // then skipped as older.
            Collections.sort(data.messages, new MessageComparator());

            for (int i = 0; i < data.messages.size(); i++)
            {
                ChatMessageModel message = data.messages.get(i);

                if (message.getTimestamp() > chatView.getLastMessageDouble())
                {
                    chatView.setLastMessageDouble(message.getTimestamp());
                    chatView.addMessage(data.messages.get(i));
                }
            }

            chatView.clearInputText();
        }
    }

    private class MessageComparator implements Comparator<ChatMessageModel>
    {
        @Override
        public int compare(ChatMessageModel lhs, ChatMessageModel rhs)
        {
            return Double.compare(lhs.getTimestamp(), rhs.getTimestamp());
        }
    }
}
