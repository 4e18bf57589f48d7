/*
 * Lists the apps that can receive shared text or an image, and sends the user's choice to one of
 * them, either through the system chooser in show or by starting the picked app directly in share.
 * Builder.create copies its settings into a new instance and runs init, which collects mail
 * handlers first and then builds iAppList. Preferred targets go first in iAppList, then the email
 * entry, then the remaining ACTION_SEND handlers sorted by label. show turns each entry into an
 * intent and reports the outcome through a listener held in a static field. That static listener,
 * like appsSharingList, is shared by every instance.
 */
package com.evvofen.writer.internal.view;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.utils.ToastCentered;
import com.evvofen.writer.internal.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class ShareUsingBottomSheet {
    /**
     * Package names of the activities that answer ACTION_SENDTO on a bare mailto: URI.
     * initShareIntent uses it to keep these apps out of the generic list, since the single
     * EMAIL_TAG entry stands for them, and addUriPermissionForEmailApps grants each of them read
     * access to the image.
     */
    ArrayList<String> iMailApps;
    private static final String TAG;
    static{
        TAG = ShareUsingBottomSheet.class.getSimpleName();
    }
    /**
     * Returns the static listener, which every Builder.create call overwrites, even with null. It
     * therefore belongs to the most recently created instance, not to any particular one.
     */
    public static GingerShareTextDialogListener getGingerShareTextDialogListener()
    {
        return iListener;
    }

    private DismissListener iDismissListener;
    private IBinder iToken;
    private String iDialogTitle = "Share with:";
    private final Context iContext;
    /**
     * Static, so one listener serves every instance, and a later create replaces it for instances
     * built earlier.
     */
    private static GingerShareTextDialogListener iListener;
    private String iText;
    private String iSubject;
    private String iPresentingTool;
    private String iTextMail;
    private Uri iImageUri;
    private String iUrl;
    private String iImageUrl;

    /**
     * Left null when the context is null. init uses it straight away through getEmailApps, so
     * create needs a non-null context.
     */
    private PackageManager iPackageManager = null;

    /**
     * When true, every ACTION_SEND intent built in show carries iImageUrl as EXTRA_TEXT with type
     * text/plain, and iText and iImageUri are ignored for those targets.
     */
    private boolean iIsGif = false;


    /**
     * Shared by all instances and replaced on each initAppSharingList call. initShareIntent then
     * changes it in place: it removes the preferred packages and sorts what is left by label.
     */
    public static ArrayList<ResolveInfo> appsSharingList;


    /**
     * Called from the bottom sheet's dismissed callback, with the helper's flag saying whether a
     * share happened before dismissal.
     */
    public interface DismissListener {

        void dismissed(boolean shared);
    }

    public interface SharedViaOpenGraphListener {

        void shared(String presentingTool, String bundleId);
    }

    /**
     * Order matters: show makes the last entry the chooser's main target, and showBottomSheet maps
     * a picked position straight back to an index in this list.
     */
    ArrayList<BottomSheetShareHelper.AppShareItem> iAppList = new ArrayList<BottomSheetShareHelper.AppShareItem>();

    /**
     * TALK, WHATSAPP and FACEBOOK_MESSENGER must stay equal to the literal keys initShareIntent
     * puts into its table, or the later containsKey lookups would miss.
     */
    final String GOOGLE_PLUS = "plus";
    final String VIBER_APP = "com.viber.voip";
    final String TALK = "com.google.android.talk";
    final String HANGOUTS = "hangouts";
    final String TWITTER = "twitter";
    final String WHATSAPP = "whatsapp";
    final String FACEBOOK_MESSENGER = "com.facebook.orca";
    final String COPY_TO_CLIPBOARD = "com.google.android.apps.docs";
    /**
     * Tags stored in AppShareItem.mTag. show and share branch on them, and an item with no tag is
     * treated as a plain app target.
     */
    public static final String FACEBOOK_TAG = "facebook";
    public static final String EMAIL_TAG = "email";
    public static final String COPY_TO_CLIPBOARD_TAG = "copytoclip";
    public static String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    /**
     * Extras added only to the intent for the FACEBOOK_MESSENGER package in show.
     */
    String EXTRA_PROTOCOL_VERSION = "com.facebook.orca.extra.PROTOCOL_VERSION";
    String EXTRA_APP_ID = "com.facebook.orca.extra.APPLICATION_ID";
    int PROTOCOL_VERSION = 20150314;
    /**
     * When true, addUriPermissionForEmailApps logs every package it grants access to.
     */
    private static final boolean DBG = true;
    private boolean iShareJustLinkToFacebook = false;
    private FBGingerOpenGraphObject iFbGingerOpenGraphObject = null;
    private CallbackManager iFacebookCallback = null;
    private boolean iInShareAppMode;
    private boolean iOpenGraphFlag = false;
    final String COPY_TO_CLIPBOARD_ACTIVITY = "com.google.android.apps.docs.app.SendTextToClipboardActivity";

    /**
     * Private, so instances come only from Builder.create, which also calls init.
     */
    private ShareUsingBottomSheet(Context context) {
        iContext = context;
        if (iContext != null) {
            iPackageManager = iContext.getPackageManager();
        }
    }

    /**
     * Rebuilds iMailApps from the activities that answer a mailto: ACTION_SENDTO. A package with
     * several such activities appears more than once, which is harmless for contains and only
     * repeats a grant.
     */
    private void getEmailApps() {
        PackageManager packageManager = iPackageManager;
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        List<ResolveInfo> activitiesForEmail = packageManager.queryIntentActivities(emailIntent, 0);
        iMailApps = new ArrayList<>();
        for (ResolveInfo info : activitiesForEmail) {
            String packageName = info.activityInfo.packageName;
            iMailApps.add(packageName);
        }
    }

    /**
     * Returns false for every package until getEmailApps has filled iMailApps.
     */
    private boolean isEmailApp(String packageName) {
        if (iMailApps != null) {
            return iMailApps.contains(packageName);
        }
        return false;
    }


    /**
     * Set only by showBottomSheet, so dismiss does nothing until the sheet has been shown.
     */
    BottomSheetShareHelper mSheetHelper;

    /**
     * Collects the settings and hands them over in create. The Boolean fields are unboxed when
     * copied, so setOpenGraph must not be given a null flag or create throws NullPointerException.
     */
    public static class Builder  {
        private GingerShareTextDialogListener iListener;
        private String iText;
        private String iSubject;
        private String iPresentingTool;
        private String iTextMail;
        private Uri iImageUri;
        private String iImageUrl;
        private String iUrl;
        private Boolean iOpenGraphFlag = false;
        private FBGingerOpenGraphObject iFbGingerOpenGraphObject;
        private CallbackManager iFacebookCallback;
        private Boolean iInShareAppMode = false;
        private DismissListener iDismissListener;
        private boolean iShareJustLinkToFacebook;
        private IBinder iToken;
        private String iDialogTitle;
        private boolean iIsGif = false;

        private final Context mContext;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setGingerShareTextDialogListener(GingerShareTextDialogListener l) {
            iListener = l;
            return this;
        }

        public Builder setText(String text) {
            iText = text;
            return this;
        }

        public Builder setSubject(String subject) {
            iSubject = subject;
            return this;
        }

        public Builder setPresentingTool(String tool) {
            iPresentingTool = tool;
            return this;
        }

        public Builder setTextMail(String textMail) {
            iTextMail = textMail;
            return this;
        }

        public Builder setImageUri(Uri imageUri) {
            iImageUri = imageUri;
            return this;
        }

        public Builder setImageUrl(String imageUrl) {
            iImageUrl = imageUrl;
            return this;
        }

        public Builder setThemeUrl(String url) {
            iUrl = url;
            return this;
        }

        public Builder setOpenGraph(Boolean flag, FBGingerOpenGraphObject fbGingerOpenGraphObject) {
            iOpenGraphFlag = flag;
            iFbGingerOpenGraphObject = fbGingerOpenGraphObject;
            return this;
        }

        public Builder setFacebookCallback(CallbackManager callback) {
            iFacebookCallback = callback;
            return this;
        }

        public Builder setInShareAppMode(boolean isInShareAppMode) {
            iInShareAppMode = isInShareAppMode;
            return this;
        }

        public Builder setOnCancelListener(DismissListener dismissListener) {
            iDismissListener = dismissListener;
            return this;
        }

        public Builder setShareJustLinkToFacebook(boolean shareJustLinkToFacebook) {
            iShareJustLinkToFacebook = shareJustLinkToFacebook;
            return this;
        }

        public Builder setToken(IBinder token) {
            iToken = token;
            return this;
        }

        public Builder setDialogTitle(String s) {
            iDialogTitle = s;
            return this;
        }

        public Builder setIsGif(boolean isGif) {
            iIsGif = isGif;
            return this;
        }

        /**
         * Assigns the static listener before anything else, which changes it for earlier instances
         * too. It then runs init, so the package-manager queries happen on the thread that calls
         * create.
         */
        public ShareUsingBottomSheet create() {
            ShareUsingBottomSheet accShareText = new ShareUsingBottomSheet(mContext);
            ShareUsingBottomSheet.iListener = iListener;
            accShareText.iText = iText;
            accShareText.iSubject = iSubject;
            accShareText.iPresentingTool = iPresentingTool;
            accShareText.iTextMail = iTextMail;
            accShareText.iImageUri = iImageUri;
            accShareText.iImageUrl = iImageUrl;
            accShareText.iUrl = iUrl;
            accShareText.iIsGif = iIsGif;
            accShareText.iOpenGraphFlag = iOpenGraphFlag;
            accShareText.iFbGingerOpenGraphObject = iFbGingerOpenGraphObject;
            accShareText.iFacebookCallback = iFacebookCallback;
            accShareText.iInShareAppMode = iInShareAppMode;
            accShareText.iDismissListener = iDismissListener;
            accShareText.iShareJustLinkToFacebook = iShareJustLinkToFacebook;
            accShareText.iToken = iToken;

            accShareText.iDialogTitle = iDialogTitle;
            accShareText.init();
            return accShareText;
        }

    }

    /**
     * getEmailApps must run first: initShareIntent's isEmailApp filter reads iMailApps. In the
     * reverse order, mail apps would be listed both under the email entry and on their own.
     */
    private void init() {
        getEmailApps();
        initShareIntent();
    }


    /**
     * Fills iAppList in this order: the TALK app, the Facebook entry, the WHATSAPP app, the
     * FACEBOOK_MESSENGER app, the email entry, and then the remaining handlers. The remaining
     * handlers are sorted by label, and entries that are mail apps or that fail the permission
     * check are dropped. For example, with handlers "Zed" (com.alpha), "Ann" (com.beta) and a mail
     * client com.mailer, and no image, the list is Facebook, email, Ann, Zed.
     */
    public void initShareIntent() {
        initAppSharingList(iContext);
        Log.i(TAG, appsSharingList.size() + " applications that support text send:");
        Hashtable<String, ResolveInfo> appSharingUnits = new Hashtable<String, ResolveInfo>();

        Iterator<ResolveInfo> iterator = appsSharingList.iterator();
        while (iterator.hasNext()) {
            ResolveInfo ri = iterator.next();
            String packageName = ri.activityInfo.packageName;
            // Matching is by substring. A package that matches several keys is filed only under
            // the first branch it reaches. If two packages match the same key, both are removed
            // but only the last one kept in the table reaches iAppList.
            if (packageName.contains("whatsapp")) {
                appSharingUnits.put("whatsapp", ri);
                iterator.remove();
            } else if (packageName.contains("com.google.android.talk")) {
                appSharingUnits.put("com.google.android.talk", ri);
                iterator.remove();
            } else if (packageName.contains("hangouts")) {
                appSharingUnits.put("hangouts", ri);
                iterator.remove();
            } else if (packageName.contains(FACEBOOK_MESSENGER)) {
                appSharingUnits.put(FACEBOOK_MESSENGER, ri);
                iterator.remove();
            }
        }

        // Reset rather than appended to, so a second call rebuilds the list.
        iAppList = new ArrayList<BottomSheetShareHelper.AppShareItem>();
        if (appSharingUnits.containsKey(TALK)) {
            BottomSheetShareHelper.AppShareItem talkList = new BottomSheetShareHelper.AppShareItem(null, appSharingUnits.get(TALK));
            iAppList.add(talkList);
        }

        // The Facebook entry is left out only when an image is set, only the link is not being
        // shared, and ShareDialog reports that it cannot show photo content.
        if (iShareJustLinkToFacebook || ( iImageUri == null) || ShareDialog.canShow(SharePhotoContent.class)) {
            BottomSheetShareHelper.AppShareItem facebookList = new BottomSheetShareHelper.AppShareItem(FACEBOOK_TAG, null);
            iAppList.add(facebookList);
        }

        if (appSharingUnits.containsKey(WHATSAPP)) {
            BottomSheetShareHelper.AppShareItem open = new BottomSheetShareHelper.AppShareItem(null, appSharingUnits.get(WHATSAPP));
            iAppList.add(open);
        }

        if (appSharingUnits.containsKey(FACEBOOK_MESSENGER)) {
            BottomSheetShareHelper.AppShareItem openList = new BottomSheetShareHelper.AppShareItem(FACEBOOK_MESSENGER, appSharingUnits.get(FACEBOOK_MESSENGER));
            iAppList.add(openList);
        }

        // Added unconditionally, so iAppList is never empty, and show can always remove its last
        // intent.
        BottomSheetShareHelper.AppShareItem emailList = new BottomSheetShareHelper.AppShareItem(EMAIL_TAG, null);
        iAppList.add(emailList);

        // Drop null entries before sorting by label
        appsSharingList.removeAll(Collections.singleton(null));
        // Items with a null label sort after labelled ones. String.compareTo is case-sensitive, so
        // "Zed" sorts before "apple".
        Collections.sort(appsSharingList, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                String t1 = Objects.toString(lhs.loadLabel(iPackageManager), null);
                String t2 = Objects.toString(rhs.loadLabel(iPackageManager), null);
                if (t1 == null) {
                    return 1;
                } else if (t2 == null) {
                    return -1;
                }
                return t1.compareTo(t2);
            }


        });


        // An entry is skipped when its activity declares a non-empty permission that the package
        // manager says the activity's own package does not hold. Mail apps are skipped as well
        // because the email entry already covers them.
        for (ResolveInfo resolveInfo : appsSharingList) {
            if (resolveInfo != null && !(!com.evvofen.writer.internal.utils.Utils.isEmpty(resolveInfo.activityInfo.permission)
                    && iPackageManager.checkPermission(resolveInfo.activityInfo.permission, resolveInfo.activityInfo.packageName) == PackageManager.PERMISSION_DENIED)) {
                if (!isEmailApp(resolveInfo.activityInfo.packageName)) {
                    BottomSheetShareHelper.AppShareItem openList = new BottomSheetShareHelper.AppShareItem(null, resolveInfo);
                    iAppList.add(openList);
                }
            }
        }

    }

    /**
     * Static, and it uses the application context's package manager. Each call overwrites the list
     * that every instance shares.
     */
    public static void initAppSharingList(Context context) {
        Intent intentNewShare = new Intent(Intent.ACTION_SEND);
        intentNewShare.setType("text/plain");
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        appsSharingList = (ArrayList<ResolveInfo>) packageManager.queryIntentActivities(intentNewShare, 0);
    }

    /**
     * Builds one LabeledIntent per iAppList entry. Tagged entries, apart from FACEBOOK_MESSENGER,
     * are routed to this app's ShareHelperActivity with the share data in extras. Untagged entries
     * target their resolved activity directly. The last intent becomes the chooser's target and
     * the rest go in front of it, so for [Facebook, email, Ann, Zed], Zed is the target.
     */
    public void show() {

        // The email entry passes the image only as a string extra to the helper activity, so read
        // access is granted to each mail package before the chooser opens.
        addUriPermissionForEmailApps();

        Intent intent = null;

        String packageName = iContext.getApplicationContext().getPackageName();
        List<LabeledIntent> shareIntentMore = new ArrayList<LabeledIntent>();
        for (BottomSheetShareHelper.AppShareItem item : iAppList) {

            // Entries with no tag, namely the TALK, WHATSAPP and generic ones, fall through to the
            // direct ACTION_SEND branch below.
            String tag = item.mTag;
            if (!com.evvofen.writer.internal.utils.Utils.isEmpty(tag)) {
                if (tag.equals(EMAIL_TAG)) {
                    // The explicit component points at this app's own helper activity. The image
                    // URI travels as the string extra "imageuri", not as EXTRA_STREAM, so no grant
                    // goes with this intent.
                    intent = new Intent(com.evvofen.writer.internal.utils.Utils.addPackagePrefix(iContext, ".SEND_MAIL"));
                    intent.setDataAndType(Uri.parse("share_mail"), "text/plain");
                    intent.setPackage(packageName);
                    intent.setComponent(new ComponentName(packageName, "com.evvofen.writer.app.activities.ShareHelperActivity"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("text", iText);
                    intent.putExtra("text_mail", iTextMail);
                    intent.putExtra("subject", iSubject);

                    if (iImageUri != null) {
                        intent.putExtra("imageuri", iImageUri.toString());
                    }
                    intent.putExtra("presenting_tool", iPresentingTool);
                    LabeledIntent labeledIntent = new LabeledIntent(intent, packageName, iContext.getResources().getString(R.string.lbl_share_email_apps), R.drawable.email_icon);
                    shareIntentMore.add(labeledIntent);
                } else if (tag.equals(FACEBOOK_TAG)) {
                    // Carries every Facebook-related setting, and adds the six open graph fields
                    // only when an object was supplied through setOpenGraph.
                    intent = new Intent(com.evvofen.writer.internal.utils.Utils.addPackagePrefix(iContext, ".SEND_FACEBOOK"));
                    intent.setDataAndType(Uri.parse("share_facebook"), "text/plain");
                    intent.setPackage(packageName);
                    intent.setComponent(new ComponentName(packageName, "com.evvofen.writer.app.activities.ShareHelperActivity"));
                    intent.putExtra("in_share_app_mode", iInShareAppMode);
                    intent.putExtra("opengraph_flag", iOpenGraphFlag);
                    intent.putExtra("share_just_link", iShareJustLinkToFacebook);
                    intent.putExtra("presenting_tool", iPresentingTool);
                    intent.putExtra("text", iText);
                    intent.putExtra("subject", iSubject);
                    intent.putExtra("image_url", iImageUrl);
                    intent.putExtra("url", iUrl);
                    if (iImageUri != null) {
                        intent.putExtra("imageuri", iImageUri.toString());
                    }
                    if (iFbGingerOpenGraphObject != null) {
                        intent.putExtra("opengraph_action", iFbGingerOpenGraphObject.action);
                        intent.putExtra("opengraph_description", iFbGingerOpenGraphObject.description);
                        intent.putExtra("opengraph_image_url", iFbGingerOpenGraphObject.imageUrl);
                        intent.putExtra("opengraph_object", iFbGingerOpenGraphObject.object);
                        intent.putExtra("opengraph_title", iFbGingerOpenGraphObject.title);
                        intent.putExtra("opengraph_url", iFbGingerOpenGraphObject.url);

                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    LabeledIntent labeledIntent = new LabeledIntent(intent, packageName, iContext.getResources().getString(R.string.lbl_share_facebook), R.drawable.fb_icon_for_dialog);
                    shareIntentMore.add(labeledIntent);
                } else if (tag.equals(COPY_TO_CLIPBOARD_TAG)) {
                    intent = new Intent(com.evvofen.writer.internal.utils.Utils.addPackagePrefix(iContext, ".SEND_CLIPBOARD"));
                    intent.setDataAndType(Uri.parse("share_clipboard"), "text/plain");
                    intent.setPackage(packageName);
                    intent.setComponent(new ComponentName(packageName, "com.evvofen.writer.app.activities.ShareHelperActivity"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("text", iText);
                    if (iImageUri != null) {
                        intent.putExtra("imageuri", iImageUri.toString());
                    }
                    if (iUrl != null) {
                        intent.putExtra("url", iUrl);
                    }
                    intent.putExtra("presenting_tool", iPresentingTool);
                    LabeledIntent labeledIntent = new LabeledIntent(intent, packageName, iContext.getResources().getString(R.string.lbl_share_copy_to_clipboard), R.drawable.copytoclipboard_icon_for_dialog);
                    shareIntentMore.add(labeledIntent);
                } else if (tag.equals(FACEBOOK_MESSENGER)) {
                    // This entry has both a tag and a ResolveInfo. It targets that activity
                    // directly, like an untagged entry, but the image is attached only under the
                    // presenting-tool rules below.
                    ResolveInfo info = item.mInfo;
                    String appPackage = info.activityInfo.packageName;


                    intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setPackage(appPackage);
                    ComponentName cn = new ComponentName(appPackage, info.activityInfo.name);
                    intent.setComponent(cn);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (iIsGif) {
                        intent.putExtra(Intent.EXTRA_TEXT, iImageUrl);
                        intent.setType("text/plain");
                    } else {
                        intent.putExtra(Intent.EXTRA_TEXT, iText);
                        if (iImageUri != null) {
                            // Theme/pack links and in-app messages are shared without the image
                            boolean grantUriPermission = true;
                            // The image is withheld for "TouchBeamIAM" in every case. For
                            // "ShareTheme" and "ShareThemePack" it is withheld only when iUrl
                            // contains the matching path. For example, "ShareTheme" with an iUrl
                            // outside the themes path still gets the grant and EXTRA_STREAM.
                            if (iPresentingTool != null) {
                                if (iPresentingTool.equals("ShareTheme")) {
                                    if (iUrl != null && iUrl.contains("http://www.appmaker.example/themes/")) {
                                        grantUriPermission = false;
                                    }
                                }
                                if (iPresentingTool.equals("ShareThemePack")) {
                                    if (iUrl != null && iUrl.contains("http://www.appmaker.example/packs/")) {
                                        grantUriPermission = false;
                                    }
                                }
                                if (iPresentingTool.equals("TouchBeamIAM")) {
                                    grantUriPermission = false;
                                }
                            }
                            if (grantUriPermission) {
                                iContext.grantUriPermission(appPackage, iImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.putExtra(Intent.EXTRA_STREAM, iImageUri);
                                intent.setType("image/*");
                            }

                        } else {
                            intent.setType("text/plain");
                        }
                    }
                    // Added in both the gif and non-gif cases, after the type has been chosen.
                    intent.putExtra(EXTRA_PROTOCOL_VERSION, PROTOCOL_VERSION);
                    intent.putExtra(EXTRA_APP_ID, FACEBOOK_APP_ID);
                    // Icon 0 and a label taken from the package manager, unlike the tagged
                    // entries, which use this app's string and drawable resources.
                    LabeledIntent labeledIntent = new LabeledIntent(intent, appPackage, info.loadLabel(iPackageManager), 0);
                    shareIntentMore.add(labeledIntent);
                }
            } else {
                // When an image is set, read access is granted to this package while the list is
                // being built, which is before the user has picked anything. So every listed app
                // receives a grant.
                ResolveInfo info = item.mInfo;
                String appPackage = info.activityInfo.packageName;


                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setPackage(appPackage);
                ComponentName cn = new ComponentName(appPackage, info.activityInfo.name);
                intent.setComponent(cn);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The gif case comes first, so a set iImageUri is ignored whenever iIsGif is true.
        if (iIsGif) {
            intent.putExtra(Intent.EXTRA_TEXT, iImageUrl);
            intent.setType("text/plain");
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, iText);
            if (iImageUri != null) {
                iContext.grantUriPermission(appPackage, iImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, iImageUri);
                intent.setType("image/*");

            } else {
                intent.setType("text/plain");
            }
        }
                LabeledIntent labeledIntent = new LabeledIntent(intent, appPackage, info.loadLabel(iPackageManager), 0);
                shareIntentMore.add(labeledIntent);
            }
        }

        // With the receiver, the chosen component comes back through mIntentChooserReceiver, and
        // the listener is told after the choice. Without it, the choice is unknown, so the
        // listener gets "more" as soon as the chooser starts.
        boolean useIntentChooserReceiver = useIntentChooserReceiver();
        Intent chooserIntent;
        if (useIntentChooserReceiver) {
            iContext.registerReceiver(mIntentChooserReceiver, new IntentFilter("intent_chooser_receive"));
            Intent receiver = new Intent("intent_chooser_receive");
            receiver.putExtra("test", "test");
            // The broadcast goes to the action that mIntentChooserReceiver was just registered
            // for. The receiver unregisters itself when the broadcast arrives.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(iContext, 0, receiver, PendingIntent.FLAG_UPDATE_CURRENT);
            // The last intent is used as the chooser's target, the rest are passed as initial intents
            chooserIntent = Intent.createChooser(shareIntentMore.remove(shareIntentMore.size() - 1), iDialogTitle, pendingIntent.getIntentSender());
        } else {
            // The last intent is used as the chooser's target, the rest are passed as initial intents
            chooserIntent = Intent.createChooser(shareIntentMore.remove(shareIntentMore.size() - 1), iDialogTitle);
        }

        // Attach our Intent items to the chooser
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Placed ahead of the target in the chooser. The array is built after the remove, so the
        // target is not listed twice.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntentMore.toArray(new Parcelable[0]));
        iContext.startActivity(chooserIntent);
        if (!useIntentChooserReceiver) {
            if (iListener != null) {
                iListener.TextSharedViaApp("more", iPresentingTool);
            }
        }

    }

    /**
     * Returns early when there is no image or when getEmailApps has not run. Otherwise it grants
     * every mail package read access to iImageUri.
     */
    private void addUriPermissionForEmailApps() {
        if (iImageUri == null){
            Log.d(TAG, "imageUri null, can't add permission to email app");
            return;
        }
        if (iMailApps == null){
            return;
        }

        for (String mailPackage : iMailApps) {
            iContext.grantUriPermission(mailPackage, iImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (DBG) {
                Log.d(TAG, "adding uri permission for: "+mailPackage);
            }
        }
    }

    /**
     * Passes iAppList to the helper, and a selected position is used as an index back into this
     * same list. The helper therefore has to present the items in iAppList's order.
     */
    private void showBottomSheet() {

        mSheetHelper = new BottomSheetShareHelper(iContext, iAppList, new BottomSheetShareHelper.ShareViaAppChosenListener() {
            @Override
            public void appSelected(int position) {
                share(iAppList.get(position));
            }

            @Override
            public void dismissed(int position, boolean shared) {
                if (iDismissListener != null) {
                    iDismissListener.dismissed(shared);
                }
            }
        }, iToken);
        mSheetHelper.show();
    }

    /**
     * An entry with a ResolveInfo, including the FACEBOOK_MESSENGER one, is started directly.
     * Every entry that initShareIntent makes has either a ResolveInfo or a tag, so mTag is not
     * null when it is reached here.
     */
    private void share(final BottomSheetShareHelper.AppShareItem item) {
        if(item.mInfo != null){
            shareToAppCustom(item.mInfo);
        }else if(item.mTag.equals(EMAIL_TAG)){
            openEmailApp();
        }else if (item.mTag.equals(FACEBOOK_TAG)){
        }
    }

    /**
     * Case-insensitive substring test on Build.BRAND.
     */
    public static boolean isKindleDevice() {
        return Build.BRAND.toLowerCase().contains("amazon");
    }

    /**
     * On devices matched by isKindleDevice, newlines become "<br>". The fields themselves are
     * rewritten, for example "a\nb" becomes "a<br>b", so later uses of iText see the converted
     * text. iTextMail is preferred as the body when it is set. If no activity handles the intent,
     * a toast is shown and the listener is not notified.
     */
    private void openEmailApp() {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);

            if (isKindleDevice()) {
                if (iText.contains("\n")) {
                    iText = iText.replace("\n", "<br>");
                }
                if (iTextMail != null) {
                    iTextMail = iTextMail.replace("\n", "<br>");
                }
            }

            if (iTextMail != null) {
                intent.putExtra(Intent.EXTRA_TEXT, iTextMail);
            } else {
                intent.putExtra(Intent.EXTRA_TEXT, iText);
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, iSubject);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.setData(Uri.parse("mailto:")); // only email apps should handle this
            if (iImageUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, iImageUri);
            }
            iContext.startActivity(intent);
            if (iListener != null) {
                iListener.TextSharedViaApp("email", iPresentingTool);
            }
        } catch (ActivityNotFoundException ex) {
            ToastCentered.makeText(iContext, R.string.toast_email_app_does_not_found, Toast.LENGTH_LONG).show();
        }
    }

    private void shareToAppCustom(ResolveInfo info) {
        if (info == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra(Intent.EXTRA_TEXT, iText);

        intent.setPackage(info.activityInfo.packageName);
        intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        boolean sharedWithImage = false;
        if (iImageUri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, iImageUri);
            intent.setType("image/*");
            try {
                iContext.startActivity(intent);
                sharedWithImage = true;
            } catch (Throwable e) {
                // If sharing with the image fails, fall back to sharing the text only
                intent.removeExtra(Intent.EXTRA_STREAM);
                Log.e(TAG, "Failes to share a theme with image", e);
            }
        }
        if (!sharedWithImage) {
            intent.setType("text/plain");
            try {
                iContext.startActivity(intent);
            } catch (Throwable e) {
                Log.e(TAG, "Failed to share to " + info.activityInfo.packageName, e);
                Toast.makeText(iContext, "Failed to share", Toast.LENGTH_SHORT).show();
            }
        }
        if (iListener != null) {
            iListener.TextSharedViaApp(info.activityInfo.packageName,iPresentingTool);
        }
    }

    public void dismiss() {
        if (mSheetHelper != null) {
            mSheetHelper.dismiss();
        }
    }
    /**
     * Chooses show's path. It is static, and here it returns a constant false.
     */
    public static boolean useIntentChooserReceiver() {
        return false;
    }

    /**
     * Reads EXTRA_CHOSEN_COMPONENT and reports it to the listener. Without that extra, the
     * listener receives null. It unregisters itself after the first broadcast, which pairs with
     * the registerReceiver call in show.
     */
    private final BroadcastReceiver mIntentChooserReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle intentData = intent.getExtras();
            String component = null;
            for (String bundleKey : intentData.keySet()) {
                if (bundleKey.equals(Intent.EXTRA_CHOSEN_COMPONENT) && intentData.get(bundleKey) != null) {
                    component = intentData.get(bundleKey).toString();
                }
            }
            // ComponentName.toString yields "ComponentInfo{pkg/cls}", so stripping the
            // 14-character prefix and the closing brace leaves "pkg/cls". If the string is shorter
            // than expected, the exception is caught and the raw value is kept.
            if (!Utils.isEmpty(component)) {
                try {
                    // Strip the "ComponentInfo{...}" wrapper
                    component = component.substring("ComponentInfo{".length(), component.length() - 1);
                } catch (Exception e) {
                    // keep the unparsed value
                }
            }

            if (iListener != null) {
                iListener.TextSharedViaApp(component, iPresentingTool);
            }

            iContext.unregisterReceiver(mIntentChooserReceiver);
        }
    };
}
