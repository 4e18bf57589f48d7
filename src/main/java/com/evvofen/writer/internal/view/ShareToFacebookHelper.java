/*
 * Shares a URL, image or text to Facebook from a Context that is cast to Activity wherever a
 * dialog or login is started. share() picks a path by flags: the open-graph flag goes to
 * fbPublishToOpenGraph, while the link-only flag or a decoded image goes to the SDK ShareDialog.
 * Otherwise a confirmation alert leads to a Graph API POST to me/feed, first requesting
 * publish_actions through LoginManager when the current token lacks it. The login result returns
 * through the caller's CallbackManager into LoginCallback, which re-enters publish() with
 * requestingPublish set so the post resumes. Outcomes reach the FacebookShareListener as shared()
 * or cancelled(), and failures also run the static finish hook.
 */
package com.evvofen.writer.internal.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.utils.ToastCentered;
import com.evvofen.writer.internal.utils.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class ShareToFacebookHelper
{
  private static final String TAG = ShareToFacebookHelper.class.getSimpleName();
  private static final boolean DBG = true;
  
  private static final String READ_PREMISSIONS = "email";
  /**
   * Permissions requested before posting to the feed; hasPublishPermission needs every entry
   * present on the current token.
   */
  private static final List<String> PUBLISH_PERMISSION = Arrays.asList("publish_actions");

  
  private final FacebookShareListener iListener;
  
  public static interface FacebookShareListener
  {
    public void cancelled();
    public void shared();
  }
  
  String iPackageName = "com.facebook.katana";
  private FBGingerOpenGraphObject iFbGingerOpenGraphObject = null;

  /**
   * Static, so one hook is shared by every instance; notifyOnFacebookIntercationFinished runs it
   * once and then clears it, so each assignment fires at most once.
   */
  private static Runnable sOnFacebookIntercationFinished;

  private final Context mContext;
  boolean iInShareAppMode = false;
  /**
   * shareViaFacebook checks these in order: the open-graph flag wins over link-only, which wins
   * over image sharing.
   */
  boolean iOpenGraphFlag = false;
  boolean iShareJustLinkToFacebook = false;
  private final String iUrl;
  private final String iImageUrl;
  private final String iText;
  private final String iSubject;
  private final Uri iImageUri;
  /**
   * Decoded from iImageUri in the constructor; stays null when no URI is given or decoding throws,
   * which sends share() to the text path.
   */
  private Bitmap iImageBitmap;

  /**
   * Supplied by the caller, which has to forward its onActivityResult to it for the login and
   * ShareDialog callbacks to fire.
   */
  private CallbackManager iFacebookCallback = null;
  private final LoginCallback iLoginCallback = new LoginCallback();
  
  public ShareToFacebookHelper(Context aContext,
                               boolean aInShareAppMode,
                               boolean aOpenGraphFlag,
                               boolean aShareJustLinkToFacebook,
                               String aUrl,
                               String aImageUrl,
                               Uri aImageUri,
                               String aText,
                               String aSubject,
                               FBGingerOpenGraphObject aFbGingerOpenGraphObject,
                               FacebookShareListener aListener,
                               CallbackManager aFacebookCallback)
  {
    super();
    mContext = aContext;
    iInShareAppMode = aInShareAppMode;
    iOpenGraphFlag = aOpenGraphFlag;
    iShareJustLinkToFacebook = aShareJustLinkToFacebook;
    iUrl = aUrl;
    iImageUrl = aImageUrl;
    iText = aText;
    iSubject = aSubject;
    iImageUri = aImageUri;
    iFbGingerOpenGraphObject = aFbGingerOpenGraphObject;
    iFacebookCallback = aFacebookCallback;

    // Decoding runs synchronously on the constructing thread; any Throwable is logged and leaves
    // iImageBitmap null rather than failing construction.
    if (iImageUri != null)
    {
      try
      {
        iImageBitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), iImageUri);
      }
      catch(Throwable e)
      {
        Log.e(TAG, "Unable to decoce image for sharing", e);
      }
    }
    iListener = aListener;
  }
  
  
  public void share()
  {
    shareViaFacebook();
  }
  
  /**
   * Runs after a successful login; a null token does nothing. With requestingPublish set it
   * proceeds only when publish_actions was granted, otherwise it clears the flag and stops.
   * Without the flag it restarts the text share, which checks the permission again.
   */
  private void publish()
  {
    AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();

    if (currentAccessToken != null) {
      Log.i(TAG, "FB session just opened");

      if (requestingPublish)
      {
        if (hasPublishPermission(currentAccessToken))
        {
          Log.i(TAG, "Got FB publish permission");
          if (iOpenGraphFlag)
          {
            fbPublishToOpenGraph();
          }
          else
          {
            postFeed();
          }
        }
        else
        {
          Log.i(TAG, "User didn't allow publish");
          // user didn't give post permission
          resetRequestFlags();
        }
      }
      else
      {
        if (iOpenGraphFlag)
        {
          fbPublishToOpenGraph();
        }
        else
        {
          shareTextViaFacebook();
        }
      }
    }
  }

  private void shareViaFacebook()
  {
    if (iOpenGraphFlag)
    {
      fbPublishToOpenGraph();
    }
    else if (iShareJustLinkToFacebook)
    {
      shareLinkToFacebookDialog();
    }
    else if (iImageBitmap != null)
    {
      shareImageToFacebookDialog();
    }
    else
    {
      // The text post waits for the user's confirmation; Cancel or dismissing the alert reports
      // cancelled() through notifyOnFacebookIntercationFinished.
      showPostToFacebookQuery(new Runnable()
      {
        @Override
        public void run()
        {
          shareTextViaFacebook();
        }
      });
    }
  }

  // handle share to facebook result
  public void showFacebookShareResultToast(boolean aSuccess, FacebookRequestError error)
  {
    String msg;
    if (aSuccess)
      msg = "Published to Facebook";
    else if (null != error)
      msg = "Publish to Facebook failed due:\n" + error.getErrorMessage() + " (" + error.getErrorCode() + ")";
    else
      msg = "Publish to Facebook failed";
    
    ToastCentered.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    // This notification also reports cancelled() to the listener, so it is sent only on failure.
    if (!aSuccess)
    {
      notifyOnFacebookIntercationFinished();
    }
  }

  /**
   * Runs and clears the static hook, swallowing anything it throws so the listener is still told;
   * the listener always gets cancelled(), which is why this is called only on failure or cancel
   * paths.
   */
  private void notifyOnFacebookIntercationFinished()
  {
    if (sOnFacebookIntercationFinished != null)
    {
      try { sOnFacebookIntercationFinished.run(); } catch (Throwable e) {}
      
      sOnFacebookIntercationFinished = null;
    }
    
    if (iListener!=null)
    {
      iListener.cancelled();
    }
  }

  /**
   * Returns true when posting can go ahead now. Otherwise it sets requestingPublish, registers
   * LoginCallback on the caller's CallbackManager and starts the permission login, returning false
   * so the caller waits; the post then resumes in publish().
   */
  private boolean prepareSessionForPublish()
  {
    Log.i(TAG, "prepareSessionForPublish");

    AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();


    if (currentAccessToken != null && hasPublishPermission(currentAccessToken))
    {
      Log.i(TAG, "Session is ready for publish.");
      return true;
    }

    // prepare request
    Log.i(TAG, "requesting FB publish permission...");

    // Set before the login starts so publish() treats the returning token as the answer to a
    // permission request.
    requestingPublish = true;

    LoginManager.getInstance().registerCallback(iFacebookCallback, iLoginCallback);
    LoginManager.getInstance().logInWithPublishPermissions(
            (Activity)mContext,
            PUBLISH_PERMISSION);


    return false;
  }

  boolean hasPublishPermission(AccessToken currentAccessToken) {
    // A null permission set counts as not granted.
    return (currentAccessToken != null) && (currentAccessToken.getPermissions() != null) && isSubsetOf(PUBLISH_PERMISSION, currentAccessToken.getPermissions());

  }

  /**
   * An empty subset returns true; one missing entry returns false.
   */
  private boolean isSubsetOf(List<String> subset, Set<String> superset) {
    for (String permission : subset) {
      if (!superset.contains(permission)) {
        return false;
      }
    }
    return true;
  }

  private void shareTextViaFacebook()
  {
    Log.i(TAG, "share Text Via Facebook...");

    boolean preparedSucceded = prepareSessionForPublish();

    if (preparedSucceded)
    {
      postFeed();
    }
  }

  /**
   * Posts asynchronously with the current token. Link-only mode sends just the link; otherwise it
   * sends the message, plus picture when an image URL exists. The callback shows the result toast,
   * clears requestingPublish and notifies the listener.
   */
  private void postFeed()
  {
    ToastCentered.makeText(mContext, "Publishing...", Toast.LENGTH_LONG).show();
    Log.i(TAG, "FB posting feed...");

    Bundle postParams = new Bundle();
    if (iShareJustLinkToFacebook)
    {
      postParams.putString("link", iUrl);
    }
    else
    {
      postParams.putString("message", iText);

      if (iImageUrl != null)
        postParams.putString("picture", iImageUrl);
    }

    GraphRequest.Callback listener = new GraphRequest.Callback() {
      @Override
      public void onCompleted(GraphResponse response) {
                FacebookRequestError error = response.getError();

                boolean result = error == null;
                showFacebookShareResultToast(result, error);
                // Cleared on both outcomes so a later login is not mistaken for a pending publish
                // request.
                resetRequestFlags();
                if (result)
                {
                  Log.i(TAG, "FB post feed on success!");
                  if (iListener!=null)
                  {
                    iListener.shared();
                  }
                }
                else
                {
                  Log.w(TAG, "FB post feed on failure:\n" + error.toString());
                  if (iListener!=null)
                  {
                    iListener.cancelled();
                  }
                }
              }
    };

    GraphRequest request = new GraphRequest(
            AccessToken.getCurrentAccessToken(),
            "me/feed",
            postParams,
            HttpMethod.POST,
            listener
    );

    request.executeAsync();
  }

  /**
   * True only between starting a publish-permission login and handling its outcome; read by
   * publish().
   */
  private boolean requestingPublish = false;
  
  
  private void resetRequestFlags()
  {
    requestingPublish = false;
  }

  private boolean canPresentDialog() {
    return true;
  }

  private void showPostToFacebookQuery(final Runnable aCallback)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    // iInShareAppMode only changes the question text.
    builder.setMessage(iInShareAppMode ? R.string.share_app_to_facebook_query : R.string.post_to_facebook_query);
    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface aDialogInterface, int aIndex)
      {
        aCallback.run();
      }
    });
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface aDialog, int aWhich)
      {
        notifyOnFacebookIntercationFinished();
      }
    });

    Dialog aMessageDialog = builder.create();
    
    // Back press or a touch outside does not reach the negative button, so cancel is handled here
    // to still report the outcome.
    aMessageDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        notifyOnFacebookIntercationFinished();
      }
    });

    aMessageDialog.show();
  }

  /**
   * Shows only when the SDK can present link content; otherwise nothing happens and the listener
   * is not called. An empty subject or text is left out of the content.
   */
  private void shareLinkToFacebookDialog()
  {
    ShareDialog shareDialog = getShareDialog();
    if (ShareDialog.canShow(ShareLinkContent.class))
    {
      ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
      builder.setContentUrl(Uri.parse(iUrl));
      if (!Utils.isEmpty(iSubject))
      {
        builder.setContentTitle(iSubject);
      }
      if (!Utils.isEmpty(iText))
      {
        builder.setContentDescription(iText);
      }
      shareDialog.show(builder.build());
    }
  }

  private void shareImageToFacebookDialog()
  {
    ShareDialog shareDialog = getShareDialog();
    if (ShareDialog.canShow(ShareLinkContent.class))
    {
      SharePhoto photo = new SharePhoto.Builder().setBitmap(iImageBitmap).build();
      shareDialog.show(new SharePhotoContent.Builder().addPhoto(photo).build());
    }
  }

  /**
   * Builds a new dialog per share, with its callback registered on the caller's CallbackManager;
   * success maps to shared(), cancel to cancelled(), and errors are only logged.
   */
  private ShareDialog getShareDialog()
  {
    ShareDialog shareDialog = new ShareDialog((Activity) mContext);
    shareDialog.registerCallback(iFacebookCallback, new FacebookCallback<Sharer.Result>()
    {
      @Override
      public void onSuccess(Sharer.Result result)
      {
        Log.d(TAG, "Share onSuccess");
        if (iListener != null)
        {
          iListener.shared();
        }
      }

      @Override
      public void onCancel()
      {
        Log.d(TAG, "Share Cancel");
        if (iListener != null)
        {
          iListener.cancelled();
        }
      }

      @Override
      public void onError(FacebookException error)
      {
        Log.d(TAG, "Share Error: " + error.getMessage());
      }
    });
    return shareDialog;
  }
  
  public void fbPublishToOpenGraph()
  {
  }
  
  public void fbPublishToOpenGraphBackgroundObject()
  {
  }
  
  public void fbPublishToOpenGraphBackgroundAction(GraphRequestBatch batch)
  {
  }

  
  public void fbPublishToOpenGraphDialog()
  {
  }
  
  /**
   * Receives the result of the publish-permission login; success re-enters publish(), which reads
   * the new current token rather than the LoginResult.
   */
  private class LoginCallback implements FacebookCallback
  {
    @Override
    public void onSuccess(Object result) {
      LoginResult loginResult = (LoginResult) result;

      publish();
    }

    @Override
    public void onCancel() {
      showFacebookShareResultToast(false, null);
      if (iListener != null)
      {
        iListener.cancelled();
      }
    }

    @Override
    public void onError(FacebookException error) {
      // The failure toast also runs the finish hook and reports cancelled() through
      // notifyOnFacebookIntercationFinished.
      showFacebookShareResultToast(false, null);
    }
  }
}
