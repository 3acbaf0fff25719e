/*
 * Builds a chat screen in code: a scroll view holding a vertical list that gets one row per
 * message through addMessage, and under it an input row with a text field and a send button. The
 * keyboard's send key and the button both go through send, which builds a SENT message from the
 * trimmed text and the current time, offers it to the listener, and otherwise starts
 * ChatSentAsyncTask. The six colour fields are read each time a bubble is built, so a colour
 * setter changes only the bubbles added after it. The channel and the last-message timestamp are
 * stored here for callers.
 */
package com.evrorex.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.InputType;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.models.ChatChannelModel;
import com.evrorex.ui.models.ChatMessageModel;
import com.evrorex.ui.tasks.ChatSentAsyncTask;

import java.text.DateFormat;

/**
 * A chat screen: the messages of one channel as bubbles (own messages on the right, received ones
 * on the left, each with its time), and an input line with a send button. Colours may be given as
 * colour values or as colour resource ids.
 */
public class ChatView extends LinearLayout {

    /**
     * Called when the user sends a message. Returning true means the listener sent it itself;
     * false lets the view send it to the chat server.
     */
    public interface OnSentMessageListener {
        boolean sendMessage(ChatMessageModel chatMessage);
    }

    /**
     * While this is null, send returns without sending anything.
     */
    private ChatChannelModel channelData;
    /**
     * Starts at 0; addMessage does not read it, so callers keep it current through
     * setLastMessageDouble.
     */
    private double lastMessageDouble = 0;

    /**
     * These hold resolved colour values, never resource ids, because every assignment goes through
     * resolveColor.
     */
    private int dateTextRcv;
    private int dateTextSend;
    private int messageTextRcv;
    private int messageTextSend;
    private int bubbleBackgroundRcv;
    private int bubbleBackgroundSend;

    private ScrollView scrollView;
    private LinearLayout messageList;
    private EditText inputText;
    private ImageButton sendButton;
    private OnSentMessageListener onSentMessageListener;

    public ChatView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        dateTextRcv = resolveColor(R.color.default_tstamp_color_rcv);
        // Sent timestamps start with the received-timestamp default; setDateTextSend gives them
        // their own colour.
        dateTextSend = dateTextRcv;
        messageTextRcv = resolveColor(R.color.default_message_color_rcv);
        messageTextSend = resolveColor(R.color.default_message_color_send);
        bubbleBackgroundRcv = resolveColor(R.color.default_bubble_color_rcv);
        bubbleBackgroundSend = resolveColor(R.color.default_bubble_color_send);

        // 8dp converted to pixels for this screen, used as padding for both the list and the input
        // row.
        int padding = dip(8);

        scrollView = new ScrollView(getContext());
        messageList = new LinearLayout(getContext());
        messageList.setOrientation(VERTICAL);
        messageList.setPadding(padding, padding, padding, padding);
        // The list wraps its content inside the scroll view, so it can grow taller than the screen
        // and be scrolled.
        scrollView.addView(messageList, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the scroll view all the height the input row leaves.
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout inputRow = new LinearLayout(getContext());
        inputRow.setOrientation(HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        inputRow.setPadding(padding, padding, padding, padding);

        inputText = new EditText(getContext());
        inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Makes the keyboard show a send key; its action is handled by the listener below.
        inputText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                // Returning true consumes the send action; any other action returns false and gets
                // the keyboard's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    send();
                    return true;
                }
                return false;
            }
        });
        // Width 0 with weight 1 lets the text field take the row's width minus the button.
        inputRow.addView(inputText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        sendButton = new ImageButton(getContext());
        sendButton.setImageResource(android.R.drawable.ic_menu_send);
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        inputRow.addView(sendButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addView(inputRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Sends the typed text: to the listener first, and to the chat server when the listener does
     * not take it. Blank text and a view without a channel send nothing.
     */
    private void send() {
        // Trimming makes whitespace-only input count as empty, so "   " becomes "" and nothing is
        // sent.
        String text = inputText.getText().toString().trim();
        if (text.length() == 0 || channelData == null) {
            return;
        }

        ChatMessageModel chatMessage = new ChatMessageModel();
        chatMessage.setMessage(text);
        chatMessage.setType(ChatMessageModel.Type.SENT);
        chatMessage.setTimestamp(System.currentTimeMillis());

        // The listener is asked first; only when it is null or returns false does the task run,
        // and it gets the plain text and the listener rather than chatMessage.
        if (onSentMessageListener == null || !onSentMessageListener.sendMessage(chatMessage)) {
            // THREAD_POOL_EXECUTOR runs the task in parallel instead of queueing it behind other
            // AsyncTasks on the default serial executor.
            new ChatSentAsyncTask(this, text, onSentMessageListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Appends one message bubble and scrolls to it.
     */
    public void addMessage(ChatMessageModel message) {
        // Any type other than SENT is drawn as a received message, on the left.
        boolean sent = message.getType() == ChatMessageModel.Type.SENT;

        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(VERTICAL);
        row.setGravity(sent ? Gravity.RIGHT : Gravity.LEFT);
        // The row is tagged with the message id, so findViewWithTag can find it again.
        row.setTag(message.getMessageId());

        LinearLayout bubble = new LinearLayout(getContext());
        bubble.setOrientation(VERTICAL);
        int padding = dip(8);
        // 8dp at the sides and half of that, 4dp, above and below the text.
        bubble.setPadding(padding, padding / 2, padding, padding / 2);
        // Each bubble gets its own GradientDrawable, so its colour and 12dp rounded corners do not
        // affect other bubbles.
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dip(12));
        background.setColor(sent ? bubbleBackgroundSend : bubbleBackgroundRcv);
        ViewCompat.setBackground(bubble, background);

        TextView body = new TextView(getContext());
        body.setText(message.getMessage());
        body.setTextColor(sent ? messageTextSend : messageTextRcv);
        bubble.addView(body);

        TextView time = new TextView(getContext());
        // The timestamp, a double of milliseconds, is cast to long; formatSameDayTime shows only
        // the short time for a message from today and the short date for an older one.
        time.setText(DateUtils.formatSameDayTime((long) message.getTimestamp(), System.currentTimeMillis(), DateFormat.SHORT, DateFormat.SHORT));
        time.setTextColor(sent ? dateTextSend : dateTextRcv);
        time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        time.setGravity(sent ? Gravity.RIGHT : Gravity.LEFT);
        bubble.addView(time);

        LayoutParams bubbleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Keeps 48dp free on the side opposite the bubble (left for sent, right for received), so
        // a long message never spans the full width; 4dp above and below separates bubbles.
        bubbleParams.setMargins(sent ? dip(48) : 0, dip(4), sent ? 0 : dip(48), dip(4));
        row.addView(bubble, bubbleParams);

        messageList.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Posting defers the scroll until after the pending layout, so the scroll range already
        // includes the new row and FOCUS_DOWN reaches it.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    public void clearInputText() {
        inputText.setText("");
    }

    public ChatChannelModel getChannelData() {
        return channelData;
    }

    /**
     * Only keeps the channel; its messages appear through addMessage once they are newer than
     * getLastMessageDouble.
     */
    public void setChannelData(ChatChannelModel channelData) {
        this.channelData = channelData;
    }

    /**
     * The timestamp (ms) of the newest message shown.
     */
    public double getLastMessageDouble() {
        return lastMessageDouble;
    }

    public void setLastMessageDouble(double lastMessageDouble) {
        this.lastMessageDouble = lastMessageDouble;
    }

    public void setDateTextRcv(int color) {
        this.dateTextRcv = resolveColor(color);
    }

    public void setDateTextSend(int color) {
        this.dateTextSend = resolveColor(color);
    }

    public void setMessageTextRcv(int color) {
        this.messageTextRcv = resolveColor(color);
    }

    public void setMessageTextSend(int color) {
        this.messageTextSend = resolveColor(color);
    }

    public void setBubbleBackgroundRcv(int color) {
        this.bubbleBackgroundRcv = resolveColor(color);
    }

    public void setBubbleBackgroundSend(int color) {
        this.bubbleBackgroundSend = resolveColor(color);
    }

    public void setSendButtonBackgroundTint(int color) {
        // The colour is resolved first, then applied as a single-state tint to the button's
        // background.
        ViewCompat.setBackgroundTintList(sendButton, ColorStateList.valueOf(resolveColor(color)));
    }

    public void setSendButtonIconTint(int color) {
        // Tints the send icon itself by applying a colour filter to the image.
        sendButton.setColorFilter(resolveColor(color));
    }

    public void setOnSentMessageListener(OnSentMessageListener listener) {
        this.onSentMessageListener = listener;
    }

    /**
     * A colour resource id gives its colour; any other value is taken as a colour itself.
     */
    private int resolveColor(int color) {
        try {
            // getResourceTypeName throws NotFoundException for a number that is not a resource id,
            // such as a plain ARGB value, and that case returns the number unchanged; an id of
            // another resource type is also returned unchanged.
            if ("color".equals(getResources().getResourceTypeName(color))) {
                return ContextCompat.getColor(getContext(), color);
            }
        } catch (Resources.NotFoundException e) {
            // not a resource id: a colour value
        }
        return color;
    }

    private int dip(int value) {
        // Converts dp to pixels with the current context's display metrics.
        return ConvertHelper.pixelsFromDip(value, getContext());
    }
}
