/*
 * Fetches a channel's messages from the server through ChatHelper on a background thread. Back on
 * the UI thread, it sorts them by timestamp and appends to the ChatView only those newer than the
 * view's last-seen timestamp, raising that mark as it goes. An ABSystemException during the fetch
 * is printed and leaves the result null, so nothing is added.
 */
package com.evrorex.ui.tasks;

import android.app.ProgressDialog;

import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.ChatHelper;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.models.ChatChannelModel;
import com.evrorex.ui.models.ChatMessageModel;
import com.evrorex.ui.views.ChatView;

import java.util.Collections;
import java.util.Comparator;

public class ChatChannelAsyncTask extends InlineAsyncTask
{
    private final BaseActivity baseActivity;
    private final ChatView chatView;
    private final ChatChannelModel chatChannel;
    private ProgressDialog progressDialog;

    public ChatChannelAsyncTask(BaseActivity baseActivity, ChatView chatView)
    {
        this.baseActivity = baseActivity;
        this.chatView = chatView;
        chatChannel = chatView.getChannelData();
    }

    @Override
    protected Object doInBackground(Void... params)
    {
        ChatChannelModel result = null;
        try
        {
            result = ChatHelper.getInstance().getChannelFromServer(chatView);
        }
        catch (ABSystemException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result)
    {
        if(result != null)
        {
            ChatChannelModel data = (ChatChannelModel)result;

            // Sorting ascending first is what makes the high-water check work, because each added
            // message raises the mark and later ones must be newer still. E.g. timestamps 5, 3, 7
            // against a mark of 4 sort to 3, 5, 7, so 3 is skipped, 5 and 7 are added, and the
            // mark ends at 7.
            Collections.sort(data.messages, new MessageComparator());

            for (int i = 0; i < data.messages.size(); i++)
            {
                ChatMessageModel message = data.messages.get(i);

                if(message.getTimestamp() > chatView.getLastMessageDouble())
                {
                    chatView.setLastMessageDouble(message.getTimestamp());
                    chatView.addMessage(data.messages.get(i));
                }
            }

            if(progressDialog != null)
            {
                try
                {
                    progressDialog.dismiss();
                }
                catch (Throwable e){}
            }
        }
    }

    /**
     * Orders messages by ascending timestamp; Double.compare gives a consistent total order for
     * the comparisons the sort needs.
     */
    private class MessageComparator implements Comparator<ChatMessageModel>
    {
        @Override
        public int compare(ChatMessageModel lhs, ChatMessageModel rhs)
        {
            return Double.compare(lhs.getTimestamp(), rhs.getTimestamp());
        }
    }
}
