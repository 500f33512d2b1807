/*
 * Shows one stored message for a user: title, a sender or groups line, date, an optional reference
 * number, up to twenty attachment rows, a bookmark toggle and an HTML body in a web view, with
 * subclasses adding content through updateContent. The lifecycle sets things up in order: onAttach
 * reads format strings, onViewCreated finds the views and wires the web view and its fullscreen
 * video client, onActivityCreated reads the ids from the arguments and sets the bookmark look, and
 * onStart calls loadMessage. With the network up, loadMessage fetches the message from the server
 * and then binds it from local storage; without it, it binds whatever is already stored. Binding
 * fills the views, posts a read mark to the server and, when that returns, asks MainActivity to
 * refresh its messages. Script injected into the page calls resize on this object so the web
 * view's height follows its content.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.base.CommonWebViewClient;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.message.MessageMarked;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.webview.VideoEnabledWebChromeClient;
import hk.ralteto.schoolinkdev.ui.webview.VideoEnabledWebView;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class BaseMessageDetailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Local bookmark records for this message and user; a non-empty list means the message is
     * bookmarked. The mark button re-reads it on every tap.
     */
    private List<MessageMarked> markedList;
    private String dateFormat;
    /**
     * Prefix placed before the reference number in bindMessage.
     */
    private String referenceLabelFormat;

    protected RelativeLayout messageContainer;
    protected TextView titleView;
    protected TextView groupsView;
    protected TextView attachmentLabelView;
    protected TextView senderView;
    protected TextView referenceView;
    protected TextView dateView;
    protected Button markButton;

    /**
     * Twenty row slots that pair by number with originalFileName1..20 and filePath1..20 on the
     * message; bindAttachments and onClick both index them in the order 1 to 20.
     */
    protected RelativeLayout attachment1Layout;
    protected RelativeLayout attachment2Layout;
    protected RelativeLayout attachment3Layout;
    protected RelativeLayout attachment4Layout;
    protected RelativeLayout attachment5Layout;
    protected RelativeLayout attachment6Layout;
    protected RelativeLayout attachment7Layout;
    protected RelativeLayout attachment8Layout;
    protected RelativeLayout attachment9Layout;
    protected RelativeLayout attachment10Layout;
    protected RelativeLayout attachment11Layout;
    protected RelativeLayout attachment12Layout;
    protected RelativeLayout attachment13Layout;
    protected RelativeLayout attachment14Layout;
    protected RelativeLayout attachment15Layout;
    protected RelativeLayout attachment16Layout;
    protected RelativeLayout attachment17Layout;
    protected RelativeLayout attachment18Layout;
    protected RelativeLayout attachment19Layout;
    protected RelativeLayout attachment20Layout;

    public VideoEnabledWebView bodyWebView;
    public VideoEnabledWebChromeClient chromeClient;

    protected AppUser appUser;
    protected CustomerInfo customerInfo;
    protected ImageLoader imageLoader;
    protected Messages message;
    protected MessageTypes messageType;

    /**
     * Read from the "Message" and "USER" arguments; together they are the key for the local
     * lookups, the bookmark records and the server fetch.
     */
    protected int messageId;
    protected int userId;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If either lookup throws, both fields take the hard-coded English defaults, so a failure
        // on the second also replaces the first value.
        try {
            dateFormat = getString(R.string.date_format);
            referenceLabelFormat = getString(R.string.message_detail_ref_no);
        } catch (Exception e) {
            dateFormat = "EEE, dd MMM y";
            referenceLabelFormat = "Ref: No:";
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Every other view is looked up inside messageContainer, so the layout must nest them
        // under it; an id that is absent gives null and fails on first use.
        messageContainer = (RelativeLayout) v.findViewById(R.id.messageContainer);
        titleView = (TextView) messageContainer.findViewById(R.id.messageTitle);
        groupsView = (TextView) messageContainer.findViewById(R.id.messageSentToGroups);
        dateView = (TextView) messageContainer.findViewById(R.id.messageDate);
        senderView = (TextView) messageContainer.findViewById(R.id.messageSender);
        markButton = (Button) messageContainer.findViewById(R.id.messageMark);
        referenceView = (TextView) messageContainer.findViewById(R.id.messageReferenceNumber);
        attachmentLabelView = (TextView) messageContainer.findViewById(R.id.messageAttachmentLabel);
        attachment1Layout = (RelativeLayout) messageContainer.findViewById(R.id.messageAttachment1);
        attachment2Layout = (RelativeLayout) messageContainer.findViewById(R.id.messageAttachment2);
        attachment3Layout = (RelativeLayout) messageContainer.findViewById(R.id.messageAttachment3);
        attachment4Layout = (RelativeLayout) messageContainer.findViewById(R.id.messageAttachment4);
        attachment5Layout = (RelativeLayout) messageContainer.findViewById(R.id.messageAttachment5);
        attachment6Layout = (RelativeLayout) messageContainer.findViewById(R.id.messageAttachment6);
        attachment7Layout = (RelativeLayout) messageContainer.findViewById(R.id.messageAttachment7);
        attachment8Layout = (RelativeLayout) messageContainer.findViewById(R.id.messageAttachment8);
        attachment9Layout = (RelativeLayout) messageContainer.findViewById(R.id.messageAttachment9);
        attachment10Layout = (RelativeLayout) messageContainer.findViewById(R.id.messageAttachment10);
        attachment11Layout = (RelativeLayout) messageContainer.findViewById(R.id.messageAttachment11);
        attachment12Layout = (RelativeLayout) messageContainer.findViewById(R.id.messageAttachment12);
        attachment13Layout = (RelativeLayout) messageContainer.findViewById(R.id.messageAttachment13);
        attachment14Layout = (RelativeLayout) messageContainer.findViewById(R.id.messageAttachment14);
        attachment15Layout = (RelativeLayout) messageContainer.findViewById(R.id.messageAttachment15);
        attachment16Layout = (RelativeLayout) messageContainer.findViewById(R.id.messageAttachment16);
        attachment17Layout = (RelativeLayout) messageContainer.findViewById(R.id.messageAttachment17);
        attachment18Layout = (RelativeLayout) messageContainer.findViewById(R.id.messageAttachment18);
        attachment19Layout = (RelativeLayout) messageContainer.findViewById(R.id.messageAttachment19);
        attachment20Layout = (RelativeLayout) messageContainer.findViewById(R.id.messageAttachment20);
        bodyWebView = (VideoEnabledWebView) messageContainer.findViewById(R.id.messageBody);

        // Gives the bookmark button its unmarked look before the stored state is read;
        // onActivityCreated switches it to marked if a record exists.
        showUnmarkedState();

        View nonVideoLayout = messageContainer.findViewById(R.id.nonVideoLayout);

        final ViewGroup videoLayout = (ViewGroup) messageContainer.findViewById(R.id.videoLayout);

        // Shown by the chrome client while a video is starting. It is inflated with no parent, so
        // it has no layout params from one.
        View loadingView = getActivity().getLayoutInflater().inflate(R.layout.view_loading_video, null);

        // Progress updates are ignored here: the override neither acts on them nor calls super.
        chromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, bodyWebView) {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        };

        // In fullscreen the area behind the video turns black, and transparent when leaving it;
        // the activity's own fullscreen state is toggled too, which requires the host to be an
        // AppCompatActivity because of the cast.
        chromeClient.setToggledFullscreenCallback(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void onToggledFullscreen(boolean fullscreen) {
                if (fullscreen) {
                    videoLayout.setBackgroundResource(android.R.color.black);
                }
                else {
                    videoLayout.setBackgroundResource(android.R.color.transparent);
                }

                UIHelpers.toggleFullscreen(fullscreen, (AppCompatActivity) getActivity());
            }
        });

        bodyWebView.setWebChromeClient(chromeClient);
        // JavaScript must be on for the height script injected in onPageFinished to run and call
        // resize.
        bodyWebView.getSettings().setJavaScriptEnabled(true);
        bodyWebView.setWebViewClient(new CommonWebViewClient(this) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {

                // Urls the base client does not handle are passed on to other apps
                if (!super.shouldOverrideUrlLoading(view, urlString)) {

                    // ACTION_DIAL opens the dialer with the number filled in; the user still
                    // places the call.
                    if (urlString.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(urlString));
                        startActivity(intent);
                    }
                    else if (urlString.startsWith("mailto:")) {
                        // MailTo splits the URL into to, subject, body and cc, which go to the
                        // shared mail intent builder.
                        MailTo mt = MailTo.parse(urlString);
                        Intent intent = CommonWebViewClient.createMailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                        startActivity(intent);
                    }
                    else {
                        // Any other scheme, such as https, goes to an external app through
                        // ACTION_VIEW; startActivity throws ActivityNotFoundException if no app
                        // can handle it.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                        startActivity(intent);
                    }

                    // Returning true stops the WebView from loading the URL itself. When the base
                    // client returned true, this returns false, so the WebView does load that URL.
                    return true;
                }

                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Report the rendered body height back through the MessageBody interface
                view.loadUrl("javascript:setTimeout(function() {" + "MessageBody.resize(document.body.getBoundingClientRect().height);" + "}, 200);");

                super.onPageFinished(view, url);
            }
        });

        // Exposes this fragment to the page as MessageBody. On API 17 and up the page can call
        // only methods marked @JavascriptInterface, which here is resize.
        bodyWebView.addJavascriptInterface(this, "MessageBody");
    }

    /**
     * Runs on the web view's JavaScript thread, so the layout change is posted to the UI thread.
     * It adds 30 to the CSS height and scales by screen density, with 25dp as the floor. Example
     * at density 2.0: a 400px body gives (400 + 30) * 2 = 860 px; 25dp is 50 px, so 860 px is
     * used. A 0 height gives 60 px. When the fragment has no context any more, nothing happens.
     */
    @JavascriptInterface
    public void resize(final float height) {
        Log.v("SchooLinkLog", "Resize MessageBody: " + height + "px");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                if (context != null) {
                    // Never shrink the body below 25dp
                    int defaultHeight = UIHelpers.dpToPixels(context, 25.0f);
                    int offsetHeight = (int) ((height + 30) * getResources().getDisplayMetrics().density);

                    // These are LinearLayout params, so the web view's parent must be a
                    // LinearLayout. Width fills the parent, and the weight is 1.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(defaultHeight, offsetHeight), 1.0f);
                    bodyWebView.setLayoutParams(layoutParams);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getInt returns 0 for a key that is missing, which then becomes the id used for every
        // lookup.
        messageId = getArguments().getInt("Message");
        userId = getArguments().getInt("USER");

        imageLoader = ImageLoader.getInstance();
        // application comes from BaseFragment; its customer info controls the share menu.
        customerInfo = application.getCustomer();
        appUser = AppUser.getDefaultUser();
        // Any stored record counts as marked, whatever its contents.
        markedList = MessageMarked.getMessageMarked(messageId, userId);
        if (markedList.size() > 0) {
            showMarkedState();
        } else {
            showUnmarkedState();
        }

        markButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The records are read again on every tap, so the toggle follows what is stored
                // rather than the list from setup. With a record, the first one is deleted and the
                // button shows unmarked; with none, a record is saved using the type id of the
                // bound message.
                markedList = MessageMarked.getMessageMarked(messageId, userId);
                if (markedList.size() > 0) {
                    MessageMarked existingMark = markedList.get(0);
                    existingMark.delete();
                    showUnmarkedState();
                } else {
                    Long markedId = MessageMarked.saveMarked(messageId, messageType.messageTypeID, userId);
                    // The button switches to marked only when the save returns an id; on null it
                    // keeps its unmarked look.
                    if (markedId != null) {
                        showMarkedState();
                    }
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so coming back to this fragment fetches and binds the message
        // again.
        loadMessage();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pauses and resumes the web view's own processing, such as animations, along with the
        // fragment.
        if (bodyWebView != null) {
            bodyWebView.onResume();
        }

        // On a first start messageType is still null here and the title is set in bindMessage;
        // later resumes restore it from the bound type.
        if (messageType != null) {
            setTitle(messageType.getName());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (bodyWebView != null) {
            bodyWebView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the web view once the fragment is finished with it, and hides any progress
        // indicator still showing from a fetch.
        if (bodyWebView != null) {
            bodyWebView.destroy();
        }
        hideProgress();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The share item appears only after a message is bound and the customer allows social
        // sharing; bindMessage calls setHasOptionsMenu in that case. The shared text is "title -
        // customer name", a newline, then the share link.
        if (message != null && customerInfo.socialSharing) {
            inflater.inflate(R.menu.message_share, menu);
            ShareActionProvider shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_item_share));
            shareProvider.setShareIntent(new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, message.title + " - " + customerInfo.getName() + "\n" + message.shareLink)
                .setType("text/plain")
            );
        }
    }

    public void loadMessage() {
        // On failure a dialog appears, and dismissing it pops this fragment. On success the
        // message is bound only if the fragment is still added, so a fetch that ends after the
        // fragment is removed touches no views.
        if (application != null && application.isNetworkAvailable()) {
            showProgress(false);

            AppManager.fetchMessageForUser(messageId, userId, new AppManager.CompletionCallback() {
                @Override
                public void onFailure() {
                    hideProgress();
                    UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.message_detail_not_found, new Runnable() {
                        @Override
                        public void run() {
                            popFragment();
                        }
                    });
                }

                @Override
                public void onSuccess() {
                    hideProgress();

                    if (isAdded()) {
                        bindMessageOnUiThread();
                    }
                }
            } );
        } else {
            // We still have some previous messages saved
            // Just load those
            bindMessageOnUiThread();
        }
    }

    /**
     * Network callbacks may arrive off the UI thread, so binding is posted to it before any view
     * is changed.
     */
    protected void bindMessageOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bindMessage();
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void bindMessage() {
        // Reads from local storage, so after an online load this depends on the fetch having saved
        // the message.
        message = Messages.findMessage(messageId, userId);
        markButton.setVisibility(View.VISIBLE);

        // When no stored message matches, the whole container becomes INVISIBLE; it still takes up
        // its space in the layout.
        if (message != null) {
            if (customerInfo.socialSharing) {
                setHasOptionsMenu(true);
            }

            messageType = message.getMessageType();
            setTitle(messageType.getName());
            // Posted on each bind, and loadMessage binds on every start, so each start sends
            // another read mark.
            markAsRead();
            UIHelpers.showViewsByTag(messageContainer, "separator_lines");
            UIHelpers.setViewsBackgroundByTag(messageContainer, "separator_lines", UIHelpers.getArrowColor(getContext()));

            titleView.setText(message.title);

            AppUser sender = AppUser.findUser(message.userID);

            // With showGroups on and groups present, the line reads "sender - groups", or just the
            // groups when the sender is not found locally; with no groups it is hidden. With
            // showGroups off, the line shows only the sender's name, or is hidden when the sender
            // is unknown.
            if (messageType.showGroups) {
                if (message.sentToGroups != null && !message.sentToGroups.isEmpty()) {
                    String groupString = sender != null ? sender.getName() + " - " + message.sentToGroups : message.sentToGroups;

                    groupsView.setText(groupString);
                } else {
                    groupsView.setVisibility(View.GONE);
                }
            } else {
                if (sender != null) {
                    groupsView.setText(sender.getName());
                } else {
                    groupsView.setVisibility(View.GONE);
                }
            }

            dateView.setText(message.getSentTime());


            if (messageType.showSenderName) {
                senderView.setText(message.getSenderName());
            } else {
                senderView.setVisibility(View.GONE);
            }

            // Example: the label "Ref: No:" and number 123 give "Ref: No: 123"; a null or empty
            // number hides the view.
            if (message.referenceNumber != null && !message.referenceNumber.equals("")) {
                referenceView.setText(String.format("%s %s", referenceLabelFormat, message.referenceNumber));
            } else {
                UIHelpers.hideView(referenceView);
            }

            bindAttachments();
            updateContent();
        } else {
            messageContainer.setVisibility(View.INVISIBLE);
        }
    }

    public void loadBodyHtml() {
        // The base URL is what APIHttpClient.getAbsoluteUrl gives for an empty path, so relative
        // links and images in the HTML resolve against it.
        bodyWebView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""), message.getHTML(), "text/html", "UTF-8", null);
    }

    public void bindAttachments() {
        // When the type has attachments turned off, the label and every view tagged
        // "ui_attachments" are hidden instead.
        if (messageType.attachmentField) {
            // Names and rows are listed in the same order, so index i pairs file i + 1 with row i
            // + 1.
            String attachmentNames[] = { message.originalFileName1, message.originalFileName2, message.originalFileName3, message.originalFileName4, message.originalFileName5,
                    message.originalFileName6, message.originalFileName7, message.originalFileName8, message.originalFileName9, message.originalFileName10, message.originalFileName11, message.originalFileName12,
                    message.originalFileName13, message.originalFileName14, message.originalFileName15, message.originalFileName16, message.originalFileName17, message.originalFileName18, message.originalFileName19,
                    message.originalFileName20 };

            RelativeLayout attachments[] = { attachment1Layout, attachment2Layout, attachment3Layout, attachment4Layout, attachment5Layout, attachment6Layout, attachment7Layout, attachment8Layout, attachment9Layout,
                    attachment10Layout, attachment11Layout, attachment12Layout, attachment13Layout, attachment14Layout, attachment15Layout, attachment16Layout, attachment17Layout, attachment18Layout, attachment19Layout,
                    attachment20Layout };

            // Separator lines start hidden and are shown again as soon as one slot has an
            // attachment, so they appear only when at least one row is visible.
            UIHelpers.hideViewsByTag(messageContainer, "attachmentLine");

            for (int i = 0; i < attachmentNames.length; i++) {
                // A slot whose getAttachment value is "None" is hidden. Otherwise that value
                // becomes the row title and the row is made clickable, with the click handled by
                // onClick.
                if (message.getAttachment(attachmentNames[i]).equals("None")) {
                    UIHelpers.hideView(attachments[i]);
                } else {
                    TextView titleView = (TextView) attachments[i].findViewById(R.id.attachmentTitle);
                    titleView.setText(message.getAttachment(attachmentNames[i]));
                    attachments[i].setOnClickListener(this);

                    UIHelpers.showViewsByTag(messageContainer, "attachmentLine");

                    UIHelpers.showView(attachmentLabelView);
                    UIHelpers.showView(attachments[i]);
                }
            }
        } else {
            UIHelpers.hideView(attachmentLabelView);
            UIHelpers.hideViewsByTag(messageContainer, "ui_attachments");
        }
    }

    public void markAsRead() {
        // userID comes from the default app user, while messageID and statusID come from the bound
        // message.
        Map<String, String> params = new WeakHashMap<String, String>();
        params.put("userID", Integer.toString(appUser.userID));
        params.put("messageID", Integer.toString(message.messageID));
        params.put("statusID", Integer.toString(message.statusID));

        // On a response, the stored message is read again, flagged read, saved and kept as the
        // bound message, and then the host's message list is refreshed. An exception only prints
        // its stack trace, so the local read flag stays as it was.
        APIHttpClient.post("/api/markMessageAsRead", params, new APIHttpClient.FutureCallback() {
            @Override
            public void onGetData(int status, Object data) {
                onMarkedResponse(status, (JsonObject) data);
            }

            @Override
            public void onException(int status, Exception e) {
                e.printStackTrace();
            }

            public void onMarkedResponse(int statusCode, JsonObject content) {
                Messages updatedMessage = Messages.findMessage(message.messageID, message.userID);
                if (updatedMessage != null) {
                    updatedMessage.isRead = true;
                    updatedMessage.save();
                    message = updatedMessage;
                }

                // The cast requires the host activity to be MainActivity; when the fragment is no
                // longer attached, the refresh is skipped.
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).fetchMessages(true);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Finds the attachment row by view id and opens the path at the same index as an absolute
        // server URL with ACTION_VIEW. An empty path opens nothing.
        int clickId = v.getId();
        int[] attachmentIds = { R.id.messageAttachment1, R.id.messageAttachment2, R.id.messageAttachment3, R.id.messageAttachment4, R.id.messageAttachment5, R.id.messageAttachment6, R.id.messageAttachment7, R.id.messageAttachment8, R.id.messageAttachment9, R.id.messageAttachment10, R.id.messageAttachment11, R.id.messageAttachment12, R.id.messageAttachment13, R.id.messageAttachment14, R.id.messageAttachment15, R.id.messageAttachment16, R.id.messageAttachment17, R.id.messageAttachment18, R.id.messageAttachment19, R.id.messageAttachment20 };
        String[] attachmentPaths = { message.filePath1, message.filePath2, message.filePath3, message.filePath4, message.filePath5, message.filePath6, message.filePath7, message.filePath8, message.filePath9, message.filePath10, message.filePath11, message.filePath12, message.filePath13, message.filePath14, message.filePath15, message.filePath16, message.filePath17, message.filePath18, message.filePath19, message.filePath20 };

        for (int i = 0; i < attachmentIds.length; i++) {
            if (attachmentIds[i] == clickId && !attachmentPaths[i].equals("")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(APIHttpClient.getAbsoluteUrl(attachmentPaths[i])));
                startActivity(intent);
            }
        }
    }

    /**
     * The marked label is bookmark_active followed by message_item_marked. On API 16 and up the
     * text and a rounded outline use the mark colour; on older versions the whole background takes
     * that colour.
     */
    public void showMarkedState() {
        markButton.setText(getString(R.string.bookmark_active) + getString(R.string.message_item_marked));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            markButton.setTextColor(getResources().getColor(R.color.message_mark_button_color));
            setMarkButtonStyle(getResources().getColor(R.color.message_mark_button_color), markButton);
        } else {
            markButton.setBackgroundColor(getResources().getColor(R.color.message_mark_button_color));
        }
    }

    /**
     * The unmarked look uses light grey text and outline on API 16 and up, or a dark grey
     * background on older versions.
     */
    public void showUnmarkedState() {
        markButton.setText(getString(R.string.bookmark_inactive) + getString(R.string.message_item_marked));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            markButton.setTextColor(Color.rgb(0xBF, 0xBF, 0xBF));
            setMarkButtonStyle(Color.rgb(0xBF, 0xBF, 0xBF), markButton);
        } else {
            markButton.setBackgroundColor(Color.DKGRAY);
        }
    }

    /**
     * The corner radius of 10 and stroke width of 4 are raw pixels, not dp. setBackground exists
     * only from API 16, so older versions use setBackgroundDrawable.
     */
    public void setMarkButtonStyle(int color, Button button) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(10.0f);
        drawable.setStroke(4, color);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(drawable);
        } else {
            button.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Works before a message is bound. It tries the bound message first, then the stored message
     * for the argument ids, and finally the type id in the "MessageType" argument. The second step
     * also writes messageId and userId from the arguments.
     */
    public MessageTypes getMessageType() {
        if (message != null) {
            return message.getMessageType();
        }

        messageId = getArguments().getInt("Message");
        userId = getArguments().getInt("USER");
        Messages message = Messages.findMessage(messageId, userId);

        if (message != null) {
            return message.getMessageType();
        }

        return MessageTypes.findMessageType(getArguments().getInt("MessageType"));
    }

    /**
     * Called after the message has been bound; subclasses show the message content.
     */
    public abstract void updateContent();

    public abstract void onContentReady();
}
