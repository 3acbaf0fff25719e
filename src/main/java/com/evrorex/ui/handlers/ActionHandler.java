package com.evrorex.ui.handlers;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import au.com.bytecode.opencsv.CSVWriter;

import com.evrorex.R;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.ActionItemInfo;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.SLFormModel;
import com.evrorex.service.config.transfer.SLSurveyModel;
import com.evrorex.service.config.transfer.enums.SLFeedFormat;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.ABUrlEncoder;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.CalendarHelper;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.FeedSliderHelper;
import com.evrorex.service.util.HttpClientHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.service.util.LogHelper;
import com.evrorex.service.util.MailHelper;
import com.evrorex.service.util.NoteBuilder;
import com.evrorex.service.util.PollHelper;
import com.evrorex.service.util.PresetHelper;
import com.evrorex.service.util.ShareHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.service.util.parser.CrudeJsonParser;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.PromptOptionAdapter;
import com.evrorex.ui.builders.ActionBarBuilder;
import com.evrorex.ui.builders.BookmarkFeedListBuilder;
import com.evrorex.ui.builders.ChatBuilder;
import com.evrorex.ui.builders.ModuleBuilder;
import com.evrorex.ui.builders.PS2MapBuilder;
import com.evrorex.ui.builders.ScannerBuilder;
import com.evrorex.ui.builders.StoryEditorBuilder;
import com.evrorex.ui.builders.VideoDetailBuilder;
import com.evrorex.ui.fragments.EarthmapFragment;
import com.evrorex.ui.fragments.EmptyDetailFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.IntentFactory;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.helpers.RouteHelper;
import com.evrorex.ui.helpers.SurveyHelper;
import com.evrorex.ui.tasks.FileDownloadAsyncTask;
import com.evrorex.ui.views.ABWebViewClient;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * One instance exists, built by the private constructor into the static field; the two lookup maps
 * are instance fields, so every caller of getInstance shares them.
 */
public class ActionHandler {

	public final static String EVROREX_PUSHMODULE = "evrorex://pushModule";
	public final static String EVROREX_SHAREARTICLE = "evrorex://sharearticle";
	public final static String EVROREX_TCTMD_COMMENT = "evrorex://viewComments/tctmdCommentProvider";
	public final static String EVROREX_CREATE_NOTE_NOTES = "evrorex://createNote/notes";
	public final static String EVROREX_TOGGLE_BOOKMARK = "evrorex://toggleBookmark";
	public final static String EVROREX_SELECT_CHARACTER = "evrorex://selectCharacter/";

	public final static String MODULE_TCTMD_COMMENT = "module://viewComments/tctmdCommentProvider";
	public final static String MODULE_NEW_NOTE = "module://newNote";
	public final static String MODULE_TOGGLE_BOOKMARK = "module://toggleBookmark";
	public final static String MODULE_LAUCH_FEED_SLIDER_CONFIG = "module://launchFeedSliderConfig";
	public final static String MODULE_PREVIOUS_NOTE = "module://previousNote";
	public final static String MODULE_NEXT_NOTE = "module://nextNote";
	public final static String MODULE_PREVIOUS_ITEM = "module://previousItem";
	public final static String MODULE_NEXT_ITEM = "module://nextItem";
	public final static String REFRESH_FEED = "module://refreshFeed";
	public final static String MODULE_REMOTE_BOOKMARK_SYNC = "module://remoteBookmarkSync";
	public final static String MODULE_AUDIO_PLAY_PAUSE = "module://audioplaypause";
	/**
	 * Compared case-insensitively with the current module's type by SWITCH_TO_MAP.
	 */
	public final static String CUSTOMMAP = "custommap";

	/**
	 * Parsed from the text before the first colon or "://"; only EVROREX, MODULE, MAILTO and TEL
	 * lead to any work in handleAction, and Safari has no string key in the lookup map.
	 */
	public static enum GenericActionProtocol {
		UNKNOWN, EVROREX, MODULE, HTTP, HTTPS, FTP, MAILTO, Safari, TEL
	};

	/**
	 * Each value but UNKNOWN is keyed in genericActionFromString by its name in lower case with
	 * the underscores removed, for example ADD_CALENDAR_EVENT as "addcalendarevent"; values with
	 * no case of their own in handleAction reach its default branch and do nothing.
	 */
	public static enum GenericAction {
		UNKNOWN, ADD_CALENDAR_EVENT, ALERT, AUDIO_PLAY_PAUSE, AUDIO_STOP, CREATE_NEW_MODULE, CREATE_NOTE, DELETE_NOTE, DOWNLOAD_DOC_AND_OPEN_EXTERNALLY, EMAIL_PDF, 
	    EMAIL_CSV, EXECUTE_JAVASCRIPT, EXECUTE_URL, FIND_ME, JUMP_TO_MAPITEM, LAUNCH_BARCODE_SCANNER, LAUNCH_CHAT, LAUNCH_EXTERNAL_BROWSER,
		LAUNCH_FEED_SLIDER_CONFIG, LAUNCH_FORM, LAUNCH_MODAL_MODULE, LAUNCH_POLL, LAUNCH_REVIEW_PROMPT, LAUNCH_STORY_CREATOR, LAUNCH_STORY_EDITOR, 
		LAUNCH_SURVEY, LAUNCH_TUTORIAL, LAUNCH_UPDATE_PROMPT, NEW_NOTE, NEW_TWEET, NEXT_ITEM,  
		NEXT_NOTE, PLAY_ANDROID_VIDEO, PLAY_AUDIO, PLAY_AUDIO_FOR_UIACTION, PLAY_MEDIA, POP_OVER_MODULE, POP_STACK, PREVIOUS_ITEM, PREVIOUS_NOTE, PRINT_PDF, 
		PROMPT_OPTIONS, PULL_FROM_MODULE, PUSH_DETAIL, PUSH_MODULE, REMOTE_BOOKMARK_SYNC, SAVE_STORY_TO_GLOBAL_DICTIONARY,
		SAVE_VALUE_TO_GLOBAL_DICTIONARY, SEND_NOTE_AS_ATTACHMENT, SEND_NOTE_AS_INLINE_TEXT, SHARE_ARTICLE, SHOW_LIST, 
		SWITCH_TO_DETAIL, SWITCH_TO_MAP, SWITCH_TO_MODULE, TOAST, TOGGLEFACILITIES, TOGGLEGRID, TOGGLERESOURCE2, TOGGLERESOURCE3, TOGGLERESOURCE4, TOGGLETERRAIN,
		TOGGLETERRITORY, TOGGLE_BOOKMARK, TWEET_MESSAGE_WITH_PROMPT, TWITTER_FOLLOW, TWITTER_REPLY, TWITTER_RETWEET,
		VIEW_COMMENTS,
	};

	/**
	 * isSupported reports these as unsupported even though they parse; handleAction itself still
	 * runs PRINT_PDF through the same branch as EMAIL_PDF.
	 */
	private final static GenericAction[] UNSUPPORTED_ACTIONS = { GenericAction.PRINT_PDF };

	/**
	 * Fills the protocol map on the first call only, then looks the value up after trimming and
	 * lower-casing it, so "HTTPS" and " https " both give HTTPS.
	 */
	public GenericActionProtocol genericActionProtocolFromString(String value) {
		if (_genericActionProtocols == null) {
			_genericActionProtocols = new HashMap<String, GenericActionProtocol>();
			_genericActionProtocols.put("unknown", GenericActionProtocol.UNKNOWN);
			_genericActionProtocols.put("evrorex", GenericActionProtocol.EVROREX);
			_genericActionProtocols.put("module", GenericActionProtocol.MODULE);
			_genericActionProtocols.put("http", GenericActionProtocol.HTTP);
			_genericActionProtocols.put("https", GenericActionProtocol.HTTPS);
			_genericActionProtocols.put("ftp", GenericActionProtocol.FTP);
			_genericActionProtocols.put("mailto", GenericActionProtocol.MAILTO);
			_genericActionProtocols.put("tel", GenericActionProtocol.TEL);
		}
		GenericActionProtocol genericActionProtocol = GenericActionProtocol.UNKNOWN;
		// Null or empty input skips both lookups and returns UNKNOWN.
		if ((value != null) && (value.length() >= 1)) {
			if (_genericActionProtocols.containsKey(value.trim().toLowerCase())) {
				genericActionProtocol = _genericActionProtocols.get(value.trim().toLowerCase());
			}

			// A value that is not an exact key can still be recognised by prefix: "MAILTO:someone"
			// misses the map but starts with "mailto" once lower-cased, so it becomes MAILTO. The
			// prefix test runs on the untrimmed value, so a leading space leaves it UNKNOWN.
			if (genericActionProtocol == GenericActionProtocol.UNKNOWN) {
				if (value.toLowerCase().startsWith("mailto")) {
					genericActionProtocol = GenericActionProtocol.MAILTO;
				} else if (value.toLowerCase().startsWith("tel")) {
					genericActionProtocol = GenericActionProtocol.TEL;
				}
			}
		}
		return genericActionProtocol;
	}

	public GenericActionProtocol protocolFromActionString(String actionString) {
		GenericActionProtocol protocol;
		if ((actionString != null) && (actionString.length() >= 1)) {
			String[] actionStringParts = actionString.split(":");
			String protocolString = actionStringParts[0];
			protocol = genericActionProtocolFromString(protocolString);
		} else {
			protocol = GenericActionProtocol.UNKNOWN;
		}
		return protocol;
	}

	/**
	 * Same lazy pattern as the protocol map: built once on the first call, then matched after
	 * trimming and lower-casing, with UNKNOWN for null, empty or unlisted names.
	 */
	public GenericAction genericActionFromString(String value) {
		if (_genericActions == null) {
			_genericActions = new HashMap<String, GenericAction>();
			_genericActions.put("addcalendarevent", GenericAction.ADD_CALENDAR_EVENT);
			_genericActions.put("alert", GenericAction.ALERT);
			_genericActions.put("audioplaypause", GenericAction.AUDIO_PLAY_PAUSE);
			_genericActions.put("audiostop", GenericAction.AUDIO_STOP);
			_genericActions.put("createnewmodule", GenericAction.CREATE_NEW_MODULE);
			_genericActions.put("createnote", GenericAction.CREATE_NOTE);
			_genericActions.put("deletenote", GenericAction.DELETE_NOTE);
			_genericActions.put("downloaddocandopenexternally", GenericAction.DOWNLOAD_DOC_AND_OPEN_EXTERNALLY);
			_genericActions.put("emailcsv", GenericAction.EMAIL_CSV);
			_genericActions.put("emailpdf", GenericAction.EMAIL_PDF);
			_genericActions.put("executejavascript", GenericAction.EXECUTE_JAVASCRIPT);
			_genericActions.put("executeurl", GenericAction.EXECUTE_URL);
			_genericActions.put("findme", GenericAction.FIND_ME);
			_genericActions.put("jumptomapitem", GenericAction.JUMP_TO_MAPITEM);
			_genericActions.put("launchchat", GenericAction.LAUNCH_CHAT);
			_genericActions.put("launchbarcodescanner", GenericAction.LAUNCH_BARCODE_SCANNER);
			_genericActions.put("launchexternalbrowser", GenericAction.LAUNCH_EXTERNAL_BROWSER);
			_genericActions.put("launchfeedsliderconfig", GenericAction.LAUNCH_FEED_SLIDER_CONFIG);
			_genericActions.put("launchform", GenericAction.LAUNCH_FORM);
			_genericActions.put("launchmodalmodule", GenericAction.LAUNCH_MODAL_MODULE);
			_genericActions.put("launchpoll", GenericAction.LAUNCH_POLL);
			_genericActions.put("launchreviewprompt", GenericAction.LAUNCH_REVIEW_PROMPT);
			_genericActions.put("launchstorycreator", GenericAction.LAUNCH_STORY_CREATOR);
			_genericActions.put("launchstoryeditor", GenericAction.LAUNCH_STORY_EDITOR);
			_genericActions.put("launchsurvey", GenericAction.LAUNCH_SURVEY);
			_genericActions.put("launchtutorial", GenericAction.LAUNCH_TUTORIAL);
			_genericActions.put("launchupdateprompt", GenericAction.LAUNCH_UPDATE_PROMPT);
			_genericActions.put("newnote", GenericAction.NEW_NOTE);
			_genericActions.put("newtweet", GenericAction.NEW_TWEET);
			_genericActions.put("nextitem", GenericAction.NEXT_ITEM);
			_genericActions.put("nextnote", GenericAction.NEXT_NOTE);
			_genericActions.put("playandroidvideo", GenericAction.PLAY_ANDROID_VIDEO);
			_genericActions.put("playaudio", GenericAction.PLAY_AUDIO);
			_genericActions.put("playaudioforuiaction", GenericAction.PLAY_AUDIO_FOR_UIACTION);
			_genericActions.put("playmedia", GenericAction.PLAY_MEDIA);
			_genericActions.put("previousitem", GenericAction.PREVIOUS_ITEM);
			_genericActions.put("previousnote", GenericAction.PREVIOUS_NOTE);
			_genericActions.put("popovermodule", GenericAction.POP_OVER_MODULE);
			_genericActions.put("popstack", GenericAction.POP_STACK);
			_genericActions.put("printpdf", GenericAction.PRINT_PDF);
			_genericActions.put("promptoptions", GenericAction.PROMPT_OPTIONS);
			_genericActions.put("pullfrommodule", GenericAction.PULL_FROM_MODULE);
			_genericActions.put("pushdetail", GenericAction.PUSH_DETAIL);
			_genericActions.put("pushmodule", GenericAction.PUSH_MODULE);
			_genericActions.put("remotebookmarksync", GenericAction.REMOTE_BOOKMARK_SYNC);
			_genericActions.put("savestorytoglobaldictionary", GenericAction.SAVE_STORY_TO_GLOBAL_DICTIONARY);
			_genericActions.put("savevaluetoglobaldictionary", GenericAction.SAVE_VALUE_TO_GLOBAL_DICTIONARY);
			_genericActions.put("sendnoteasattachment", GenericAction.SEND_NOTE_AS_ATTACHMENT);
			_genericActions.put("sendnoteasinlinetext", GenericAction.SEND_NOTE_AS_INLINE_TEXT);
			_genericActions.put("sharearticle", GenericAction.SHARE_ARTICLE);
			_genericActions.put("showlist", GenericAction.SHOW_LIST);
			_genericActions.put("switchtodetail", GenericAction.SWITCH_TO_DETAIL);
			_genericActions.put("switchtomap", GenericAction.SWITCH_TO_MAP);
			_genericActions.put("switchtomodule", GenericAction.SWITCH_TO_MODULE);
			_genericActions.put("toast", GenericAction.TOAST);
			_genericActions.put("togglebookmark", GenericAction.TOGGLE_BOOKMARK);
			_genericActions.put("togglegrid", GenericAction.TOGGLEGRID);
			_genericActions.put("togglefacilities", GenericAction.TOGGLEFACILITIES);
			_genericActions.put("toggleresource2", GenericAction.TOGGLERESOURCE2);
			_genericActions.put("toggleresource3", GenericAction.TOGGLERESOURCE3);
			_genericActions.put("toggleresource4", GenericAction.TOGGLERESOURCE4);
			_genericActions.put("toggleterrain", GenericAction.TOGGLETERRAIN);
			_genericActions.put("toggleterritory", GenericAction.TOGGLETERRITORY);
			_genericActions.put("tweetmessagewithprompt", GenericAction.TWEET_MESSAGE_WITH_PROMPT);
			_genericActions.put("twitterfollow", GenericAction.TWITTER_FOLLOW);
			_genericActions.put("twitterreply", GenericAction.TWITTER_REPLY);
			_genericActions.put("twitterretweet", GenericAction.TWITTER_RETWEET);
			_genericActions.put("viewcomments", GenericAction.VIEW_COMMENTS);
		}
		GenericAction genericAction = GenericAction.UNKNOWN;
		if ((value != null) && (value.length() >= 1)) {
			if (_genericActions.containsKey(value.trim().toLowerCase())) {
				genericAction = _genericActions.get(value.trim().toLowerCase());
			}
		}
		return genericAction;
	}

	public GenericAction actionFromActionString(String actionString) {
		GenericAction action;
		if ((actionString != null) && (actionString.trim().length() >= 1)) {
			String[] actionStringParts = actionString.split("://");
			if (actionStringParts.length < 2) {
				action = GenericAction.UNKNOWN;
			} else {
				String actionName = actionStringParts[1].split("/")[0];
				action = genericActionFromString(actionName);
			}
		} else {
			action = GenericAction.UNKNOWN;
		}
		return action;
	}

	/**
	 * Protocol lookup table, null until genericActionProtocolFromString first runs.
	 */
	private HashMap<String, GenericActionProtocol> _genericActionProtocols;

	/**
	 * Action-name lookup table, null until genericActionFromString first runs.
	 */
	private HashMap<String, GenericAction> _genericActions;

	/**
	 * Created eagerly when the class loads.
	 */
	private static ActionHandler instance = new ActionHandler();

	public static ActionHandler getInstance() {
		return instance;
	}

	/*******
	 * Performs the "Do Initial Action Only On First Load" action if required
	 *******/
	public void handleFirstLoadActionForModule(final BaseActivity baseActivity, Modules module) {
		if (module != null) {
			// One flag per module id, so module 12 uses "MODULE_12_FIRST_LOAD_ACTION_EXECUTED"; an
			// unset flag reads as "false", which lets the action run.
			String moduleFirstActionExecutedPreferenceName = "MODULE_" + module.getModuleId() + "_FIRST_LOAD_ACTION_EXECUTED";
			String modulePreferenceValue = IOHelper.getSharedPreferences(moduleFirstActionExecutedPreferenceName, "false");
			if (modulePreferenceValue.equalsIgnoreCase("false")) {
				if ((module.getGenericDictionary() != null) && (module.getGenericDictionary().get("doInitialActionOnlyOnFirstLoad") != null)) {
					String actionString = (String) module.getGenericDictionary().get("doInitialActionOnlyOnFirstLoad");
					// The flag is written only after handleAction returns and only for a non-blank
					// action, so a blank entry or a thrown exception leaves it "false" and the
					// action is tried again on the next load; work the action starts in the
					// background may still be running when the flag is set.
					if ((actionString != null) && (actionString.trim().length() != 0)) {
						handleAction(baseActivity, module, actionString);
						// Remember that the first load action has been executed
						IOHelper.writeSharedPreferences(moduleFirstActionExecutedPreferenceName, "true");
					}
				}
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void handleAction(final BaseActivity baseActivity, Modules modules, String actionString) {
		if ((actionString != null) && (actionString.trim().length() != 0)) {
			GenericActionProtocol protocol;
			String[] actionStringParts = actionString.split("://");
			String protocolString = actionStringParts[0];
			protocol = genericActionProtocolFromString(protocolString);

			String[] parts = null;
			// No "://" with a known protocol, as in "tel:123" or "mailto:someone": the whole
			// string is the first part, and only the MAILTO and TEL branches below act on it.
			if ((actionStringParts.length < 2) && (protocol != GenericActionProtocol.UNKNOWN)) {
				parts = actionStringParts[0].split("/");
			} else if (actionStringParts.length < 2) {
				protocol = GenericActionProtocol.EVROREX;
				parts = actionStringParts[0].split("/");
			} else {
				parts = actionStringParts[1].split("/");
			}
			// Copying from index 1 drops the action name; when only the action name is present,
			// params is empty and paramsString is "".
			final String[] params = Arrays.copyOfRange(parts, 1, parts.length);
			final String paramsString = StringUtils.join(params, "/");
			final String decodedParamsString = ABUrlEncoder.decode(paramsString);
			Modules module;
			if (modules != null) {
				module = modules;
			} else {
				module = Session.getInstance().getCurrentModule();
			}
			// May be null; AUDIO_PLAY_PAUSE checks it before use, while the other cases hand it on
			// as it is.
			FeedStoryModel story = Session.getInstance().getCurrentStory();
			// Both protocols share one dispatch table, keyed by the action name after "://".
			if ((protocol == GenericActionProtocol.EVROREX) || (protocol == GenericActionProtocol.MODULE)) {
				// logic for handling EVROREX protocol
				GenericAction action = actionFromActionString(actionString);
				switch (action) {
				// handle add calendar event
				case ADD_CALENDAR_EVENT:
					addCalendarEvent(baseActivity, paramsString);
					break;
				// Toggles playback for the current story's "link" field: a playing application is
				// paused, otherwise the link is played, whether it is stored as a plain string or
				// as a map whose "value" entry holds the address.
				case AUDIO_PLAY_PAUSE:
					if (story != null) {
						Map<String, Object> data = story.getData();
						if (data.containsKey("link") && (data.get("link") != null)) {
							ABApplication application = (ABApplication) baseActivity.getApplication();
							if (application.isMediaPlaying()) {
								application.pauseMedia();
							} else {
								String url = "";
								if (data.get("link") instanceof String) {
									url += data.get("link");
								} else if (data.get("link") instanceof Map) {
									url += ((Map) data.get("link")).get("value");
								}
								application.playPauseMedia(url);
							}
						}
					}
					break;
				case AUDIO_STOP:
					ABApplication application = (ABApplication) baseActivity.getApplication();
					application.stopMedia();
					break;
				// Parameter layout is module type, then the feed URL's own path segments, then
				// five trailing values: title, subheading, cache time, feed format and template
				// id. With params "list","a","b","T","S","60","json","3" (eight items) the loop
				// runs for i = 1 and 2 and rebuilds "a/b"; at the minimum of six items the loop
				// runs zero times and the feed URL is empty. The URL is decoded and its spaces
				// turned back into '+'.
				case CREATE_NEW_MODULE:
					if (params.length > 5) {
						StringBuilder feedUrl = new StringBuilder();
						for (int i = 1; i < (params.length - 5); i++) {
							if (i > 1) {
								feedUrl.append("/");
							}
							feedUrl.append(params[i]);
						}
						createNewModule(baseActivity, params[0], ABUrlEncoder.decode(feedUrl.toString()).replace(' ', '+'),
								params[(params.length - 5)], params[(params.length - 4)], params[(params.length - 3)],
								params[(params.length - 2)], params[(params.length - 1)]);
					}
					break;
				// Builds the note editor from the module passed in, not the Session fallback,
				// together with the current story.
				case CREATE_NOTE:
					RequestInfo requestInfo = new RequestInfo();
					requestInfo.setModule(modules);
					NoteBuilder.buildNote(baseActivity, requestInfo, story);
					break;
				// Asks for confirmation first; see handleNoteRemove.
				case DELETE_NOTE:
					handleNoteRemove(baseActivity, modules, story);
					break;
				// Needs three encoded segments, URL, extension and file name, each decoded and
				// required to be non-empty. The MIME type comes from the extension at the end of
				// the URL rather than from the extension segment, so a URL ending in ".pdf" maps
				// to "application/pdf" and a URL with no recognised extension does nothing.
				case DOWNLOAD_DOC_AND_OPEN_EXTERNALLY:
					if (params.length > 2) {
						final String url = ABUrlEncoder.decode(params[0]);
						final String extension = ABUrlEncoder.decode(params[1]);
						final String filename = ABUrlEncoder.decode(params[2]);

						if ((url.length() >= 1) && (extension.length() >= 1) && (filename.length() >= 1)) {
							// get mime type for url
							MimeTypeMap mtm = MimeTypeMap.getSingleton();
							final String mimeType = mtm.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
							if ((mimeType != null) && (mimeType.length() >= 1)) {
								// The download runs first; the listener then checks that the file
								// exists and is current before building a content Uri, so a failed
								// download opens nothing.
								FileDownloadAsyncTask downloadFile = new FileDownloadAsyncTask(baseActivity, url, extension, new OnEndProgressCallBackListener() {

									@Override
									public void onProgressEnd() {
										String path = ShareHelper.getDownloadedPath(baseActivity, url, extension);
										// Check if the file downloaded properly.
										if (ShareHelper.fileExistsAndCurrent(path)) {
											Uri pdfURI = ShareHelper.getFileProviderPath(baseActivity, url,
													extension);
											baseActivity.grantUriPermission(".*", pdfURI,
													Intent.FLAG_GRANT_READ_URI_PERMISSION);
											// The read grant flag lets the chosen viewer open the
											// content Uri; from API 16 the Uri is also attached as
											// ClipData, which carries that grant through the
											// chooser.
											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											intent.setDataAndType(pdfURI, mimeType);
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
												ClipData clipData = ClipData.newUri(baseActivity.getContentResolver(),
														"",
														pdfURI);
												intent.setClipData(clipData);
											}
											baseActivity.startActivity(Intent.createChooser(intent,
													ConfigHelper.localize("open_using_message")));
										}
									}
								});
								downloadFile.execute();
							}
						}
					}
					break;
				// Builds a CSV of every story in the Session feed: the third segment is a
				// comma-separated list of data keys, used both as the header row and as the column
				// order. With "title,date" each row holds the story's title and date values as
				// strings, or "" for a missing key. The file goes to the app's external files
				// directory as export.csv and is offered through a send chooser; any exception
				// ends the action silently.
				case EMAIL_CSV:
					if (params.length > 2) {
						try {
							ABUrlEncoder.decode(params[0]);
							ABUrlEncoder.decode(params[1]);
							String fields = ABUrlEncoder.decode(params[2]);
							String[] headers = fields.split(",");
							StringWriter stringWriter = new StringWriter();
							CSVWriter csvWriter = new CSVWriter(stringWriter);
							csvWriter.writeNext(headers);
							for (FeedStoryModel storyItem : Session.getInstance().getFeedInfo().getStories()) {
								List<String> entry = new ArrayList<String>();
								Map<String, Object> itemData = storyItem.getData();
								for (int i = 0; i < headers.length; i++) {
									if (itemData.containsKey(headers[i])) {
										entry.add(itemData.get(headers[i]).toString());
									} else {
										entry.add("");
									}
								}
								csvWriter.writeNext(entry.toArray(new String[0]));
							}
							String output = stringWriter.toString();

							File file = new File(baseActivity.getBaseContext().getExternalFilesDir(null), "export.csv");
							IOHelper.writeStorage(file.getAbsolutePath(), output);
							Uri path = Uri.fromFile(file);
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/csv");
							intent.putExtra(Intent.EXTRA_STREAM, path);
							baseActivity.startActivity(Intent.createChooser(intent,
									ConfigHelper.localize("send_using_message")));
						} catch (Exception ex) {
						}
					}
					break;
				// Both share a ".pdf" attachment for the current story through ShareHelper.
				case PRINT_PDF:
				case EMAIL_PDF:
					ShareHelper helper = new ShareHelper(baseActivity, modules, false);
					helper.doShareAttachment(baseActivity, modules, story, ".pdf");
					break;
				case EXECUTE_JAVASCRIPT:
					IOHelper.clearHtmlCache(baseActivity);
					WebView webview = (WebView) baseActivity.findViewById(R.id.webview);
					if ((webview != null) && (params.length > 1)) {
						webview.loadUrl("javascript:" + params[1]);
					}
					break;
				case EXECUTE_URL:
					executeUrl(baseActivity, params);
					break;
				// Acts only when the fragment tagged "detail_fragment" is an EarthmapFragment; any
				// other detail screen ignores it.
				case FIND_ME:
					// Load the earth map fragment
					Fragment detailFragment = baseActivity.getSupportFragmentManager().findFragmentByTag("detail_fragment");
					if ((detailFragment != null) && (detailFragment instanceof EarthmapFragment)) {
						((EarthmapFragment) detailFragment).findMe();
					}
					break;
				// Decodes the route id, looks it up in Session and opens that module; an unknown
				// id shows a toast naming it instead.
				case JUMP_TO_MAPITEM:
					if (params.length > 0) {
						String routeId = ABUrlEncoder.decode(params[0]);
						Modules m = Session.getInstance().getModuleByRouteId(routeId);
						if (m != null) {
							RequestProcessor.getInstance().request(baseActivity, new RequestInfo(m, SLNavigationLocation.unknown));
						} else {
							NotificationHelper.longToast("Module " + routeId + " is not defined.");
						}
					}
					break;
				// Passes the decoded route id as the "scannerRouteId" extra; builder failures
				// become a toast.
				case LAUNCH_BARCODE_SCANNER:
					if (params.length > 0) {
						// Load custom scanner if set
						String routeId = ABUrlEncoder.decode(params[0]);
						try {
							RequestInfo ri = new RequestInfo(modules, SLNavigationLocation.unknown);
							ri.setExtraValue("scannerRouteId", routeId);
							ScannerBuilder.getInstance().build(baseActivity, ri);
						} catch (ABSystemException e1) {
							NotificationHelper.longToast("Error loading scanner");
						}
					}
					break;
				// First segment is the chat id and an optional second one a name, both passed
				// undecoded.
				case LAUNCH_CHAT:
					if (params.length > 0) {
						try {
							RequestInfo ri = new RequestInfo(modules, SLNavigationLocation.unknown);
							ri.setExtraValue("id", params[0]);
							if (params.length > 1) {
								ri.setExtraValue("name", params[1]);
							}
							ChatBuilder.getInstance().build(baseActivity, ri);
						} catch (ABSystemException e1) {
							NotificationHelper.longToast("Error loading chat");
						}
					}
					break;
				// Decodes and opens the first segment; see launchExternalBrowser.
				case LAUNCH_EXTERNAL_BROWSER:
					if (params.length > 0) {
						launchExternalBrowser(baseActivity, params[0]);
					}
					break;
				case LAUNCH_FEED_SLIDER_CONFIG:
					FeedSliderHelper.showDialog(baseActivity);
					break;
				// Gets the raw, still-encoded paramsString; launchForm splits it and decodes the
				// name itself.
				case LAUNCH_FORM:
					launchForm(baseActivity, modules, paramsString);
					break;
				// Passes the first segment to BaseActivity.modalModule undecoded.
				case LAUNCH_MODAL_MODULE:
					if (params.length > 0) {
						BaseActivity.modalModule(baseActivity, params[0]);
					}
					break;
				case LAUNCH_POLL:
					if (params.length > 0) {
						PollHelper.getInstance().buildPoll(baseActivity, params[0]);
					}
					break;
				// The creator opens with no story at position 0; the editor below opens the
				// current story at the Session's story position.
				case LAUNCH_STORY_CREATOR:
					// Load story creator
					StoryEditorBuilder.getInstance().build(baseActivity, modules, null, 0);
					break;
				case LAUNCH_STORY_EDITOR:
					// Load story editor
					StoryEditorBuilder.getInstance().build(baseActivity, modules, story, Session.getInstance().getStoryPosition());
					break;
				// launchSurvey receives the decoded string and splits it on "/" again, so a slash
				// that was encoded inside one segment becomes a separator there.
				case LAUNCH_SURVEY:
					if ((decodedParamsString != null) && (decodedParamsString.trim().length() > 0)) {
						launchSurvey(baseActivity, decodedParamsString);
					}
					break;
				// Kick off the Tutorial
				case LAUNCH_TUTORIAL:
					if ((decodedParamsString != null) && (decodedParamsString.trim().length() > 0)) {
						launchTutorial(baseActivity, decodedParamsString);
					}
					break;
				// Opens this app's store listing via launchReviewPrompt.
				case LAUNCH_UPDATE_PROMPT:
					launchReviewPrompt(baseActivity);
					break;
				// A null story gives an empty new note, unlike CREATE_NOTE, which passes the
				// current story.
				case NEW_NOTE:
					RequestInfo newNoteRequestInfo = new RequestInfo();
					newNoteRequestInfo.setModule(modules);
					NoteBuilder.buildNote(baseActivity, newNoteRequestInfo, null);
					break;
				// Moves only while the position is below the last index: with five stories,
				// position 3 moves to 4 and position 4 stays put. showStory then loads the detail
				// and navigates.
				case NEXT_ITEM:
					int currentIndex = Session.getInstance().getStoryPosition();
					FeedInfo feedInfo = Session.getInstance().getFeedInfo();
					if (currentIndex < feedInfo.getStories().size() - 1) {
						currentIndex++;
						showStory(baseActivity, modules, currentIndex, feedInfo);
					}
					break;
				// Same bound as NEXT_ITEM, but here the Session story is updated and the note
				// editor is rebuilt directly, without fetching detail through ConfigService.
				case NEXT_NOTE:
					currentIndex = Session.getInstance().getStoryPosition();
					feedInfo = Session.getInstance().getFeedInfo();
					if (currentIndex < feedInfo.getStories().size() - 1) {
						currentIndex++;
						FeedStoryModel newStory = feedInfo.getStory(currentIndex);
						Session.getInstance().setCurrentStory(currentIndex, newStory);
						RequestInfo requestInfoNextNote = new RequestInfo();
						requestInfoNextNote.setModule(modules);
						NoteBuilder.buildNote(baseActivity, requestInfoNextNote, newStory);
					}
					break;
				// Passed undecoded; playAndroidVideo decodes its first segment.
				case PLAY_ANDROID_VIDEO:
					if (!ConvertHelper.isEmpty(paramsString)) {
						playAndroidVideo(baseActivity, paramsString);
					}
					break;
				case PLAY_AUDIO:
				// The still-encoded parameter string goes to playMedia as the file name.
				case PLAY_MEDIA:
					if (!ConvertHelper.isEmpty(paramsString)) {
						playMedia(baseActivity, paramsString);
					}
					break;
				// First segment is the route id and the second is passed on as the element.
				case POP_OVER_MODULE:
					if (params.length >= 2) {
						popoverModule(baseActivity, params[0], params[1]);
					}
					break;
				// Steps back only while the position is above 0, so the first story stays put.
				case PREVIOUS_ITEM:
					currentIndex = Session.getInstance().getStoryPosition();
					feedInfo = Session.getInstance().getFeedInfo();
					if (currentIndex > 0) {
						currentIndex--;
						showStory(baseActivity, modules, currentIndex, feedInfo);
					}
					break;
				// Mirror of NEXT_NOTE, stepping back one story.
				case PREVIOUS_NOTE:
					currentIndex = Session.getInstance().getStoryPosition();
					feedInfo = Session.getInstance().getFeedInfo();
					if (currentIndex > 0) {
						currentIndex--;
						FeedStoryModel newStory = feedInfo.getStory(currentIndex);
						Session.getInstance().setCurrentStory(currentIndex, newStory);
						RequestInfo requestInfoPreviousNote = new RequestInfo();
						requestInfoPreviousNote.setModule(modules);
						NoteBuilder.buildNote(baseActivity, requestInfoPreviousNote, newStory);
					}
					break;
				// The decoded string is the title followed by one segment per option.
				case PROMPT_OPTIONS:
					if ((decodedParamsString != null) && (decodedParamsString.trim().length() > 0)) {
						promptOptions(baseActivity, decodedParamsString);
					}
					break;
				// pullFromModule shows dialogs and starts a task, so it is posted to the UI thread
				// rather than run on the caller's thread.
				case PULL_FROM_MODULE:
				case PUSH_DETAIL:
					if ((decodedParamsString != null) && (decodedParamsString.trim().length() > 0)) {
						baseActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pullFromModule(baseActivity, decodedParamsString);
							}
						});
					}
					break;
				// Same UI-thread posting for pushModule, with the raw parameter array.
				case PUSH_MODULE:
					if (params.length > 0) {
						final String[] pushParams = params;
						baseActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pushModule(baseActivity, pushParams);
							}
						});
					}
					break;
				// Logged-out users get a toast and the login screen, which is handed the whole
				// action string; logged-in users sync straight away.
				case REMOTE_BOOKMARK_SYNC:
					if (!AuthHelper.isLoggedIn()) {
						NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));
						AuthHelper.showAuth(baseActivity, "login", actionString);
					} else {
						BookmarkHelper.syncBookmarks(baseActivity);
					}
					break;
				// Stores the current story's data map in the global settings dictionary under the
				// first segment; a current story must be set.
				case SAVE_STORY_TO_GLOBAL_DICTIONARY:
					if (params.length > 0) {
						Session.getInstance().getConfig().getSettings().getGenericDictionary()
								.put(params[0], Session.getInstance().getCurrentStory().getData());
					}
					break;
				// Key and value are the first two segments, passed undecoded.
				case SAVE_VALUE_TO_GLOBAL_DICTIONARY:
					if (params.length >= 2) {
						PresetHelper.getInstance().addPreset(params[0], params[1]);
					}
					break;
				case SEND_NOTE_AS_ATTACHMENT:
					NoteBuilder.shareNoteAttachment(baseActivity, modules, story);
					break;
				case SEND_NOTE_AS_INLINE_TEXT:
					NoteBuilder.shareNote(baseActivity, modules, story);
					break;
				case SHARE_ARTICLE:
					ShareHelper shareHelper = new ShareHelper(baseActivity, modules, false);
					shareHelper.doShare();
					break;
				case SHOW_LIST:
					ActionBarBuilder.getInstance().addDetailFragment(baseActivity, new EmptyDetailFragment());
					break;
				// Uses the Session's current module rather than the one passed in, and opens the
				// map activity only when its type is "custommap".
				case SWITCH_TO_MAP:
					// get module
					Modules mod = Session.getInstance().getCurrentModule();
					if (CUSTOMMAP.equalsIgnoreCase(mod.getModuleType())) {
						Intent mapIntent = IntentFactory.getMapActivity();
						mapIntent.putExtra("requestInfo", new RequestInfo(mod, SLNavigationLocation.detail));
						baseActivity.startActivity(mapIntent);
					}
					break;
				// "welcome" in any case opens the first configured module, if there is one; any
				// other id is looked up by route, and a miss shows a toast naming the id.
				case SWITCH_TO_MODULE:
					if (params.length > 0) {
						// Get the app route id for the module to show
						String routeId = ABUrlEncoder.decode(params[0]);
						// Load the new module
						Modules m = null;
						if ("welcome".equalsIgnoreCase(routeId)) {
							if (Session.getInstance().getConfig().getModules().size() > 0) {
								m = Session.getInstance().getConfig().getModules().get(0);
							}
						} else {
							m = Session.getInstance().getModuleByRouteId(routeId);
						}
						if (m != null) {
							RequestProcessor.getInstance().request(baseActivity, new RequestInfo(m, SLNavigationLocation.unknown));
						} else {
							NotificationHelper.longToast("Module " + routeId + " is not defined.");
						}
					}
					break;
				case TOAST:
					if (params.length > 0) {
						NotificationHelper.longToast(ABUrlEncoder.decode(params[0]));
					}
					break;
				// process toggling of a bookmark
				case TOGGLE_BOOKMARK:
					boolean bookmark = BookmarkHelper.isBookmarked(baseActivity, story, modules, BookmarkType.bookmark);
					if (bookmark) {
						NotificationHelper.shortToast(ConfigHelper.localize("removing_a_bookmark_message"));
						BookmarkHelper.removeBookmark(baseActivity, story, modules, BookmarkType.bookmark);
					} else {
						NotificationHelper.shortToast(ConfigHelper.localize("adding_a_bookmark_message"));
						BookmarkHelper.addBookmark(baseActivity, story, modules, BookmarkType.bookmark);
					}
					ActionBarBuilder.getInstance().refreshMenu(baseActivity);
					break;
				// Each of these map actions passes its own index to PS2MapBuilder.toggle: 1 for
				// facilities, 2 to 4 for the resource toggles.
				case TOGGLEFACILITIES:
					PS2MapBuilder.getInstance().toggle(baseActivity, 1);
					break;
				case TOGGLEGRID:
					PS2MapBuilder.getInstance().toggleGrid(baseActivity);
					break;
				case TOGGLERESOURCE2:
					PS2MapBuilder.getInstance().toggle(baseActivity, 2);
					break;
				case TOGGLERESOURCE3:
					PS2MapBuilder.getInstance().toggle(baseActivity, 3);
					break;
				case TOGGLERESOURCE4:
					PS2MapBuilder.getInstance().toggle(baseActivity, 4);
					break;
				case TOGGLETERRAIN:
					// Load the earth map fragment
					detailFragment = baseActivity.getSupportFragmentManager().findFragmentByTag("detail_fragment");
					if ((detailFragment != null) && (detailFragment instanceof EarthmapFragment)) {
						((EarthmapFragment) detailFragment).toggleTerrain();
					}
					break;
				case TOGGLETERRITORY:
					PS2MapBuilder.getInstance().toggleControl(baseActivity);
					break;
				// The parameter string only has to be non-blank; the tweet text and user name come
				// from the current story.
				case TWITTER_FOLLOW:
					twitterFollow(baseActivity, paramsString);
					break;
				case TWITTER_REPLY:
					twitterReply(baseActivity, paramsString);
					break;
				case TWITTER_RETWEET:
					twitterRetweet(baseActivity, paramsString);
					break;
				// These values, and any action without its own case, do nothing.
				case ALERT:
				case TWEET_MESSAGE_WITH_PROMPT:
				case VIEW_COMMENTS:
				default:
					// no action
					break;
				}
			} else if (protocol == GenericActionProtocol.MAILTO) {
				MailHelper.getInstance().sendMailFromMailTo(baseActivity, actionString);
			} else if (protocol == GenericActionProtocol.TEL) {
				Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(actionString));
				baseActivity.startActivity(phoneIntent);
			}
		}
	}

	/**
	 * Creates a temporary module for the given feed settings, replacing any previous temporary module, and opens it
	 */
	public static void createNewModule(BaseActivity activity, String sModuleType, String feedUrl, String feedTitle, String subHeading, String sCacheTime,
			String sFeedFormat, String sTemplateId) {
		// Placeholders in the feed URL are filled from the current module's dictionary, so a
		// current module must be set. Cache time and template id fall back to 0 when they don't
		// parse, and the feed format to JSON when no enum name matches case-insensitively.
		String decodedSubHeading = ABUrlEncoder.decode(subHeading);
		String parsedFeedUrl = TemplateParser.getInstance().parse(feedUrl, Session.getInstance().getCurrentModule().getGenericDictionary());
		int cacheTime = ConvertHelper.stringToInt(sCacheTime, 0);
		SLFeedFormat feedFormat = SLFeedFormat.JSON;
		for (SLFeedFormat format : EnumUtils.getEnumList(SLFeedFormat.class)) {
			if (format.toString().equalsIgnoreCase(sFeedFormat)) {
				feedFormat = format;
				break;
			}
		}
		int templateId = ConvertHelper.stringToInt(sTemplateId, 0);

		Modules module = new Modules();
		// Every module made here shares id -1 and cache id "tempmodule", which is how the loop
		// below finds an earlier one.
		module.setModuleId(-1); // temp
		module.setCacheId("tempmodule");
		module.setModuleType(sModuleType);
		module.setFeedUrl(parsedFeedUrl);
		module.setFeedFormat(feedFormat);
		module.setCacheTime(cacheTime);
		module.setSubHeading(decodedSubHeading);
		module.setTemplateId(templateId);

		// Removes at most one earlier temporary module and breaks straight after the removal, so
		// the for-each loop never carries on over a list it has just changed.
		for (Modules mod : Session.getInstance().getConfig().getModules()) {
			if (module.getCacheId().equals(mod.getCacheId())) {
				Session.getInstance().getConfig().getModules().remove(mod);
				break;
			}
		}

		// Appended to the config's module list and then opened like any configured module.
		Session.getInstance().getConfig().getModules().add(module);

		RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.unknown);
		RequestProcessor.getInstance().request(activity, requestInfo);
	}

	/**
	 * Layout is survey id, an unread second segment, a third value and an encoded friendly name;
	 * at least two segments are needed. "Sat/x/y/Hi%20there" gives id "sat", third value "y" and
	 * name "Hi there". The id is lower-cased before lookup, and an id missing from the config does
	 * nothing.
	 */
	public static void launchSurvey(BaseActivity baseActivity, String param) {
		if ((param != null) && (param.trim().length() > 0)) {
			String[] params = param.split("/");
			if (params.length > 1) {
				String surveyId = params[0].toLowerCase().trim();
				String friendlyName = "";
				String thirdParam = "";
				if (params.length > 3) {
					friendlyName = ABUrlEncoder.decode(params[3].trim());
				}
				if (params.length > 2) {
					thirdParam = params[2].trim();
				}
				if (Session.getInstance().getConfig().getSurveys().containsKey(surveyId)) {
					SLSurveyModel survey = Session.getInstance().getConfig().getSurveys().get(surveyId);
					SurveyHelper.buildSurvey(baseActivity, survey, friendlyName, thirdParam);
				}
			}
		}
	}

	/**
	 * Only the first segment is used, decoded and trimmed, so a video URL must arrive with its
	 * slashes encoded: "https%3A%2F%2Fhost%2Fv.mp4" stays one segment and decodes to the full URL.
	 * It plays within the current module.
	 */
	public static void playAndroidVideo(BaseActivity baseActivity, String param) {
		if ((param != null) && (param.trim().length() > 0)) {
			String[] params = param.split("/");
			if (params.length > 0) {
				String url = ABUrlEncoder.decode(params[0].trim());
				VideoDetailBuilder.getInstance().routeTo(baseActivity, Session.getInstance().getCurrentModule(), url);
			}
		}
	}

	/**
	 * Needs a title and at least one option; the title is trimmed and each later segment becomes
	 * one option, left for buildOptions to decode.
	 */
	private void promptOptions(BaseActivity baseActivity, String param) {
		if ((param != null) && (param.trim().length() > 0)) {
			String[] params = param.split("/");
			if (params.length > 1) {
				String title = params[0].trim();
				ArrayList<String> options = new ArrayList<String>();
				for (int i = 1; i < params.length; i++) {
					options.add(params[i]);
				}
				buildOptions(baseActivity, title, options);
			}
		}
	}

	public static void buildOptions(final BaseActivity baseActivity, String title, ArrayList<String> options) {
		ArrayList<ActionItemInfo> promptOptions = new ArrayList<ActionItemInfo>();
		for (String option : options) {
			String[] parts = ABUrlEncoder.decode(option).split("\\|");
			if (parts.length == 3) {
				promptOptions.add(new ActionItemInfo(ABUrlEncoder.decode(parts[0]), ABUrlEncoder.decode(parts[1]), ABUrlEncoder.decode(parts[2])));
			}
		}
		promptOptions(baseActivity, title, promptOptions);
	}

	/**
	 * Uses the Session's current module as the module for the chosen action.
	 */
	public static void promptOptions(final BaseActivity baseActivity, String promptTitle, final List<ActionItemInfo> items) {
		promptOptions(baseActivity, Session.getInstance().getCurrentModule(), promptTitle, items);
	}

	/**
	 * Shows the items in a list dialog with a cancel button that plays a back sound; picking one
	 * dismisses the dialog and runs that item's action through handleAction with the given module,
	 * so an option can itself open another prompt.
	 */
	public static void promptOptions(final BaseActivity baseActivity, final Modules module, String promptTitle, final List<ActionItemInfo> items) {
		// Display a dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity).setNegativeButton(ConfigHelper.localize("button_cancel_message"),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						((ABApplication) baseActivity.getApplication()).playContextMedia("UI_MENU_BACK");
						dialog.dismiss();
					}
				});
		PromptOptionAdapter adapter = new PromptOptionAdapter(baseActivity, items);

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The 'which' argument contains the index position
				// of the selected item
				ActionItemInfo option = items.get(which);
				dialog.dismiss();

				// Perform the action
				ActionHandler.getInstance().handleAction(baseActivity, module, option.getAction());
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.setTitle(promptTitle);
		alertDialog.show();
	}

	/**
	 * The first segment is the route id, used undecoded, and an optional third segment supplies
	 * transition options; the second is not read here. A sound plays before the module is
	 * requested.
	 */
	public static void pushModule(final BaseActivity baseActivity, final String[] params) {
		if (params.length >= 1) {
			// play sound effect
			ABApplication application = (ABApplication) baseActivity.getApplication();
			application.playContextMedia("UI_INTERFACE_LOADOUT_OPEN");
			String routeId = params[0];
			Modules module = Session.getInstance().getModuleByRouteId(routeId);
			final RequestInfo requestInfo = new RequestInfo();
			requestInfo.setModule(module);
			requestInfo.setNavLocation(SLNavigationLocation.unknown);
			if (params.length > 2) {
				requestInfo.addTransitionOptionsFromString(params[2]);
			}

			// Load the module in separate task
			new InlineAsyncTask() {

				private ProgressDialog progressDialog;

				@Override
				protected Object doInBackground(Void... arg0) {
					// Returning a non-null result is what lets onPostExecute make the request; no
					// background work happens in this step.
					return true;
				}

				@Override
				protected void onPostExecute(Object result) {
					if (result != null) {
						RequestProcessor.getInstance().request(baseActivity, requestInfo);
					}
					if (progressDialog != null) {
						try {
							progressDialog.dismiss();
						} catch (Throwable t) {
							// progress dialog no longer showing
						}
					}
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Errors while preparing the dialog are swallowed so they can never stop the
					// request.
					try {
						if (progressDialog == null) {
							progressDialog = new ProgressDialog(baseActivity);
							progressDialog.setMessage(ConfigHelper.localize("retrieving_information_message"));
							progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progressDialog.setCancelable(false);
							progressDialog.getWindow().setGravity(Gravity.CENTER);
						} else {
							progressDialog.show();
						}
					} catch (Throwable t) {
						// progress dialog already showing
					}
				}
			}.execute();
		}
	}

	/**
	 * Request layout is route id, data key, value and an optional transition option. For
	 * "news/id/42/push" the news module's feed is searched for a story whose "id" equals "42"
	 * ignoring case, and that story then opens in detail with "push" as its transition options.
	 * Fewer than three segments, or an unknown route id, logs an error and navigates nowhere.
	 */
	public static void pullFromModule(final BaseActivity baseActivity, String request) {
		// play sound effect
		ABApplication application = (ABApplication) baseActivity.getApplication();
		application.playContextMedia("UI_INTERFACE_LOADOUT_OPEN");
		String[] parts = request.split("/");
		if (parts.length < 3) {
			Log.e(LogHelper.getLog(), "Not enough parameters to pull from module");
		} else {
			String routeId = parts[0];
			final String key = parts[1];
			final String val = parts[2];
			String stackOption = "";
			if (parts.length > 3) {
				stackOption = parts[3];
			}

			// check if module found
			final Modules module = Session.getInstance().getModuleByRouteId(routeId);
			if (module == null) {
				Log.e(LogHelper.getLog(), "Module to pull from not found.");
			} else {
				// Built from the target module's cache id and cache time for the feed fetch below.
				final CacheSettings cacheSettings = new CacheSettings(module.getCacheId(), module.getCacheTime());
				final String transitionOptions = stackOption;

				// Load the module in separate task
				new InlineAsyncTask() {
					private ProgressDialog progressDialog;
					private int storyPos;

					@Override
					protected Object doInBackground(Void... arg0) {
						FeedInfo feedInfo = new FeedInfo();
						FeedStoryModel foundStory = null;
						// Feeds are keyed by cache id; an offloaded feed is looked up by the value
						// alone through the database helper, without the key, and no feed fetch
						// happens.
						SLFeedModel feed = Session.getInstance().getConfig().getFeeds().get(module.getCacheId());
						if ((feed != null) && feed.isOffloaded()) {
							Map<String, Object> data = CrudeJsonParser.DatabaseHelper.getInstance().lookup(feed, val);
							if (data == null) {
								foundStory = null;
							} else {
								foundStory = new FeedStoryModel();
								foundStory.setData(data);
								StoryParser.addAdditionalFieldsFromTemplate(foundStory,
										Session.getInstance().getConfig().getTemplates().get(module.getTemplateId()));
							}
						} else {
							// Otherwise the feed is fetched through ConfigService; a failure is
							// logged and the scan then runs over the blank FeedInfo created above.
							try {
								// Let the ConfigService manage the feed caching
								feedInfo = ConfigService.getInstance().getFeed(baseActivity, module.getFeedUrl(), module.getCacheId(),
										module.getFeedFormat(), cacheSettings, false, module.getFeedElementPath(), feed);
							} catch (Throwable t) {
								// feed failed to load
								Log.e(LogHelper.getLog(), t.getMessage(), t);
							}

							// lookup the story
							int pos = 0;
							int storyPos = 0;
							// Compares each story's value for the key as a string, so a missing
							// key compares as "null"; a later match replaces an earlier one.
							for (FeedStoryModel story : feedInfo.getStories()) {
								Map<String, Object> data = story.getData();
								String sVal = data.get(key) + "";
								if (sVal.equalsIgnoreCase(val)) {
									foundStory = story;
									storyPos = pos;
									foundStory.setIndex(pos);
								} else {
									pos++;
								}
							}
							if (foundStory == null) {
								foundStory = null;
							} else {
								// Template fields are added first, then the detail is loaded; if
								// that fails, the list version of the story is kept.
								StoryParser.addAdditionalFieldsFromTemplate(foundStory,
										Session.getInstance().getConfig().getTemplates().get(module.getTemplateId()));
								// load the story detail
								try {
									foundStory = ConfigService.getInstance().getFeedStory(baseActivity, foundStory, storyPos, module);
								} catch (ABSystemException e) {
									// could not load story detail
								}
							}
						}
						return foundStory;
					}

					@Override
					protected void onPostExecute(Object result) {
						// A null result, from no match or a failed lookup, skips navigation and
						// only dismisses the dialog.
						if (result != null) {
							FeedStoryModel foundStory = (FeedStoryModel) result;
							Session.getInstance().setCurrentStory(foundStory.getIndex(), foundStory);
							// make sure the detail page offset is reset
							ABWebViewClient.saveOffset(ABWebViewClient.getStoryKey(), 0);

							// The Session story is set just above, and the request carries the
							// index stored on the story along with the story itself.
							RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.detail, foundStory.getIndex(), foundStory);
							requestInfo.setNavLocation(SLNavigationLocation.detail);
							requestInfo.addTransitionOptionsFromString(transitionOptions);
							RequestProcessor.getInstance().request(baseActivity, requestInfo);
						}
						if (progressDialog != null) {
							try {
								progressDialog.dismiss();
							} catch (Throwable t) {
								// progress dialog no longer showing
							}
						}
					}

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						try {
							if (progressDialog == null) {
								progressDialog = new ProgressDialog(baseActivity);
								progressDialog.setMessage(ConfigHelper.localize("retrieving_information_message"));
								progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								progressDialog.setCancelable(false);
								progressDialog.getWindow().setGravity(Gravity.CENTER);
							} else {
								progressDialog.show();
							}
						} catch (Throwable t) {
							// progress dialog already showing
						}
					}
				}.execute();
			}
		}
	}

	/**
	 * Private, so the static instance is the only one.
	 */
	private ActionHandler() {
		super();
	}

	/**
	 * Handles a universal action request using info from RequestInfo
	 * 
	 * @param baseActivity
	 * @param requestInfo
	 */
	public void handle(BaseActivity baseActivity, RequestInfo requestInfo) {
		// Get the module
		Modules module = requestInfo.getModule();
		// Get the action
		if ("genericaction".equalsIgnoreCase(module.getModuleType()) && module.getGenericDictionary().containsKey("genericAction")) {
			// For a generic action module the action comes from its "genericAction" dictionary
			// entry, with template placeholders filled from the same dictionary; a non-blank
			// result is handled and ends the method.
			String action = (String) module.getGenericDictionary().get("genericAction");
			action = TemplateParser.getInstance().parse(action, module.getGenericDictionary()); // parses out actions
																								// dynamic parameters
			if ((action != null) && (action.trim().length() > 0)) {
				// handle the action
				handleAction(baseActivity, module, action);
				return;
			}
		}
		// A generic action module without an action has nothing to show; requesting it would route back here.
		if ("genericaction".equalsIgnoreCase(module.getModuleType()))
			return;
		// Any other module type is re-requested with its navigation location reset to unknown.
		requestInfo.setNavLocation(SLNavigationLocation.unknown);
		RequestProcessor.getInstance().request(baseActivity, requestInfo);
	}

	private void launchTutorial(BaseActivity baseActivity, String finalAction) {
		// Passes the decoded parameter string on whole, with no further splitting.
		RouteHelper.routeToTutorial(baseActivity, finalAction, null);
	}

	private void launchExternalBrowser(BaseActivity baseActivity, String finalAction) {
		// An encoded web address is decoded back to its ":" and "/" characters before being opened
		// by whatever app handles ACTION_VIEW for it.
		String decoded = ABUrlEncoder.decode(finalAction);
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(decoded));
		baseActivity.startActivity(browserIntent);
	}

	private void handleNoteRemove(final BaseActivity baseActivity, final Modules modules, final FeedStoryModel story) {
		// The dialog cannot be closed with back, so the user must pick OK or Cancel.
		AlertDialog ad = new AlertDialog.Builder(baseActivity).create();
		ad.setCancelable(false);
		ad.setMessage(ConfigHelper.localize("prompt_remove_note_message"));
		ad.setButton(DialogInterface.BUTTON_POSITIVE, ConfigHelper.localize("button_ok_message"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// play sound effect
				ABApplication application = (ABApplication) baseActivity.getApplication();
				application.playContextMedia("UI_INTERFACE_LOADOUT_OPEN");
				// Delete the note
				BookmarkHelper.removeBookmark(baseActivity, story, modules, BookmarkType.note);
				dialog.dismiss();
				// After removal the note list is rebuilt for the same module so the deleted note
				// disappears; build errors are ignored.
				try {
					RequestInfo requestInfo = new RequestInfo();
					requestInfo.setModule(modules);
					requestInfo.setNavLocation(SLNavigationLocation.unknown);
					BookmarkFeedListBuilder.getInstance().build(baseActivity, requestInfo, BookmarkType.note);
				} catch (ABSystemException e) {

				}

			}
		});
		ad.setButton(DialogInterface.BUTTON_NEGATIVE, ConfigHelper.localize("button_cancel_message"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// play sound effect
				ABApplication application = (ABApplication) baseActivity.getApplication();
				application.playContextMedia("UI_MENU_BACK");
				dialog.dismiss();
			}
		});
		ad.show();
	}

	/**
	 * Determines if the given action is supported by the app
	 * 
	 * @param actionString
	 * @return true if the action is known and not unsupported
	 */
	public boolean isSupported(String actionString) {
		boolean result = false;
		if ((actionString != null) && (actionString.trim().length() != 0)) {
			GenericAction action = actionFromActionString(actionString);
			for (GenericAction item : UNSUPPORTED_ACTIONS) {
				if (item == action) {
					return result; // return false if unsupported
				}
			}
			if (action != GenericAction.UNKNOWN) {
				result = true;
			}
		}
		return result;
	}

	private void showStory(BaseActivity baseActivity, Modules modules, int currentIndex, FeedInfo feedInfo) {
		// Takes the story at the new index from the feed; if loading its detail fails, the list
		// version is used. The Session position and story are updated before the request, which
		// itself carries only the module and the detail location.
		FeedStoryModel story = feedInfo.getStory(currentIndex);
		try {
			story = ConfigService.getInstance().getFeedStory(baseActivity, story, currentIndex, modules);
		} catch (ABSystemException e) {
			// could not load story detail
		}
		Session.getInstance().setCurrentStory(currentIndex, story);
		RequestProcessor.getInstance().request(baseActivity, new RequestInfo(modules, SLNavigationLocation.detail));
	}

	/**
	 * Layout is form id, encoded friendly name and an optional third value; at least two segments
	 * are needed. "Contact/Send%20a%20note/x" gives id "contact", name "Send a note" and third
	 * value "x". The id is lower-cased before lookup, and an unknown id does nothing.
	 */
	public static void launchForm(BaseActivity baseActivity, Modules module, String param) {
		if ((param != null) && (param.trim().length() > 0)) {
			String[] params = param.split("/");
			if (params.length > 1) {
				String formId = params[0].toLowerCase().trim();
				String friendlyName = "";
				String thirdParam = "";
				if (params.length > 1) {
					friendlyName = ABUrlEncoder.decode(params[1].trim());
				}
				if (params.length > 2) {
					thirdParam = params[2].trim();
				}
				if (Session.getInstance().getConfig().getForms().containsKey(formId)) {
					SLFormModel survey = Session.getInstance().getConfig().getForms().get(formId);
					SurveyHelper.buildForm(baseActivity, module, survey, friendlyName, thirdParam, false);
				}
			}
		}
	}

	/**
	 * Builds the module straight through ModuleBuilder at the popover location instead of going
	 * through RequestProcessor; an unknown route id does nothing and build errors are logged.
	 */
	public static void popoverModule(BaseActivity baseActivity, String routeId, String element) {
		Modules module = Session.getInstance().getModuleByRouteId(routeId);
		if (module != null) {
			RequestInfo requestInfo = new RequestInfo();
			requestInfo.setModule(module);
			requestInfo.setNavLocation(SLNavigationLocation.popover);
			try {
				ModuleBuilder.getInstance().build(baseActivity, requestInfo);
			} catch (ABSystemException e) {
				// could not load module
				Log.e("actionHandler.popoverModule", e.getMessage(), e);
			}
		}
	}

	public static String updateHTMLEvents(String html) {
		if ((html != null) && (html.length() >= 1)) {
			Document doc = Jsoup.parse(html);

			// update default events to use New Actions API
			Elements hrefs = doc.select("a");
			for (Element href : hrefs) {
				if (href.hasAttr("href")) {
					String link = href.attr("href").trim();
					if ((link.toLowerCase().indexOf("evrorex://") == 0) || (link.toLowerCase().indexOf("module://") == 0)) {
						// Double quotes are backslash-escaped before encoding, since the action
						// sits inside a double-quoted JavaScript string.
						link = link.replace("\"", "\\\"");
						link = "javascript:evrorex.performAction(\"" + ABUrlEncoder.encode(link) + "\")";
						href.attr("href", link);
					}
				}
			}
			// Jsoup.parse builds a whole document, so the output is the reserialised document; any
			// "javascript:confirm(" anywhere in it is then redirected to evrorex.confirm(.
			html = doc.html().replace("javascript:confirm(", "javascript:evrorex.confirm(");
		}
		return html;
	}

	public static void twitterRetweet(BaseActivity baseActivity, String param) {
		if ((param != null) && (param.trim().length() > 0)) {
			FeedStoryModel story = Session.getInstance().getCurrentStory();
			String userName = TemplateParser.getInstance().parse("{{user.screen_name}}", story.getData());
			String text = story.getSearchField1();
			twitterFunction(baseActivity, "RT @" + userName + " " + text);
		}
	}

	/**
	 * Asks the package manager for every activity that accepts plain-text ACTION_SEND, then walks
	 * the preference list in order, so a client earlier in the list wins over one the query
	 * returned first. Package names match by prefix, and null means none of the listed clients is
	 * installed.
	 */
	public static Intent findTwitterClient(BaseActivity baseActivity) {

		// known Twitter client packages, in order of preference
		final String[] twitterApps = {
				"com.twitter.android",
				"com.twidroid",
				"com.handmark.tweetcaster",
				"com.thedeck.android"
		};
		Intent tweetIntent = new Intent(Intent.ACTION_SEND);
		tweetIntent.setType("text/plain");

		final PackageManager packageManager = baseActivity.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

		for (int i = 0; i < twitterApps.length; i++) {
			for (ResolveInfo resolveInfo : list) {
				String packageName = resolveInfo.activityInfo.packageName;
				if ((packageName != null) && packageName.startsWith(twitterApps[i])) {
					tweetIntent.setPackage(packageName);
					return tweetIntent;
				}
			}
		}
		return null;
	}

	/**
	 * Catches ActivityNotFoundException so a device without a store app gets a toast instead of a
	 * crash.
	 */
	public static void intentMarket(BaseActivity baseActivity, String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		Uri u = Uri.parse(url);
		i.setData(u);
		try {
			baseActivity.startActivity(i);
		} catch (ActivityNotFoundException ex) {
			NotificationHelper.longToast(ConfigHelper.localize("cannot_launch_google_play_message"));
		}
	}

	/**
	 * Sends the text to the client found by findTwitterClient; with none, a dialog offers a store
	 * search for one, and Cancel just closes it.
	 */
	public static void twitterFunction(final BaseActivity baseActivity, String text) {

		Intent intentTwitter = findTwitterClient(baseActivity);
		if (intentTwitter != null) {
			intentTwitter.putExtra(Intent.EXTRA_TEXT, text);
			baseActivity.startActivity(intentTwitter);
		} else {
			Log.d("twitter", "Catch exception");
			new AlertDialog.Builder(baseActivity).setTitle("Twitter client")

			.setMessage(ConfigHelper.localize("no_twitter_client_installed_message"))

			.setNegativeButton(ConfigHelper.localize("button_cancel_message"), null)

			.setPositiveButton(ConfigHelper.localize("button_ok_message"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// play sound effect
					ABApplication application = (ABApplication) baseActivity.getApplication();
					application.playContextMedia("UI_INTERFACE_LOADOUT_OPEN");
					ActionHandler.intentMarket(baseActivity, "market://search?q=twitter");
				}
			}).show();
		}
	}

	public static void twitterReply(BaseActivity baseActivity, String param) {
		if ((param != null) && (param.trim().length() > 0)) {
			FeedStoryModel story = Session.getInstance().getCurrentStory();
			String userName = TemplateParser.getInstance().parse("{{user.screen_name}}", story.getData());
			String text = story.getSearchField1();
			twitterFunction(baseActivity, "@" + userName + " " + text);
		}
	}

	/**
	 * Opens the follow page for the current story's screen name in whatever app handles
	 * ACTION_VIEW; the parameter only has to be non-blank.
	 */
	public static void twitterFollow(BaseActivity baseActivity, String param) {
		if ((param != null) && (param.trim().length() > 0)) {
			FeedStoryModel story = Session.getInstance().getCurrentStory();
			String username = TemplateParser.getInstance().parse("{{user.screen_name}}", story.getData());
			Intent followIntent = new Intent(Intent.ACTION_VIEW);
			String url = "https://twitter.com/intent/follow?screen_name=" + username;
			followIntent.setData(Uri.parse(url));
			baseActivity.startActivity(followIntent);
		}
	}

	/**
	 * Blank names are ignored; otherwise the name goes straight to the application's
	 * playPauseMedia.
	 */
	public static void playMedia(BaseActivity baseActivity, String filename) {
		if ((filename != null) && (filename.trim().length() > 0)) {
			ABApplication application = (ABApplication) baseActivity.getApplication();
			application.playPauseMedia(filename);
		}
	}

	public static void executeUrl(BaseActivity baseActivity, String[] params) {
		if (params.length >= 1) {
			final String url = ABUrlEncoder.decode(params[0]);
			final String initialToast;
			if (params.length > 1) {
				initialToast = ABUrlEncoder.decode(params[1]);
			} else {
				initialToast = "";
			}
			final String sentToast;
			if (params.length > 2) {
				sentToast = ABUrlEncoder.decode(params[2]);
			} else {
				sentToast = "";
			}
			final String errorMessage;
			if (params.length > 3) {
				errorMessage = ABUrlEncoder.decode(params[3]);
			} else {
				errorMessage = "";
			}
			// Run the request in the background - if an exception occurs show the error toast
			new InlineAsyncTask() {
				@Override
				protected Object doInBackground(Void... arg0) {
					try {
						if (initialToast.length() > 0) {
							NotificationHelper.shortToast(initialToast);
						}
						String response = HttpClientHelper.getInstance().getDataAsString(url);
						if (sentToast.length() > 0) {
							NotificationHelper.shortToast(sentToast);
						}
						Log.d("executeUrl", url + "->" + response);
					} catch (ABSystemException e) {
						if (errorMessage.length() > 0) {
							NotificationHelper.shortToast(errorMessage);
						}
						Log.e("handleAction", e.getMessage(), e);
					}
					// The result is always null, and onPostExecute does nothing with it.
					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
				}
			}.execute();
		}
	}

	public static void launchReviewPrompt(BaseActivity baseActivity) {
		baseActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + baseActivity.getPackageName())));
	}

	@SuppressWarnings("deprecation")
	public static void addCalendarEvent(BaseActivity baseActivity, String request) {
		// Shows the toast first, then passes the raw parameter string to CalendarHelper.
		NotificationHelper.shortToast(ConfigHelper.localize("adding_to_calendar_message"));
		CalendarHelper.addCalendarEvent(baseActivity, request);
	}

}
